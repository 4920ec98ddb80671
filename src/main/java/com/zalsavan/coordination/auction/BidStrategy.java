package com.zalsavan.coordination.auction;

import com.zalsavan.agents.Agent;

import java.util.List;

/**
 * Strategy that each agent uses to compute a bid for a given task in the current round.
 *
 * <p>Returning {@code Double.NaN} signals "opt out of this auction".
 */
@FunctionalInterface
public interface BidStrategy {

    /**
     * Compute bid for given agent + task.
     *
     * @param agent the agent computing the bid
     * @param task task description
     * @param currentPrice current standing price (English/Dutch); starting price for sealed types
     * @param round current round (0-indexed)
     * @param history all bids so far in this auction
     * @return bid value, or NaN to opt out
     */
    double calculateBid(Agent agent, String task, double currentPrice, int round, List<Bid> history);
}
