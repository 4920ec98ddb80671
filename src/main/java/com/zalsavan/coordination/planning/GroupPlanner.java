package com.zalsavan.coordination.planning;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Goal decomposition and agent assignment across multi-agent groups.
 *
 * <p>A {@code GroupPlanner} breaks down parent goals into sub-goals and assigns
 * them to capable agents based on their {@link com.zalsavan.planning.PlannerHandle} capabilities.
 * This enables coordinated multi-agent planning where each agent contributes
 * to achieving a shared goal.
 *
 * <p>{@link DefaultGroupPlanner} uses registered goals and unsatisfied goals from PlannerHandle.
 *
 * <p>Example usage with DefaultGroupPlanner:
 * <pre>{@code
 * GroupPlanner planner = DefaultGroupPlanner.create();
 *
 * // Decompose goal across agents
 * GoalDecomposition decomposition = planner.decompose(
 *     "processOrder",
 *     List.of(orderAgent, inventoryAgent, paymentAgent),
 *     Map.of("orderId", "12345")
 * );
 *
 * // Each sub-goal is assigned to an agent with relevant capabilities
 * for (SubGoal sg : decomposition.subGoals()) {
 *     System.out.println(sg.assigneeId() + ": " + sg.goalName());
 * }
 * }</pre>
 *
 * @see DefaultGroupPlanner
 * @see com.zalsavan.planning.PlannerHandle
 */
public interface GroupPlanner {

    /**
     * Decomposes a parent goal into sub-goals assigned to specific agents.
     *
     * <p>The method analyzes each agent's {@link com.zalsavan.planning.PlannerHandle} to identify
     * sub-goals that the agent can contribute to. Assignments are based on:
     * <ul>
     *   <li>Goals registered in the agent's role</li>
     *   <li>Unsatisfied goals reported by the agent's planner</li>
     *   <li>The current state context</li>
     * </ul>
     *
     * @param goalName the name of the goal to decompose
     * @param agents the list of agents available for assignment
     * @param state the current state context for goal satisfaction checks
     * @return a {@link GoalDecomposition} containing assigned sub-goals
     * @throws IllegalArgumentException if agents list is empty
     * @throws NullPointerException if goalName or agents is null
     */
    GoalDecomposition decompose(String goalName, List<Agent> agents, Map<String, Object> state);

    /**
     * Checks if this planner can decompose a given goal with the provided agents.
     *
     * <p>By default, returns true if the agent list is not empty.
     *
     * @param goalName the name of the goal to check
     * @param agents the list of agents to consider
     * @return true if decomposition is possible
     */
    default boolean canDecompose(String goalName, List<Agent> agents) {
        return !agents.isEmpty();
    }
}
