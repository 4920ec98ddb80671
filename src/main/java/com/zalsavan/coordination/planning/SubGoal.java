package com.zalsavan.coordination.planning;

import java.util.Objects;
import java.util.Set;

/**
 * A sub-goal assigned to a specific agent within a multi-agent decomposition.
 *
 * <p>A {@code SubGoal} represents a portion of a parent goal that is delegated
 * to a particular agent. The assignee contributes to the overall goal by achieving
 * this sub-goal. Sub-goals can have dependencies on other sub-goals, enabling
 * coordinated multi-agent execution.
 *
 * <p>Sub-goals are organized into phases: sub-goals in earlier phases should
 * complete before sub-goals in later phases start (if they have dependencies).
 *
 * @param goalName the name of this sub-goal
 * @param parentGoal the parent goal this sub-goal contributes to
 * @param assigneeId the agent ID assigned to achieve this sub-goal
 * @param phase the execution phase (0-indexed); phases are executed sequentially
 * @param dependencies names of sub-goals that must complete before this starts
 * @param description human-readable description of the sub-goal
 */
public record SubGoal(
        String goalName,
        String parentGoal,
        String assigneeId,
        int phase,
        Set<String> dependencies,
        String description
) {

    public SubGoal {
        Objects.requireNonNull(goalName, "goalName cannot be null");
        Objects.requireNonNull(parentGoal, "parentGoal cannot be null");
        Objects.requireNonNull(assigneeId, "assigneeId cannot be null");
        if (phase < 0) {
            throw new IllegalArgumentException("phase must be >= 0");
        }
        dependencies = dependencies != null ? Set.copyOf(dependencies) : Set.of();
        description = description != null ? description : "";
    }

    /**
     * Creates a sub-goal without explicit dependencies or description.
     *
     * <p>The sub-goal will be independent and can execute in its assigned phase along with other independent sub-goals.
     *
     * @param goalName the name of this sub-goal
     * @param parentGoal the parent goal this contributes to
     * @param assigneeId the assigned agent ID
     * @param phase the execution phase
     * @return a new SubGoal instance
     */
    public static SubGoal of(String goalName, String parentGoal, String assigneeId, int phase) {
        return new SubGoal(goalName, parentGoal, assigneeId, phase, Set.of(), "");
    }

    /**
     * Creates a sub-goal with dependencies.
     *
     * @param goalName the name of this sub-goal
     * @param parentGoal the parent goal this contributes to
     * @param assigneeId the assigned agent ID
     * @param phase the execution phase
     * @param dependencies the names of sub-goals that must complete first
     * @param description human-readable description
     * @return a new SubGoal instance
     */
    public static SubGoal of(String goalName, String parentGoal, String assigneeId,
                             int phase, Set<String> dependencies, String description) {
        return new SubGoal(goalName, parentGoal, assigneeId, phase, dependencies, description);
    }

    /**
     * Returns true if this sub-goal has no dependencies.
     *
     * <p>Independent sub-goals can execute immediately within their phase.
     *
     * @return true if no dependencies
     */
    public boolean isIndependent() {
        return dependencies.isEmpty();
    }
}
