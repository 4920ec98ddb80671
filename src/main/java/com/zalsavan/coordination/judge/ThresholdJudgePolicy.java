package com.zalsavan.coordination.judge;

import java.util.List;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * Score-based judge policy that uses a scoring function and threshold.
 *
 * <p>Evaluates the agent's output by applying a type-specific scoring function
 * that produces a float in [0.0, 1.0]. If the score meets or exceeds the threshold,
 * the verdict is APPROVE. Otherwise, if more iterations remain, the verdict is RETRY
 * with a suggestion; if this is the final iteration, the verdict is REJECT.</p>
 *
 * <p>A lightweight judge policy — no LLM required.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * var policy = new ThresholdJudgePolicy<>(0.8, String.class,
 *     output -> output.length() > 100 ? 0.9 : 0.5);
 * var verdict = policy.evaluate("agent-1", "Hello world", context);
 * }</pre>
 *
 * @param <T> The output type this policy can evaluate
 */
public final class ThresholdJudgePolicy<T> implements JudgePolicy {

    private final double threshold;
    private final ToDoubleFunction<T> scoringFunction;
    private final Class<T> outputType;

    /**
     * @param threshold minimum score to approve (0.0 to 1.0)
     * @param outputType the class of output this policy can evaluate
     * @param scoringFunction maps an output instance to a score in [0.0, 1.0]
     */
    public ThresholdJudgePolicy(double threshold, Class<T> outputType, ToDoubleFunction<T> scoringFunction) {
        if (threshold < 0.0 || threshold > 1.0) {
            throw new IllegalArgumentException("threshold must be in [0.0, 1.0], got: " + threshold);
        }
        this.threshold = threshold;
        this.outputType = Objects.requireNonNull(outputType, "outputType");
        this.scoringFunction = Objects.requireNonNull(scoringFunction, "scoringFunction");
    }

    @Override
    public JudgeVerdict evaluate(String agentId, Object agentOutput, JudgeContext context) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(context, "context");

        if (agentOutput == null) {
            if (context.isFinalIteration()) {
                return JudgeVerdict.reject("Null output from agent " + agentId,
                        0.0, List.of("Ensure agent produces non-null output"));
            }
            return JudgeVerdict.retry("Null output from agent " + agentId,
                    0.0, List.of("Ensure agent produces non-null output"));
        }

        if (!outputType.isInstance(agentOutput)) {
            String msg = String.format("Expected %s but got %s from agent %s",
                    outputType.getSimpleName(), agentOutput.getClass().getSimpleName(), agentId);
            if (context.isFinalIteration()) {
                return JudgeVerdict.reject(msg, 0.0, List.of("Return correct output type"));
            }
            return JudgeVerdict.retry(msg, 0.0, List.of("Return correct output type"));
        }

        T typedOutput = outputType.cast(agentOutput);
        double score = scoringFunction.applyAsDouble(typedOutput);

        // Clamp score to [0.0, 1.0]
        score = Math.max(0.0, Math.min(1.0, score));

        if (score >= threshold) {
            return JudgeVerdict.approve(
                    String.format("Score %.2f meets threshold %.2f for agent %s", score, threshold, agentId),
                    score);
        }

        String reason = String.format(
                "Score %.2f below threshold %.2f for agent %s", score, threshold, agentId);
        var suggestions = List.of(String.format(
                "Improve quality to reach threshold %.2f (current: %.2f)", threshold, score));

        if (context.isFinalIteration()) {
            return JudgeVerdict.reject(reason, score, suggestions);
        }

        return JudgeVerdict.retry(reason, score, suggestions);
    }

    /**
     * Get the configured threshold.
     */
    public double getThreshold() {
        return threshold;
    }
}
