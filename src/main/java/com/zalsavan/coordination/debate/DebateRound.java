package com.zalsavan.coordination.debate;

import java.time.Duration;
import java.util.Objects;

/**
 * A single round of debate with arguments from both sides.
 */
public record DebateRound(
        int roundNumber,
        String proponentArgument,
        String opponentArgument,
        Duration duration
) {
    public DebateRound {
        Objects.requireNonNull(proponentArgument, "proponentArgument");
        Objects.requireNonNull(opponentArgument, "opponentArgument");
    }
}
