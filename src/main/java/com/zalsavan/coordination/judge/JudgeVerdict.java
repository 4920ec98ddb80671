package com.zalsavan.coordination.judge;

import java.util.List;
import java.util.Objects;

/**
 * The decision a JudgePolicy renders on an agent's output.
 *
 * @param decision approve, reject, or retry
 * @param reason human-readable explanation for the decision
 * @param score 0.0 (worst) to 1.0 (perfect)
 * @param suggestions improvement suggestions fed back to the agent on retry
 */
public record JudgeVerdict(
        JudgeVerdict.Decision decision,
        String reason,
        double score,
        List<String> suggestions) {

    /**
     * Verdict decision outcomes.
     */
    public enum Decision {
        /** Output meets quality criteria — accept and finish. */
        APPROVE,

        /** Output fundamentally wrong — terminate with failure. */
        REJECT,

        /** Output has potential but needs improvement — feed suggestions and retry. */
        RETRY
    }

    public JudgeVerdict {
        Objects.requireNonNull(decision, "decision");
        Objects.requireNonNull(reason, "reason");
        if (score < 0.0 || score > 1.0) {
            throw new IllegalArgumentException("score must be in [0.0, 1.0], got: " + score);
        }
        suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
    }

    /**
     * Convenience factory for approve verdict.
     */
    public static JudgeVerdict approve(String reason, double score) {
        return new JudgeVerdict(Decision.APPROVE, reason, score, List.of());
    }

    /**
     * Convenience factory for reject verdict.
     */
    public static JudgeVerdict reject(String reason, double score, List<String> suggestions) {
        return new JudgeVerdict(Decision.REJECT, reason, score, suggestions);
    }

    /**
     * Convenience factory for retry verdict.
     */
    public static JudgeVerdict retry(String reason, double score, List<String> suggestions) {
        return new JudgeVerdict(Decision.RETRY, reason, score, suggestions);
    }

    /**
     * Whether this verdict means the output should be accepted.
     */
    public boolean isApproved() {
        return decision == Decision.APPROVE;
    }
}
