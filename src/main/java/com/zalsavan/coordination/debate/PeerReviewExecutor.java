/*
 * Alternates a producer client and a reviewer client. The producer drafts from the task and the
 * reviewer answers with a review; later iterations ask the producer to revise its last output
 * against the last feedback. Each reviewed draft becomes a PeerReviewIteration. The loop ends on
 * approval, after maxIterations, when the time budget is spent at an iteration boundary, or when a
 * producer call fails. The last produced output, the approval flag and the iteration list form the
 * PeerReviewResult.
 */
package com.zalsavan.coordination.debate;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a peer-review loop where a reviewer critiques and a producer revises.
 *
 * <p>Iteratively improves output quality until the reviewer approves or max
 * iterations are reached. Records the output and feedback of each iteration.
 *
 * @see PeerReviewResult
 * @see PeerReviewIteration
 */
public final class PeerReviewExecutor {

    private static final Logger log = LoggerFactory.getLogger(PeerReviewExecutor.class);

    private static final String PRODUCE_PROMPT = """
            %s

            %s

            Produce your best output for this task.
            """;

    /**
     * The task text is not repeated in this prompt.
     */
    private static final String REVISE_PROMPT = """
            You previously produced the following output:

            %s

            The reviewer provided this feedback:

            %s

            Revise your output to address the feedback. Produce the complete revised version.
            """;

    private static final String REVIEW_PROMPT = """
            Review the following output for the task: %s

            OUTPUT:
            %s

            Provide your review:
            1. APPROVED: yes or no
            2. FEEDBACK: Specific improvements needed (if not approved)
            3. STRENGTHS: What works well
            """;

    private final LLMClient producer;
    private final LLMClient reviewer;
    private final int maxIterations;
    private final Duration timeout;

    private PeerReviewExecutor(Builder builder) {
        this.producer = Objects.requireNonNull(builder.producer, "producer is required");
        this.reviewer = Objects.requireNonNull(builder.reviewer, "reviewer is required");
        this.maxIterations = builder.maxIterations;
        this.timeout = builder.timeout;
    }

    /**
     * Execute a peer review loop on the given task.
     *
     * @param task the task to produce
     * @return peer review result with final output and approval status
     */
    public PeerReviewResult execute(String task) {
        Objects.requireNonNull(task, "task is required");
        log.debug("Starting peer review for task: {}", task);
        Instant start = Instant.now();

        List<PeerReviewIteration> iterations = new ArrayList<>();
        // This stays null only if no producer call has succeeded; after a later producer failure
        // it keeps the last reviewed draft.
        String currentOutput = null;
        boolean approved = false;

        for (int i = 1; i <= maxIterations; i++) {
            // The budget is checked only before an iteration starts, so a running iteration can go
            // past it.
            if (Duration.between(start, Instant.now()).compareTo(timeout) >= 0) {
                log.warn("Peer review timed out after {} iterations", i - 1);
                break;
            }

            Instant iterStart = Instant.now();

            // PRODUCE (or REVISE)
            String producePrompt;
            if (i == 1) {
                producePrompt = String.format(PRODUCE_PROMPT, task, "This is the initial draft.");
            } else {
                // At i >= 2 the list holds i - 1 entries, since every earlier pass either added
                // one or ended the loop.
                String lastFeedback = iterations.get(iterations.size() - 1).feedback();
                producePrompt = String.format(REVISE_PROMPT, currentOutput, lastFeedback);
            }

            try {
                ChatResponse prodResponse = producer.chat(producePrompt);
                currentOutput = prodResponse.getContent();
            } catch (Exception e) {
                // A producer failure ends the loop without recording an iteration, so the result
                // keeps the previous draft and approved stays false.
                log.error("Producer failed at iteration {}: {}", i, e.getMessage());
                break;
            }

            // REVIEW
            String reviewPrompt = String.format(REVIEW_PROMPT, task, currentOutput);
            String feedback;
            try {
                ChatResponse revResponse = reviewer.chat(reviewPrompt);
                feedback = revResponse.getContent();
                // Approval needs the literal text "approved: yes" or "approved:yes" after
                // lowercasing. So "1. APPROVED: Yes" counts, but "APPROVED - yes" or two spaces
                // after the colon do not.
                approved = feedback.toLowerCase(Locale.ROOT).contains("approved: yes") ||
                        feedback.toLowerCase(Locale.ROOT).contains("approved:yes");
            } catch (Exception e) {
                log.error("Reviewer failed at iteration {}: {}", i, e.getMessage());
                // approved is still false here, because any earlier true would have ended the
                // loop; this error text becomes the next revision's feedback.
                feedback = "Review unavailable: " + e.getMessage();
            }

            iterations.add(new PeerReviewIteration(i, currentOutput, feedback, approved,
                    Duration.between(iterStart, Instant.now())));

            if (approved) {
                log.debug("Output approved at iteration {}", i);
                break;
            }
        }

        // A null output becomes "" when no draft was produced, for example after a failed first
        // call or with a zero timeout.
        return new PeerReviewResult(
                currentOutput != null ? currentOutput : "",
                approved,
                iterations,
                iterations.size(),
                Duration.between(start, Instant.now()));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Single iteration in the peer review loop.
     */
    public record PeerReviewIteration(
            int iterationNumber,
            String output,
            String feedback,
            boolean approved,
            Duration duration
    ) { }

    /**
     * Final result of a peer review.
     */
    public record PeerReviewResult(
            String finalOutput,
            boolean approved,
            List<PeerReviewIteration> iterations,
            int iterationsUsed,
            Duration duration
    ) {
        /**
         * List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
         * reach the result; it throws on a null list or null elements.
         */
        public PeerReviewResult {
            iterations = List.copyOf(iterations);
        }
    }

    public static final class Builder {
        private LLMClient producer;
        private LLMClient reviewer;
        /**
         * Defaults are three iterations and a ten-minute budget; producer and reviewer must be set
         * before build().
         */
        private int maxIterations = 3;
        private Duration timeout = Duration.ofMinutes(10);

        private Builder() { }

        public Builder producer(LLMClient producer) { this.producer = producer; return this; }
        public Builder reviewer(LLMClient reviewer) { this.reviewer = reviewer; return this; }
        public Builder maxIterations(int maxIterations) {
            if (maxIterations < 1) throw new IllegalArgumentException("maxIterations must be >= 1");
            this.maxIterations = maxIterations; return this;
        }
        public Builder timeout(Duration timeout) { this.timeout = Objects.requireNonNull(timeout); return this; }

        public PeerReviewExecutor build() { return new PeerReviewExecutor(this); }
    }
}
