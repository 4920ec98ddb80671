package com.zalsavan.coordination.negotiation;

import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.negotiation.strategy.ConcessionStrategy;

import java.time.Duration;
import java.util.Objects;

/**
 * Configuration for a negotiation session.
 *
 * <p>Captures all parameters needed to drive a negotiation: which type,
 * how many rounds, timeout, and the concession strategy to use.
 *
 * @param type                negotiation type
 * @param maxRounds           maximum number of negotiation rounds
 * @param timeout             maximum duration for the negotiation
 * @param reservationValue    agent's minimum acceptable value
 * @param initialOffer        agent's maximum/opening offer
 * @param concessionStrategy  strategy for generating concessions
 */
public record NegotiationConfig(
        Coordination.NegotiationType type,
        int maxRounds,
        Duration timeout,
        double reservationValue,
        double initialOffer,
        ConcessionStrategy concessionStrategy
) {
    public NegotiationConfig {
        Objects.requireNonNull(type, "type required");
        Objects.requireNonNull(timeout, "timeout required");
        Objects.requireNonNull(concessionStrategy, "concessionStrategy required");
        if (maxRounds < 1) {
            throw new IllegalArgumentException("maxRounds must be >= 1");
        }
    }
}
