package com.zalsavan.coordination.groups.team;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builder for Team construction.
 */
public final class TeamBuilder {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private String mission;
    private Duration timeout = Duration.ofMinutes(30);
    private TeamFormation formation = TeamFormation.PARALLEL;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private final List<MemberEntry> members = new ArrayList<>();
    private boolean autoStart = false;

    TeamBuilder() {}

    // === Identity ===

    /**
     * Sets the team ID.
     */
    public TeamBuilder id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the team name.
     */
    public TeamBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the team description.
     */
    public TeamBuilder description(String description) {
        this.description = description;
        return this;
    }

    // === Mission ===

    /**
     * Sets the team mission.
     */
    public TeamBuilder mission(String mission) {
        this.mission = mission;
        return this;
    }

    /**
     * Sets the task timeout.
     */
    public TeamBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    // === Formation ===

    /**
     * Sets the team formation strategy.
     */
    public TeamBuilder formation(TeamFormation formation) {
        this.formation = formation;
        return this;
    }

    /**
     * Sets the team policy.
     */
    public TeamBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    // === Membership ===

    /**
     * Adds a member with MEMBER role.
     */
    public TeamBuilder member(Agent agent) {
        return member(agent, TeamRole.MEMBER);
    }

    /**
     * Adds a member with specified role.
     */
    public TeamBuilder member(Agent agent, TeamRole role) {
        members.add(new MemberEntry(agent, role));
        return this;
    }

    /**
     * Adds a member with LEAD role.
     */
    public TeamBuilder lead(Agent agent) {
        return member(agent, TeamRole.LEAD);
    }

    // === Behavior ===

    /**
     * Sets whether to auto-start when minimum members reached.
     */
    public TeamBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    // === Build ===

    /**
     * Builds the Team.
     *
     * @throws IllegalStateException if validation fails
     */
    public Team build() {
        // Validate
        if (mission == null || mission.isBlank()) {
            throw new IllegalStateException("Mission is required");
        }

        // Set default name if not set
        if (name == null || name.isBlank()) {
            name = "Team-" + id.substring(0, Math.min(8, id.length()));
        }

        // Find lead if hierarchical
        if (formation.requiresLead()) {
            boolean hasLead = members.stream()
                    .anyMatch(m -> m.role().isLeader());
            if (!hasLead && !members.isEmpty()) {
                // Auto-assign first member as lead
                MemberEntry first = members.get(0);
                members.set(0, new MemberEntry(first.agent(), TeamRole.LEAD));
            }
        }

        // Create team
        Map<String, TeamRole> roleMap = new HashMap<>();
        for (MemberEntry entry : members) {
            roleMap.put(entry.agent().getId(), entry.role());
        }

        DefaultTeam team = new DefaultTeam(
                id, name, description, mission, timeout, formation, policy, roleMap);

        // Add members
        for (MemberEntry entry : members) {
            team.addMember(entry.agent());
        }

        // Auto-start if configured
        if (autoStart && policy.hasMinimumMembers(members.size())) {
            team.start();
        }

        return team;
    }

    /**
     * Internal record for member entries.
     */
    private record MemberEntry(Agent agent, TeamRole role) {}
}
