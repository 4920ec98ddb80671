package com.zalsavan.coordination.auction;

import com.zalsavan.agents.Agent;

import java.util.List;

/**
 * Result of a completed auction.
 *
 * @param success true if a winner was determined
 * @param winner winning agent (null if no winner)
 * @param winningBid bid that won (null if no winner)
 * @param payPrice actual price the winner pays (for Vickrey = 2nd price; else = winningBid.value)
 * @param allBids all bids placed during auction (in chronological order)
 * @param rounds number of rounds executed
 * @param durationMs wall-clock time to complete
 * @param reason why no winner (null if success)
 */
public record AuctionResult(
    boolean success,
    Agent winner,
    Bid winningBid,
    double payPrice,
    List<Bid> allBids,
    int rounds,
    long durationMs,
    String reason
) {
    public static AuctionResult won(Agent winner, Bid winningBid, double payPrice,
                                    List<Bid> allBids, int rounds, long durationMs) {
        return new AuctionResult(true, winner, winningBid, payPrice, List.copyOf(allBids),
                rounds, durationMs, null);
    }

    public static AuctionResult noWinner(List<Bid> allBids, int rounds,
                                         long durationMs, String reason) {
        return new AuctionResult(false, null, null, 0.0, List.copyOf(allBids),
                rounds, durationMs, reason);
    }
}
