package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * A conditional branch in a workflow.
 *
 * <p>Defines a condition that, when met, routes execution to a specific step
 * and agent. Created using the fluent {@link #when(Predicate)} and
 * {@link #otherwise()} builder methods.</p>
 *
 * <pre>{@code
 * Branch.when(ctx -> "urgent".equals(ctx.getData().get("priority")))
 *       .then("fast_track", urgentAgent);
 * }</pre>
 *
 * @param condition the predicate to evaluate
 * @param targetStepId the step ID to route to if condition is true
 * @param targetAgent the agent to execute at the target step
 */
public record Branch(
        Predicate<WorkflowContext> condition,
        String targetStepId,
        Agent targetAgent
) {
    public Branch {
        Objects.requireNonNull(condition, "condition is required");
        Objects.requireNonNull(targetStepId, "targetStepId is required");
        Objects.requireNonNull(targetAgent, "targetAgent is required");
    }

    /**
     * Creates a branch that activates when the condition evaluates to true.
     *
     * @param condition the condition predicate
     * @return a builder to specify the target
     */
    public static BranchBuilder when(Predicate<WorkflowContext> condition) {
        return new BranchBuilder(condition);
    }

    /**
     * Creates a default branch that always activates (when no other branches match).
     *
     * @return a builder to specify the target
     */
    public static BranchBuilder otherwise() {
        return new BranchBuilder(ctx -> true);
    }

    /**
     * Fluent builder for branch creation.
     */
    public static final class BranchBuilder {
        private final Predicate<WorkflowContext> condition;

        BranchBuilder(Predicate<WorkflowContext> condition) {
            this.condition = condition;
        }

        /**
         * Specifies the target step and agent for this branch.
         *
         * @param stepId the step ID to route to
         * @param agent the agent to execute
         * @return the completed branch
         */
        public Branch then(String stepId, Agent agent) {
            return new Branch(condition, stepId, agent);
        }
    }
}
