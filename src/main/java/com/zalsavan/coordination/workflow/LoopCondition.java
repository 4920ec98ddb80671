/*
 * Decides whether a loop goes on: the iteration cap and the context predicate must both allow it.
 */
package com.zalsavan.coordination.workflow;

import java.util.function.Predicate;

/**
 * Loop termination condition for WorkflowStep.
 */
public record LoopCondition(
    int maxIterations,
    Predicate<WorkflowContext> continueWhile
) {
    public static LoopCondition maxIterations(int max) {
        return new LoopCondition(max, ctx -> true);
    }

    public static LoopCondition whileTrue(int maxIterations, Predicate<WorkflowContext> condition) {
        return new LoopCondition(maxIterations, condition);
    }

    /**
     * With maxIterations(3), iterations 0, 1 and 2 continue, and 3 stops without testing the
     * predicate.
     */
    public boolean shouldContinue(int currentIteration, WorkflowContext context) {
        return currentIteration < maxIterations && continueWhile.test(context);
    }
}
