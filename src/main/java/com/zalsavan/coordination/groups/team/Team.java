/*
 * Declares the contract of a mission-driven agent group: role assignment, formation-based task
 * execution (sync and async), lifecycle, and access to its mission tracker. getLead is derived
 * from getMembersWithRole. The static assemble helper builds a team through TeamBuilder by pairing
 * agents with required roles.
 */
package com.zalsavan.coordination.groups.team;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for a Team agent group.
 * 
 * <p>A Team is a collaborative group of specialists working toward a shared mission.
 * A Team maintains:</p>
 * <ul>
 *   <li>Membership and roles</li>
 *   <li>Mission state and objectives</li>
 *   <li>Coordination patterns</li>
 * </ul>
 * 
 * <h2>Example Usage:</h2>
 * <pre>{@code
 * Team researchTeam = Team.builder()
 *     .mission("Conduct comprehensive AI safety research")
 *     .member(analyst1, TeamRole.ANALYST)
 *     .member(analyst2, TeamRole.ANALYST)
 *     .build();
 * 
 * TeamResult result = researchTeam.execute("Research current AI alignment techniques");
 * }</pre>
 */
public interface Team extends AgentGroup {
    
    // === Mission Management ===
    
    /**
     * Gets the team's mission.
     */
    String getMission();
    
    /**
     * Gets the default timeout for team operations.
     */
    Duration getTimeout();
    
    /**
     * Gets the team's coordination formation.
     */
    TeamFormation getFormation();
    
    /**
     * Gets the mission tracker.
     */
    MissionTracker getMissionTracker();
    
    // === Role Management ===
    
    /**
     * Assigns a role to a team member.
     * 
     * @param agentId the agent's ID
     * @param role the role to assign
     */
    void assignRole(String agentId, TeamRole role);
    
    /**
     * Gets an agent's role in the team.
     */
    Optional<TeamRole> getRole(String agentId);
    
    /**
     * Gets all members with a specific role.
     */
    List<Agent> getMembersWithRole(TeamRole role);
    
    /**
     * Gets the team lead (if assigned).
     */
    default Optional<Agent> getLead() {
        // Picks the first LEAD in the order getMembersWithRole returns; any other leads are
        // ignored, and no lead gives an empty result.
        List<Agent> leads = getMembersWithRole(TeamRole.LEAD);
        return leads.isEmpty() ? Optional.empty() : Optional.of(leads.get(0));
    }
    
    // === Execution ===
    
    /**
     * Executes a task with the team.
     */
    TeamResult execute(String task);
    
    /**
     * Executes a task with additional context.
     */
    TeamResult execute(String task, Map<String, Object> context);
    
    /**
     * Executes asynchronously.
     */
    CompletableFuture<TeamResult> executeAsync(String task);
    
    /**
     * Executes asynchronously with context.
     */
    CompletableFuture<TeamResult> executeAsync(String task, Map<String, Object> context);
    
    // === Lifecycle ===
    
    /**
     * Disbands the team (marks as inactive).
     */
    void disband();
    
    /**
     * Checks if the mission is complete.
     */
    boolean isMissionComplete();
    
    /**
     * Checks if the team has been disbanded.
     */
    boolean isDisbanded();
    
    // === Builder ===
    
    /**
     * Creates a new team builder.
     */
    static TeamBuilder builder() {
        return new TeamBuilder();
    }
    
    // === Factory Methods ===
    
    /**
     * Assembles a temporary team from the given agents.
     * 
     * @param mission the team's mission
     * @param agents available agents
     * @param requiredRoles roles that need to be filled
     * @return assembled team or empty if requirements not met
     */
    static Optional<Team> assemble(
            String mission,
            List<Agent> agents,
            List<TeamRole> requiredRoles) {
        
        // Fewer agents than roles gives an empty result. Extra agents are simply not used: 4
        // agents and 2 roles put only the first two in the team.
        if (agents.size() < requiredRoles.size()) {
            return Optional.empty();
        }
        
        // Only the mission and the members are set here; every other setting is left to
        // TeamBuilder.
        TeamBuilder builder = builder()
            .mission(mission);
        
        // Assign agents to roles
        for (int i = 0; i < requiredRoles.size(); i++) {
            // Pairs by index, so agent i gets role i and callers control the assignment by
            // ordering both lists; assemble itself does not reject duplicate roles.
            builder.member(agents.get(i), requiredRoles.get(i));
        }
        
        // Once the size check passes, the result is present unless build throws.
        return Optional.of(builder.build());
    }
}
