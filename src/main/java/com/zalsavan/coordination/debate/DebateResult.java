package com.zalsavan.coordination.debate;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Final debate outcome with verdict and per-round history.
 *
 * @param verdict          the judge's final conclusion
 * @param confidence       confidence score (0.0 - 1.0)
 * @param rounds           all debate rounds
 * @param roundsUsed       number of rounds executed
 * @param proponentSummary summary of proponent's strongest arguments
 * @param opponentSummary  summary of opponent's strongest arguments
 * @param duration         total debate time
 */
public record DebateResult(
        String verdict,
        double confidence,
        List<DebateRound> rounds,
        int roundsUsed,
        String proponentSummary,
        String opponentSummary,
        Duration duration
) {

    public DebateResult {
        Objects.requireNonNull(verdict, "verdict");
        rounds = List.copyOf(rounds);
    }

    /**
     * Whether the judge reached a high-confidence verdict.
     *
     * @return true if confidence >= 0.7
     */
    public boolean isHighConfidence() {
        return confidence >= 0.7;
    }
}
