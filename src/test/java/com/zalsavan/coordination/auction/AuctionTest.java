/*
 * Runs the four auction types over the same bidders, using bid strategies written as lambdas that
 * receive the bidder, task, current price, round and bid history. The helper keeps only the
 * bidders with an entry in the given value map, so a strategy can look up its own bidder's value
 * by id. Each result is checked for winner, price paid, rounds and failure reason.
 */
package com.zalsavan.coordination.auction;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuctionTest {

    static final List<Agent> BIDDERS = List.of(agent("A"), agent("B"), agent("C"));

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id));
    }

    static Auction.Builder auction(Auction.Type type, Map<String, Double> values, BidStrategy strategy) {
        return Auction.builder().type(type).task("render").bidders(BIDDERS.stream()
                .filter(a -> values.containsKey(a.id())).toList()).bidStrategy(strategy);
    }

    static final Map<String, Double> BIDS = Map.of("A", 80.0, "B", 120.0, "C", 100.0);
    /**
     * Each bidder bids its fixed value, whatever the price or round.
     */
    static final BidStrategy FIXED = (a, task, price, round, history) -> BIDS.get(a.id());

    @Test
    void sealedBidAndVickreyDifferInThePrice() {
        AuctionResult sealed = auction(Auction.Type.SEALED_BID, BIDS, FIXED).build().execute();
        assertEquals("B", sealed.winner().id());
        // In a sealed-bid auction B's top bid of 120 is also the price paid.
        assertEquals(120.0, sealed.payPrice());

        AuctionResult vickrey = auction(Auction.Type.VICKREY, BIDS, FIXED).build().execute();
        assertEquals("B", vickrey.winner().id());
        // Under Vickrey rules B still wins but pays the second-highest bid, C's 100.
        assertEquals(100.0, vickrey.payPrice());
        assertEquals(3, vickrey.allBids().size());

        // A reserve of 150 above the top bid of 120 makes the auction fail with a reason naming
        // both numbers.
        AuctionResult reserved = auction(Auction.Type.VICKREY, BIDS, FIXED).reservePrice(150).build().execute();
        assertFalse(reserved.success());
        assertEquals("Highest bid (120.0) below reserve price (150.0)", reserved.reason());
    }

    @Test
    void dutchPriceFallsUntilSomeoneAccepts() {
        Map<String, Double> valuations = Map.of("A", 75.0, "B", 85.0);
        // Accepts the current price once it has fallen to the bidder's valuation; otherwise
        // declines with NaN.
        BidStrategy acceptAtValuation = (a, task, price, round, h) -> price <= valuations.get(a.id()) ? price : Double.NaN;

        AuctionResult result = auction(Auction.Type.DUTCH, valuations, acceptAtValuation)
                .startingPrice(100).increment(10).reservePrice(50).build().execute();
        // The price goes 100, 90, 80; nobody takes 100 or 90, and B (valuation 85) accepts 80 in
        // round 3, before the price reaches A's 75.
        assertEquals("B", result.winner().id());
        assertEquals(80.0, result.payPrice());
        assertEquals(3, result.rounds());

        AuctionResult none = auction(Auction.Type.DUTCH, valuations, acceptAtValuation)
                .startingPrice(100).increment(10).reservePrice(90).build().execute();
        // With a reserve of 90 only 100 and 90 are offered, both declined, so there are 2 rounds
        // and no winner.
        assertFalse(none.success());
        assertEquals("No bidder accepted before reserve price reached", none.reason());
        assertEquals(2, none.rounds());
    }

    @Test
    void englishBiddersRaiseUntilOnlyOneRemains() {
        // Each bidder raises by 10 while the raise stays within its value from BIDS, then drops
        // out with NaN.
        BidStrategy raiseByTen = (a, task, price, round, h) -> price + 10 <= BIDS.get(a.id()) ? price + 10 : Double.NaN;

        AuctionResult result = auction(Auction.Type.ENGLISH, BIDS, raiseByTen).startingPrice(50).build().execute();
        assertEquals("B", result.winner().id());
        // Six raises of 10 take the price from 50 to 110; A stops at 80, C at 100, and at 110 only
        // B (value 120) is left, so B wins at 110.
        assertEquals(110.0, result.payPrice());
        assertEquals(6, result.rounds());
        // A reserve of 200 leaves the number of rounds unchanged.
        assertEquals(6, auction(Auction.Type.ENGLISH, BIDS, raiseByTen).startingPrice(50).reservePrice(200).build().execute().rounds());

        // If every bidder declines at once, the result reports "No bids received".
        AuctionResult nobody = auction(Auction.Type.ENGLISH, BIDS, (a, t, p, r, h) -> Double.NaN).build().execute();
        assertEquals("No bids received", nobody.reason());
        // Building an auction with no bidders throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> auction(Auction.Type.ENGLISH, Map.of(), FIXED).build());
    }

    @Test
    void aLoneEnglishBidderIsAskedAndWins() {
        // A lone bidder is still asked and wins at its fixed bid of 120 in a single round, above
        // the starting price of 50.
        AuctionResult result = auction(Auction.Type.ENGLISH, Map.of("B", 120.0), FIXED).startingPrice(50).build().execute();
        assertEquals("B", result.winner().id());
        assertEquals(120.0, result.payPrice());
        assertEquals(1, result.rounds());
    }
}
