package com.zalsavan.coordination.negotiation;

/**
 * Lifecycle state of a negotiation session.
 */
public enum NegotiationState {
    /** Negotiation has been initialized but not started. */
    INITIAL,
    /** An offer has been proposed. */
    PROPOSING,
    /** A counter-offer has been made. */
    COUNTER_OFFERING,
    /** All parties are evaluating the current state. */
    EVALUATING,
    /** An agreement has been reached. */
    AGREED,
    /** The negotiation failed (rejected or impasse). */
    FAILED,
    /** The negotiation timed out. */
    TIMED_OUT
}
