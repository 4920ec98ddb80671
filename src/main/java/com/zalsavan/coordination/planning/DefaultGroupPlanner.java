package com.zalsavan.coordination.planning;

import com.zalsavan.agents.Agent;
import com.zalsavan.planning.PlannerHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link GroupPlanner}.
 *
 * <p>Decomposes goals based on agent {@link com.zalsavan.planning.PlannerHandle} capabilities.
 * The algorithm works as follows:
 *
 * <ol>
 *   <li>Discover capabilities: Extract registered goals and unsatisfied goals from each agent</li>
 *   <li>Assign goals: Match goals to agents based on their capabilities</li>
 *   <li>Build sub-goals: Create {@link SubGoal} objects for each assignment</li>
 *   <li>Order by phase: Sub-goals depend on all sub-goals of earlier phases</li>
 * </ol>
 *
 * <p>If no agent matches the goal, every agent receives a generic part of the goal
 * (in parallel with the other agents).
 *
 */
public class DefaultGroupPlanner implements GroupPlanner {

    private static final Logger logger = LoggerFactory.getLogger(DefaultGroupPlanner.class);

    private DefaultGroupPlanner() {
        // Use factory method
    }

    /**
     * Creates a new DefaultGroupPlanner instance.
     *
     * @return a new instance
     */
    public static DefaultGroupPlanner create() {
        return new DefaultGroupPlanner();
    }

    @Override
    public GoalDecomposition decompose(String goalName, List<Agent> agents,
                                       Map<String, Object> state) {
        Objects.requireNonNull(goalName, "goalName cannot be null");
        Objects.requireNonNull(agents, "agents cannot be null");

        if (agents.isEmpty()) {
            throw new IllegalArgumentException("At least one agent is required for decomposition");
        }

        logger.info("Decomposing goal '{}' across {} agents", goalName, agents.size());

        // Step 1: Discover capabilities from each agent
        Map<Agent, AgentCapabilityInfo> capabilities = discoverCapabilities(agents, state);

        // Step 2: Assign goals to agents
        List<AgentAssignment> assignments = assignGoals(goalName, agents, capabilities, state);

        if (assignments.isEmpty()) {
            logger.warn("No agents could be assigned sub-goals for '{}'", goalName);
            return GoalDecomposition.empty(goalName);
        }

        // Step 3: Build sub-goals from assignments
        List<SubGoal> subGoals = buildSubGoals(goalName, assignments);

        logger.info("Goal '{}' decomposed into {} sub-goals across {} phases",
                goalName, subGoals.size(),
                subGoals.stream().mapToInt(SubGoal::phase).max().orElse(0) + 1);

        return new GoalDecomposition(goalName, subGoals);
    }

    @Override
    public boolean canDecompose(String goalName, List<Agent> agents) {
        if (agents == null || agents.isEmpty()) {
            return false;
        }

        // We can decompose if we have multiple agents OR any agent has a planner
        return agents.size() > 1 || agents.stream().anyMatch(a -> a.getPlannerHandle().isPresent());
    }

    /**
     * Discovers capabilities from all agents.
     */
    private Map<Agent, AgentCapabilityInfo> discoverCapabilities(List<Agent> agents,
                                                                  Map<String, Object> state) {
        Map<Agent, AgentCapabilityInfo> result = new LinkedHashMap<>();

        for (Agent agent : agents) {
            Optional<PlannerHandle> plannerOpt = agent.getPlannerHandle();

            if (plannerOpt.isPresent()) {
                PlannerHandle handle = plannerOpt.get();
                List<String> registeredGoals = handle.getRegisteredGoals();
                List<String> unsatisfied = handle.getUnsatisfiedGoals(state);

                result.put(agent, new AgentCapabilityInfo(registeredGoals, unsatisfied, true));
                logger.debug("Agent '{}' has goals: {}, unsatisfied: {}",
                        agent.name(), registeredGoals, unsatisfied);
            } else {
                // Agent without planner - generic capability
                result.put(agent, new AgentCapabilityInfo(List.of(), List.of(), false));
                logger.debug("Agent '{}' has no PlannerHandle", agent.name());
            }
        }

        return result;
    }

    /**
     * Assigns goals to agents based on their capabilities.
     */
    private List<AgentAssignment> assignGoals(String goalName, List<Agent> agents,
                                               Map<Agent, AgentCapabilityInfo> capabilities,
                                               Map<String, Object> state) {
        List<AgentAssignment> assignments = new ArrayList<>();
        Set<String> assignedAgentIds = new LinkedHashSet<>();

        // Phase 1: Direct matches - agents with the goal in their registeredGoals
        for (Agent agent : agents) {
            AgentCapabilityInfo info = capabilities.get(agent);

            if (info != null && info.hasPlanner && info.registeredGoals.contains(goalName)) {
                assignments.add(new AgentAssignment(
                        agent,
                        goalName,
                        "Agent has goal '" + goalName + "' registered in role",
                        0 // Phase 0 - direct match
                ));
                assignedAgentIds.add(agent.getId());
                logger.debug("Direct assignment: '{}' -> agent '{}'", goalName, agent.name());
            }
        }

        // Phase 2: Sub-goal matches - agents with unsatisfied goals
        if (assignments.isEmpty()) {
            int phase = 0;
            for (Agent agent : agents) {
                AgentCapabilityInfo info = capabilities.get(agent);

                if (info != null && info.hasPlanner && !info.unsatisfiedGoals.isEmpty()) {
                    // Only the first unsatisfied goal is assigned to this agent
                    for (String unsatisfied : info.unsatisfiedGoals) {
                        if (!assignedAgentIds.contains(agent.getId())) {
                            assignments.add(new AgentAssignment(
                                    agent,
                                    goalName + "." + unsatisfied,
                                    "Contributing via unsatisfied goal '" + unsatisfied + "'",
                                    phase
                            ));
                            assignedAgentIds.add(agent.getId());
                            logger.debug("Indirect assignment: '{}.{}' -> agent '{}'",
                                    goalName, unsatisfied, agent.name());
                        }
                    }
                    phase++;
                }
            }
        }

        // Phase 3: Fallback - generic assignment to every agent
        if (assignments.isEmpty()) {
            for (int i = 0; i < agents.size(); i++) {
                Agent agent = agents.get(i);
                // Generic assignment - agent will work collaboratively
                assignments.add(new AgentAssignment(
                        agent,
                        goalName + ".part" + i,
                        "Generic assignment (no matching goals found)",
                        0 // All in parallel phase 0
                ));
                logger.debug("Generic assignment: '{}.part{}' -> agent '{}'",
                        goalName, i, agent.name());
            }
        }

        return assignments;
    }

    /**
     * Builds SubGoal objects from assignments.
     */
    private List<SubGoal> buildSubGoals(String goalName, List<AgentAssignment> assignments) {
        List<SubGoal> subGoals = new ArrayList<>();

        // Track all sub-goal names by phase for dependency creation
        Map<Integer, List<String>> goalsByPhase = new HashMap<>();

        for (AgentAssignment assignment : assignments) {
            // Dependencies are all goals from earlier phases
            Set<String> dependencies = new LinkedHashSet<>();
            for (int p = 0; p < assignment.phase; p++) {
                List<String> prevPhaseGoals = goalsByPhase.getOrDefault(p, List.of());
                dependencies.addAll(prevPhaseGoals);
            }

            SubGoal subGoal = SubGoal.of(
                    assignment.subGoalName,
                    goalName,
                    assignment.agent.getId(),
                    assignment.phase,
                    dependencies,
                    assignment.reason
            );
            subGoals.add(subGoal);

            // Track by phase
            goalsByPhase.computeIfAbsent(assignment.phase, k -> new ArrayList<>())
                    .add(assignment.subGoalName);
        }

        return subGoals;
    }

    /**
     * Internal record for capability information extracted from agents.
     */
    private record AgentCapabilityInfo(
            List<String> registeredGoals,
            List<String> unsatisfiedGoals,
            boolean hasPlanner
    ) {}

    /**
     * Internal record for goal assignments.
     */
    private record AgentAssignment(
            Agent agent,
            String subGoalName,
            String reason,
            int phase
    ) {}
}
