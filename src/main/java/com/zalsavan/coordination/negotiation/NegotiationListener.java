package com.zalsavan.coordination.negotiation;

/**
 * Listener for negotiation lifecycle events.
 *
 * <p>Implement this interface to observe negotiation progress, offers,
 * and completion events. All methods have default no-op implementations.
 */
public interface NegotiationListener {

    /**
     * Called when a negotiation starts.
     *
     * @param config negotiation configuration
     */
    default void onNegotiationStarted(NegotiationConfig config) {
        // no-op
    }

    /**
     * Called when an offer is made.
     *
     * @param offer the offer
     */
    default void onOfferMade(NegotiationOffer offer) {
        // no-op
    }

    /**
     * Called when an offer is received.
     *
     * @param offer the offer
     */
    default void onOfferReceived(NegotiationOffer offer) {
        // no-op
    }

    /**
     * Called when a counter-offer is made or received.
     *
     * @param offer the counter-offer
     */
    default void onCounterOffer(NegotiationOffer offer) {
        // no-op
    }

    /**
     * Called when a negotiation completes (success or failure).
     *
     * @param outcome the outcome
     */
    default void onNegotiationCompleted(NegotiationOutcome outcome) {
        // no-op
    }
}
