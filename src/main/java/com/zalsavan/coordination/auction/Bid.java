package com.zalsavan.coordination.auction;

import com.zalsavan.agents.Agent;

import java.time.Instant;
import java.util.Objects;

/**
 * A bid placed by an {@link Agent} in an auction.
 *
 * @param agent the bidding agent
 * @param value the offered bid value (must be finite)
 * @param round the auction round this bid was placed in (for English/Dutch iterations)
 * @param timestamp when the bid was placed
 */
public record Bid(
    Agent agent,
    double value,
    int round,
    Instant timestamp
) {
    public Bid {
        Objects.requireNonNull(agent, "Agent required");
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Bid value must be finite");
        }
        if (round < 0) {
            throw new IllegalArgumentException("Round must be >= 0");
        }
        if (timestamp == null) {
            timestamp = Instant.now();
        }
    }

    public static Bid of(Agent agent, double value, int round) {
        return new Bid(agent, value, round, Instant.now());
    }
}
