/*
 * Allocates one task among agents by auction. execute picks one of four procedures from the
 * configured type, and each procedure asks the BidStrategy for every bidder's value. The outcome
 * is wrapped in an AuctionResult with the full bid history, round count and elapsed time. English,
 * sealed-bid and Vickrey auctions collect bids and hand them to a shared resolver, which applies
 * the reserve price and decides what the winner pays. The Dutch auction settles itself at the
 * first acceptance. Settings are fixed through the Builder, which checks the required parts before
 * construction.
 */
package com.zalsavan.coordination.auction;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auction: Multi-agent competitive task allocation with 4 mechanism variants.
 *
 * <h2>Mechanism Variants</h2>
 * <ul>
 *   <li><b>English</b> - ascending bids; agents that do not bid above the
 *       current {@code price} drop out; highest bid wins</li>
 *   <li><b>Dutch</b> - descending price; first agent whose bid meets the current
 *       {@code price} wins immediately</li>
 *   <li><b>SealedBid</b> - single round; highest bid wins; winner pays own bid</li>
 *   <li><b>Vickrey</b> - single round; highest bid wins; winner pays second-highest
 *       bid</li>
 * </ul>
 *
 * <h2>Example</h2>
 * <pre>{@code
 * Auction auction = Auction.builder()
 *     .type(Type.SEALED_BID)
 *     .task("Generate trailer narrative")
 *     .bidders(List.of(agentA, agentB, agentC))
 *     .bidStrategy((agent, task, price, round, history) -> estimate(agent, task))
 *     .build();
 *
 * AuctionResult result = auction.execute();
 * // result.payPrice() = what winner pays (= bid for SealedBid, 2nd price for Vickrey)
 * }</pre>
 *
 */
public final class Auction {

    private static final Logger logger = LoggerFactory.getLogger(Auction.class);

    public enum Type { ENGLISH, DUTCH, SEALED_BID, VICKREY }

    private final Type type;
    private final String task;
    private final List<Agent> bidders;
    private final BidStrategy bidStrategy;
    private final double startingPrice;
    /**
     * Minimum acceptable price: a winning bid, or the Dutch price at acceptance, below this ends
     * the auction without a winner.
     */
    private final double reservePrice;
    private final double increment;       // for Dutch (price step)
    private final int maxRounds;          // round limit for English/Dutch

    private Auction(Builder b) {
        this.type = b.type;
        this.task = b.task;
        // Copies the builder's list, so later builder calls do not change this auction;
        // List.copyOf also rejects null bidders.
        this.bidders = List.copyOf(b.bidders);
        this.bidStrategy = b.bidStrategy;
        this.startingPrice = b.startingPrice;
        this.reservePrice = b.reservePrice;
        this.increment = b.increment;
        this.maxRounds = b.maxRounds;
    }

    /**
     * Run auction synchronously.
     */
    public AuctionResult execute() {
        long startTime = System.currentTimeMillis();
        logger.info("Auction started: type={}, bidders={}, task='{}'",
                type, bidders.size(), task);

        // Each procedure measures its duration from the same start time taken before dispatch.
        AuctionResult result = switch (type) {
            case ENGLISH     -> executeEnglish(startTime);
            case DUTCH       -> executeDutch(startTime);
            case SEALED_BID  -> executeSealedBid(startTime, /*vickrey=*/false);
            case VICKREY     -> executeSealedBid(startTime, /*vickrey=*/true);
        };

        if (result.success()) {
            logger.info("Auction won by {} with bid={}, pay={}",
                    result.winner().name(), result.winningBid().value(), result.payPrice());
        } else {
            logger.warn("Auction ended with no winner: {}", result.reason());
        }

        return result;
    }

    /**
     * Run auction asynchronously.
     */
    public CompletableFuture<AuctionResult> executeAsync() {
        // Without an executor argument this runs on the common fork-join pool.
        return CompletableFuture.supplyAsync(this::execute);
    }

    // ─── English auction (ascending bids) ───────────────────────────────

    private AuctionResult executeEnglish(long startTime) {
        List<Bid> allBids = new ArrayList<>();
        double currentPrice = startingPrice;
        // Insertion-ordered, so bidders are asked in their configured order every round while
        // dropouts are removed.
        Set<Agent> activeBidders = new LinkedHashSet<>(bidders);

        // Round 0 always runs; later rounds run only while at least two bidders remain, up to
        // maxRounds. Example with starting price 100: A bids 120 and B bids 110, so the price
        // rises to 120. Next round A bids 130 and B bids 115, so B drops out. One bidder remains,
        // and the loop ends with A's 130 as the highest of three bids over two rounds.
        for (int round = 0; round < maxRounds && (round == 0 || activeBidders.size() > 1); round++) {
            List<Bid> roundBids = new ArrayList<>();
            // Iterates over a copy because dropouts are removed from the set inside the loop.
            for (Agent bidder : new ArrayList<>(activeBidders)) {
                double bidValue = bidStrategy.calculateBid(bidder, task, currentPrice, round, allBids);
                // A bid must exceed the standing price strictly; an equal bid or NaN removes the
                // bidder for the rest of the auction.
                if (Double.isNaN(bidValue) || bidValue <= currentPrice) {
                    // Agent opts out at current price
                    activeBidders.remove(bidder);
                    logger.debug("Bidder {} dropped out at round {} (price={})",
                            bidder.name(), round, currentPrice);
                    continue;
                }
                Bid bid = Bid.of(bidder, bidValue, round);
                roundBids.add(bid);
            }
            allBids.addAll(roundBids);

            if (roundBids.isEmpty()) {
                break;  // no one bid this round - auction ends
            }

            // Highest bidder defines next minimum
            Bid highest = roundBids.stream()
                    .max(Comparator.comparingDouble(Bid::value))
                    .orElseThrow();
            // Later bidders in the same round may have bid less than this, but only the round's
            // highest bid sets the bar for the next round.
            currentPrice = highest.value();
        }

        // English never uses second-price payment, so the winner pays its highest bid.
        return resolveHighestBid(allBids, startTime, /*vickrey=*/false);
    }

    // ─── Dutch auction (descending bids) ────────────────────────────────

    private AuctionResult executeDutch(long startTime) {
        List<Bid> allBids = new ArrayList<>();
        double currentPrice = startingPrice;
        int rounds = 0;

        // Example with price 100, increment 10 and reserve 75: nobody accepts at 100, 90 or 80.
        // The price drops to 70, falls below 75, and the loop stops with three rounds recorded and
        // no winner.
        for (int round = 0; round < maxRounds; round++) {
            rounds = round + 1;
            for (Agent bidder : bidders) {
                double bidValue = bidStrategy.calculateBid(bidder, task, currentPrice, round, allBids);
                // Bidders are asked in configured order each round, so when several would accept,
                // the earlier one wins.
                if (!Double.isNaN(bidValue) && bidValue >= currentPrice) {
                    // First agent to bid at or above current price wins immediately
                    Bid bid = Bid.of(bidder, currentPrice, round);
                    allBids.add(bid);
                    long duration = System.currentTimeMillis() - startTime;
                    // The loop exits once the price drops below the reserve, so this case can
                    // arise only in round 0 when the starting price is already under the reserve.
                    if (currentPrice < reservePrice) {
                        return AuctionResult.noWinner(allBids, round + 1, duration,
                                "Winning bid below reserve price");
                    }
                    return AuctionResult.won(bidder, bid, currentPrice, allBids, round + 1, duration);
                }
            }
            currentPrice -= increment;
            if (currentPrice < reservePrice) break;
        }

        long duration = System.currentTimeMillis() - startTime;
        return AuctionResult.noWinner(allBids, rounds, duration,
                "No bidder accepted before reserve price reached");
    }

    // ─── Sealed Bid / Vickrey (single round) ────────────────────────────

    private AuctionResult executeSealedBid(long startTime, boolean vickrey) {
        List<Bid> allBids = new ArrayList<>();
        for (Agent bidder : bidders) {
            // Every bidder sees the starting price, round 0 and an empty history, so no bid can
            // depend on another; values below the starting price are still accepted.
            double bidValue = bidStrategy.calculateBid(bidder, task, startingPrice, 0, List.of());
            if (!Double.isNaN(bidValue)) {
                allBids.add(Bid.of(bidder, bidValue, 0));
            }
        }
        return resolveHighestBid(allBids, startTime, vickrey);
    }

    private AuctionResult resolveHighestBid(List<Bid> allBids, long startTime, boolean vickrey) {
        long duration = System.currentTimeMillis() - startTime;

        // This is reached when every sealed bidder returns NaN or every English bidder drops out
        // in round 0; it reports one round.
        if (allBids.isEmpty()) {
            return AuctionResult.noWinner(allBids, 1, duration, "No bids received");
        }

        // Sorted highest first; the sort is stable, so among equal values the earliest bid placed
        // wins.
        List<Bid> sorted = allBids.stream()
                .sorted(Comparator.comparingDouble(Bid::value).reversed())
                .toList();
        Bid winning = sorted.get(0);
        // Rounds come from the highest round number among bids, so an English auction whose last
        // round drew no bids reports only the rounds that did.
        int rounds = allBids.stream().mapToInt(Bid::round).max().orElse(0) + 1;

        // The reserve test uses the highest bid, so a Vickrey pay price taken from the second bid
        // is not compared with it.
        if (winning.value() < reservePrice) {
            return AuctionResult.noWinner(allBids, rounds, duration,
                    "Highest bid (" + winning.value() + ") below reserve price (" + reservePrice + ")");
        }

        double payPrice;
        // Example: bids of 50, 80 and 70 give a winner at 80 paying 70; a lone Vickrey bid pays
        // its own value.
        if (vickrey && sorted.size() > 1) {
            // Vickrey: winner pays second-highest bid
            payPrice = sorted.get(1).value();
        } else {
            payPrice = winning.value();
        }

        return AuctionResult.won(winning.agent(), winning, payPrice, allBids, rounds, duration);
    }

    // ─── Builder ─────────────────────────────────────────────────────────

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * Defaults apply to any setting the caller leaves out: sealed bid, starting price 100,
         * reserve 0, Dutch step 10 and 10 rounds.
         */
        private Type type = Type.SEALED_BID;
        private String task;
        private List<Agent> bidders = new ArrayList<>();
        private BidStrategy bidStrategy;
        private double startingPrice = 100.0;
        private double reservePrice = 0.0;
        private double increment = 10.0;
        private int maxRounds = 10;

        public Builder type(Type type) { this.type = type; return this; }
        public Builder task(String task) { this.task = task; return this; }
        /**
         * Replaces any bidders added so far with a copy of the given list; bidder then appends to
         * that copy.
         */
        public Builder bidders(List<Agent> bidders) { this.bidders = new ArrayList<>(bidders); return this; }
        public Builder bidder(Agent agent) { this.bidders.add(agent); return this; }
        public Builder bidStrategy(BidStrategy strategy) { this.bidStrategy = strategy; return this; }
        public Builder startingPrice(double price) { this.startingPrice = price; return this; }
        public Builder reservePrice(double price) { this.reservePrice = price; return this; }
        public Builder increment(double inc) { this.increment = inc; return this; }
        public Builder maxRounds(int rounds) { this.maxRounds = rounds; return this; }

        public Auction build() {
            Objects.requireNonNull(task, "Task description required");
            Objects.requireNonNull(bidStrategy, "BidStrategy required");
            // Task and strategy must be set, and at least one bidder and one round are needed;
            // otherwise build throws before any auction exists.
            if (bidders.isEmpty()) throw new IllegalStateException("At least one bidder required");
            if (maxRounds <= 0) throw new IllegalArgumentException("maxRounds must be > 0");
            return new Auction(this);
        }
    }
}
