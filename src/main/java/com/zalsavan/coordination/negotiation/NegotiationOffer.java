package com.zalsavan.coordination.negotiation;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * An immutable offer in a negotiation protocol.
 *
 * @param offerId    unique offer identifier
 * @param fromAgentId sender agent ID
 * @param toAgentId   recipient agent ID
 * @param value       offer value (price, utility, etc.)
 * @param round       round number this offer belongs to
 * @param terms       additional terms (free-form)
 * @param timestamp   when the offer was created
 */
public record NegotiationOffer(
        String offerId,
        String fromAgentId,
        String toAgentId,
        double value,
        int round,
        Map<String, Object> terms,
        Instant timestamp
) {
    public NegotiationOffer {
        Objects.requireNonNull(offerId, "offerId required");
        Objects.requireNonNull(fromAgentId, "fromAgentId required");
        Objects.requireNonNull(toAgentId, "toAgentId required");
        if (round < 1) {
            throw new IllegalArgumentException("round must be >= 1");
        }
        terms = terms != null ? Map.copyOf(terms) : Map.of();
        if (timestamp == null) {
            timestamp = Instant.now();
        }
    }

    /**
     * Creates a new offer with auto-generated ID and timestamp.
     *
     * @param from  sender agent ID
     * @param to    recipient agent ID
     * @param value offer value
     * @param round round number
     * @return new offer
     */
    public static NegotiationOffer of(String from, String to, double value, int round) {
        return new NegotiationOffer(
                UUID.randomUUID().toString(),
                from,
                to,
                value,
                round,
                Map.of(),
                Instant.now()
        );
    }

    /**
     * Creates a new offer with terms.
     */
    public static NegotiationOffer of(String from, String to, double value, int round,
                                       Map<String, Object> terms) {
        return new NegotiationOffer(
                UUID.randomUUID().toString(),
                from,
                to,
                value,
                round,
                terms,
                Instant.now()
        );
    }
}
