package com.zalsavan.coordination.planning;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The result of decomposing a parent goal into agent-assigned sub-goals.
 *
 * <p>A {@code GoalDecomposition} represents a coordinated plan for achieving a goal
 * across multiple agents. It contains:
 *
 * <ul>
 *   <li>The parent goal that was decomposed</li>
 *   <li>A list of sub-goals, each assigned to a specific agent</li>
 *   <li>Information about execution phases and dependencies</li>
 * </ul>
 *
 * <p>The decomposition is immutable; once created, the sub-goals and assignments
 * cannot be changed. To modify the plan, create a new decomposition.
 *
 * @param parentGoal the name of the goal being decomposed
 * @param subGoals the list of sub-goals assigned to agents
 */
public record GoalDecomposition(
        String parentGoal,
        List<SubGoal> subGoals
) {

    public GoalDecomposition {
        Objects.requireNonNull(parentGoal, "parentGoal cannot be null");
        subGoals = subGoals != null ? List.copyOf(subGoals) : List.of();
    }

    /**
     * Returns sub-goals sorted by execution phase.
     *
     * <p>Sub-goals in earlier phases should be executed before sub-goals
     * in later phases (respecting dependencies). Within the same phase,
     * sub-goals can execute in parallel.
     *
     * @return sub-goals sorted by phase (ascending)
     */
    public List<SubGoal> executionOrder() {
        return subGoals.stream()
                .sorted(Comparator.comparingInt(SubGoal::phase))
                .toList();
    }

    /**
     * Groups sub-goals by their execution phase.
     *
     * @return map from phase number to list of sub-goals in that phase
     */
    public Map<Integer, List<SubGoal>> byPhase() {
        return subGoals.stream()
                .collect(Collectors.groupingBy(
                        SubGoal::phase,
                        Collectors.toUnmodifiableList()
                ));
    }

    /**
     * Returns all sub-goals assigned to a specific agent.
     *
     * @param agentId the agent ID to filter by
     * @return list of sub-goals assigned to that agent
     */
    public List<SubGoal> forAgent(String agentId) {
        return subGoals.stream()
                .filter(sg -> sg.assigneeId().equals(agentId))
                .toList();
    }

    /**
     * Returns the number of execution phases, computed as the highest phase plus one.
     *
     * @return the highest phase plus one, or 0 if empty
     */
    public int phaseCount() {
        return subGoals.stream()
                .mapToInt(SubGoal::phase)
                .max()
                .orElse(-1) + 1;
    }

    /**
     * Returns true if this decomposition has no sub-goals.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return subGoals.isEmpty();
    }

    /**
     * Returns the number of sub-goals in this decomposition.
     *
     * @return the count of sub-goals
     */
    public int size() {
        return subGoals.size();
    }

    /**
     * Creates an empty decomposition for a goal.
     *
     * <p>Used when no suitable agents can be found for the goal.
     *
     * @param goalName the parent goal name
     * @return an empty decomposition
     */
    public static GoalDecomposition empty(String goalName) {
        return new GoalDecomposition(goalName, List.of());
    }
}
