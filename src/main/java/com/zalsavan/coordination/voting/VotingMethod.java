package com.zalsavan.coordination.voting;

/**
 * Methods for aggregating agent votes into a final decision.
 */
public enum VotingMethod {

    /** Simple majority */
    MAJORITY,

    /** Super majority */
    SUPERMAJORITY,

    /** Unanimous: all voters must agree */
    UNANIMOUS,

    /** Ranked choice */
    RANKED_CHOICE,

    /** Weighted: votes carry individual weights */
    WEIGHTED
}
