package com.zalsavan.coordination.roma;

import com.zalsavan.agents.Agent;

import java.util.Locale;

/**
 * Strategy for determining whether a task is indivisible.
 *
 * <p>Part of the ROMA pattern.
 *
 * @see RecursiveTaskSolver
 */
@FunctionalInterface
public interface Atomizer {

    /**
     * Check if a task is atomic (cannot be further decomposed).
     *
     * @param task the task description
     * @param depth the current recursion depth
     * @return true if the task is atomic
     */
    boolean isAtomic(String task, int depth);

    /**
     * Create an atomizer that uses an agent to determine atomicity.
     *
     * @param agent the agent to query
     * @return an atomizer
     */
    static Atomizer llmBased(Agent agent) {
        return (task, depth) -> {
            String prompt = "Is this task atomic (can be solved in a single step without decomposition)? " +
                    "Answer only 'yes' or 'no'.\n\nTask: " + task;
            String response = agent.chat(prompt).trim().toLowerCase(Locale.ROOT);
            return response.startsWith("yes");
        };
    }

    /**
     * Create a simple atomizer based on depth only.
     *
     * @param maxDepth maximum recursion depth
     * @return an atomizer
     */
    static Atomizer depthBased(int maxDepth) {
        return (task, depth) -> depth >= maxDepth;
    }
}
