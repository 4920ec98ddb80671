package com.zalsavan.coordination.judge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Contextual information available to JudgePolicy implementations.
 *
 * @param iteration current iteration (1-based)
 * @param maxIterations maximum allowed iterations
 * @param previousVerdicts ordered list of past verdicts (oldest first)
 * @param timeBudget remaining time budget, or null for no limit
 */
public record JudgeContext(
        int iteration,
        int maxIterations,
        List<JudgeVerdict> previousVerdicts,
        Duration timeBudget) {

    public JudgeContext {
        if (iteration < 1) {
            throw new IllegalArgumentException("iteration must be >= 1, got: " + iteration);
        }
        if (maxIterations < 1) {
            throw new IllegalArgumentException("maxIterations must be >= 1, got: " + maxIterations);
        }
        previousVerdicts = previousVerdicts == null ? List.of() : List.copyOf(previousVerdicts);
    }

    /**
     * Whether this is the last allowed iteration.
     */
    public boolean isFinalIteration() {
        return iteration >= maxIterations;
    }

    /**
     * Create a first-iteration context with no history.
     */
    public static JudgeContext first(int maxIterations) {
        return new JudgeContext(1, maxIterations, List.of(), null);
    }

    /**
     * Create a context for the next iteration, appending the current verdict.
     */
    public JudgeContext next(JudgeVerdict verdict) {
        Objects.requireNonNull(verdict, "verdict");
        var updatedVerdicts = new ArrayList<>(previousVerdicts);
        updatedVerdicts.add(verdict);
        return new JudgeContext(iteration + 1, maxIterations, updatedVerdicts, timeBudget);
    }
}
