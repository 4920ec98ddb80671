package com.zalsavan.coordination.judge;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loop-based coordination executor that wraps agent execution with a judge
 * policy.
 *
 * <p>The coordinator executes an agent, passes the output to a {@link JudgePolicy}
 * for evaluation, and either accepts the result or retries with feedback from the
 * judge's suggestions. The cycle repeats up to {@code maxRetries} times.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * var coordinator = JudgeCoordinator.<String>builder()
 *     .policy(new ThresholdJudgePolicy<>(0.8, String.class, String::length))
 *     .maxRetries(5)
 *     .executor((agentId, feedback) -> "expanded output: " + String.join(" ", feedback))
 *     .build();
 * var result = coordinator.execute("agent-1");
 * // result.output() contains the agent's approved output
 * }</pre>
 *
 * <p>Default maxRetries is 3.</p>
 *
 * @param <T> The output type of the agent being coordinated
 */
public final class JudgeCoordinator<T> {

    private static final Logger log = LoggerFactory.getLogger(JudgeCoordinator.class);

    /** Default maximum retry count. */
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final JudgePolicy policy;
    private final int maxRetries;
    private final BiFunction<String, List<String>, T> executor;
    private final Duration timeout;

    private JudgeCoordinator(Builder<T> builder) {
        this.policy = Objects.requireNonNull(builder.policy, "policy");
        this.maxRetries = builder.maxRetries;
        this.executor = Objects.requireNonNull(builder.executor, "executor");
        this.timeout = builder.timeout;
        if (maxRetries < 1) {
            throw new IllegalArgumentException("maxRetries must be >= 1, got: " + maxRetries);
        }
    }

    /**
     * Execute the agent through the judge coordination loop.
     *
     * @param agentId the agent identifier to pass to the executor
     * @return a {@link Result} with final output and verdict history
     */
    public Result<T> execute(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        log.debug("Starting judged coordination for agent {} (max {} retries)", agentId, maxRetries);

        Instant start = Instant.now();
        var context = new JudgeContext(1, maxRetries, List.of(), timeout);
        var allVerdicts = new ArrayList<JudgeVerdict>();
        T bestOutput = null;
        double bestScore = -1.0;

        for (int i = 0; i < maxRetries; i++) {
            // Check time budget
            if (timeout != null && Duration.between(start, Instant.now()).compareTo(timeout) > 0) {
                log.warn("Judge coordination timed out for agent {} at iteration {}", agentId, i + 1);
                var timeoutVerdict = JudgeVerdict.reject(
                        "Timed out after " + timeout,
                        bestScore >= 0 ? bestScore : 0.0,
                        List.of());
                allVerdicts.add(timeoutVerdict);
                break;
            }

            // Build feedback from previous iteration's suggestions
            List<String> feedback = (i == 0) ? List.of()
                    : allVerdicts.get(allVerdicts.size() - 1).suggestions();

            // Execute
            T output;
            try {
                output = executor.apply(agentId, feedback);
            } catch (Exception e) {
                log.error("Execution failed for agent {} on iteration {}: {}",
                        agentId, i + 1, e.getMessage());
                var failVerdict = context.isFinalIteration()
                        ? JudgeVerdict.reject("Execution failed: " + e.getMessage(), 0.0, List.of())
                        : JudgeVerdict.retry("Execution failed: " + e.getMessage(), 0.0,
                                List.of("Fix execution error: " + e.getMessage()));
                allVerdicts.add(failVerdict);
                context = context.next(failVerdict);
                continue;
            }

            // Evaluate
            JudgeVerdict verdict = policy.evaluate(agentId, output, context);
            allVerdicts.add(verdict);

            log.debug("Iteration {} for agent {}: {} (score: {})",
                    i + 1, agentId, verdict.decision(), verdict.score());

            // Track best output (highest score among successful executions)
            if (verdict.score() > bestScore) {
                bestScore = verdict.score();
                bestOutput = output;
            }

            // Handle decision
            if (verdict.isApproved()) {
                log.debug("Agent {} approved on iteration {} with score {}",
                        agentId, i + 1, verdict.score());
                return new Result<>(output, verdict, Collections.unmodifiableList(allVerdicts),
                        i + 1, Duration.between(start, Instant.now()));
            }

            if (verdict.decision() == JudgeVerdict.Decision.REJECT) {
                log.debug("Agent {} rejected on iteration {}: {}",
                        agentId, i + 1, verdict.reason());
                return new Result<>(bestOutput, verdict, Collections.unmodifiableList(allVerdicts),
                        i + 1, Duration.between(start, Instant.now()));
            }

            // RETRY — update context and continue
            context = context.next(verdict);
        }

        // Exhausted retries
        var finalVerdict = allVerdicts.isEmpty()
                ? JudgeVerdict.reject("No iterations completed", 0.0, List.of())
                : allVerdicts.get(allVerdicts.size() - 1);

        log.debug("Agent {} exhausted {} retries, returning best output (score: {})",
                agentId, maxRetries, bestScore);

        return new Result<>(bestOutput,
                finalVerdict, Collections.unmodifiableList(allVerdicts), context.previousVerdicts().size(),
                Duration.between(start, Instant.now()));
    }

    /**
     * Result of a judged coordination execution.
     *
     * @param output the final output from the agent
     * @param finalVerdict the last verdict
     * @param verdictHistory all verdicts from each iteration
     * @param iterations number of iterations executed
     * @param duration total execution time
     */
    public record Result<T>(
            T output,
            JudgeVerdict finalVerdict,
            List<JudgeVerdict> verdictHistory,
            int iterations,
            Duration duration) {

        public Result {
            Objects.requireNonNull(finalVerdict, "finalVerdict");
            verdictHistory = verdictHistory == null ? List.of() : List.copyOf(verdictHistory);
        }

        /**
         * Whether the final verdict was an approval.
         */
        public boolean isApproved() {
            return finalVerdict.isApproved();
        }

        /**
         * The score of the final verdict.
         */
        public double score() {
            return finalVerdict.score();
        }
    }

    /**
     * Create a new builder.
     */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Builder for JudgeCoordinator.
     */
    public static final class Builder<T> {
        private JudgePolicy policy;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private BiFunction<String, List<String>, T> executor;
        private Duration timeout;

        private Builder() {}

        /**
         * Set the judge policy to evaluate agent outputs.
         */
        public Builder<T> policy(JudgePolicy policy) {
            this.policy = policy;
            return this;
        }

        /**
         * Set the maximum number of retry iterations.
         * Must be >= 1. Default is 3.
         */
        public Builder<T> maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Set the agent executor function.
         * The function receives the agent ID and feedback from previous iterations
         * (empty list on first iteration) and must return the agent's output.
         *
         * <p>Signature: BiFunction<String agentId, List<String> feedback, T output></p>
         */
        public Builder<T> executor(BiFunction<String, List<String>, T> executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Set an overall time budget for the coordination loop.
         */
        public Builder<T> timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Build the JudgeCoordinator.
         */
        public JudgeCoordinator<T> build() {
            return new JudgeCoordinator<>(this);
        }
    }
}
