package com.zalsavan.coordination.negotiation;

import java.util.List;
import java.util.Objects;

/**
 * Result of a completed negotiation.
 *
 * @param agreed        true if an agreement was reached
 * @param acceptedOffer the agreed offer (null if no agreement)
 * @param allOffers     all offers exchanged during the negotiation
 * @param roundsUsed    number of rounds used
 * @param durationMs    duration in milliseconds
 * @param finalState    terminal state of the negotiation
 * @param failureReason reason for failure (null if agreed)
 */
public record NegotiationOutcome(
        boolean agreed,
        NegotiationOffer acceptedOffer,
        List<NegotiationOffer> allOffers,
        int roundsUsed,
        long durationMs,
        NegotiationState finalState,
        String failureReason
) {
    public NegotiationOutcome {
        Objects.requireNonNull(finalState, "finalState required");
        allOffers = allOffers != null ? List.copyOf(allOffers) : List.of();
    }

    /**
     * Creates a successful outcome.
     */
    public static NegotiationOutcome success(NegotiationOffer accepted,
                                              List<NegotiationOffer> allOffers,
                                              int rounds,
                                              long durationMs) {
        return new NegotiationOutcome(true, accepted, allOffers, rounds,
                durationMs, NegotiationState.AGREED, null);
    }

    /**
     * Creates a failed outcome.
     */
    public static NegotiationOutcome failure(String reason,
                                              List<NegotiationOffer> allOffers,
                                              int rounds,
                                              long durationMs,
                                              NegotiationState state) {
        return new NegotiationOutcome(false, null, allOffers, rounds,
                durationMs, state, reason);
    }
}
