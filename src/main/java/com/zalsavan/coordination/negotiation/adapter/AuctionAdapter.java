package com.zalsavan.coordination.negotiation.adapter;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.auction.Auction;
import com.zalsavan.coordination.auction.AuctionResult;
import com.zalsavan.coordination.auction.BidStrategy;
import com.zalsavan.coordination.negotiation.NegotiationConfig;
import com.zalsavan.coordination.negotiation.NegotiationOffer;
import com.zalsavan.coordination.negotiation.NegotiationOutcome;
import com.zalsavan.coordination.negotiation.NegotiationProtocol;
import com.zalsavan.coordination.negotiation.NegotiationState;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Adapter wrapping existing {@link Auction} for negotiation framework.
 *
 * <p>Converts between the negotiation SPI and auction execution.
 * All four auction types are supported via type mapping:
 * <ul>
 *   <li>{@link Coordination.NegotiationType#ENGLISH_AUCTION} → {@link Auction.Type#ENGLISH}</li>
 *   <li>{@link Coordination.NegotiationType#DUTCH_AUCTION} → {@link Auction.Type#DUTCH}</li>
 *   <li>{@link Coordination.NegotiationType#SEALED_BID} → {@link Auction.Type#SEALED_BID}</li>
 *   <li>{@link Coordination.NegotiationType#VICKREY} → {@link Auction.Type#VICKREY}</li>
 * </ul>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * NegotiationRegistry registry = new NegotiationRegistry();
 * registry.register(new AuctionAdapter());
 *
 * NegotiationConfig config = NegotiationConfig.builder()
 *     .type(NegotiationType.ENGLISH_AUCTION)
 *     .maxRounds(10)
 *     .initialOffer(100)
 *     .build();
 *
 * NegotiationOutcome outcome = registry.negotiate(bidders, config);
 * }</pre>
 *
 * @see Auction
 * @see NegotiationProtocol
 */
public final class AuctionAdapter implements NegotiationProtocol {

    private BidStrategy bidStrategy;

    /**
     * Creates an adapter with default bid strategy.
     */
    public AuctionAdapter() {
        this.bidStrategy = (agent, task, currentPrice, round, previousBids) -> currentPrice + 10.0 - round;
    }

    /**
     * Creates an adapter with custom bid strategy.
     *
     * @param bidStrategy the bidding strategy
     */
    public AuctionAdapter(BidStrategy bidStrategy) {
        this.bidStrategy = bidStrategy;
    }

    @Override
    public NegotiationOutcome negotiate(List<Agent> parties, NegotiationConfig config) {
        if (parties.isEmpty()) {
            return NegotiationOutcome.failure(
                    "No bidders provided",
                    List.of(), 0, 0, NegotiationState.FAILED);
        }

        // Map negotiation type to auction type
        Auction.Type auctionType = mapType(config.type());

        // Build and run the auction
        AuctionResult result = Auction.builder()
                .type(auctionType)
                .task("negotiation")
                .bidders(parties)
                .bidStrategy(bidStrategy)
                .maxRounds(config.maxRounds())
                .reservePrice(config.reservationValue())
                .startingPrice(config.initialOffer() >= 0 ? config.initialOffer() : 100.0)
                .build()
                .execute();

        // Convert to outcome
        return toOutcome(result);
    }

    @Override
    public Coordination.NegotiationType getType() {
        // Default return; actual type depends on config
        return Coordination.NegotiationType.ENGLISH_AUCTION;
    }

    /**
     * Sets the bid strategy.
     *
     * @param bidStrategy the bidding strategy
     */
    public void setBidStrategy(BidStrategy bidStrategy) {
        this.bidStrategy = bidStrategy;
    }

    static Auction.Type mapType(Coordination.NegotiationType type) {
        return switch (type) {
            case ENGLISH_AUCTION -> Auction.Type.ENGLISH;
            case DUTCH_AUCTION -> Auction.Type.DUTCH;
            case SEALED_BID -> Auction.Type.SEALED_BID;
            case VICKREY -> Auction.Type.VICKREY;
            default -> throw new IllegalArgumentException("Not an auction type: " + type);
        };
    }

    static NegotiationOutcome toOutcome(AuctionResult result) {
        List<NegotiationOffer> offers = result.allBids().stream()
                .map(b -> NegotiationOffer.of(
                        b.agent().id(),
                        "auctioneer",
                        b.value(),
                        b.round() + 1))  // 1-indexed
                .collect(Collectors.toCollection(ArrayList::new));

        if (result.success()) {
            NegotiationOffer winningOffer = NegotiationOffer.of(
                    result.winner().id(),
                    "auctioneer",
                    result.payPrice(),
                    result.rounds());

            return NegotiationOutcome.success(
                    winningOffer,
                    offers,
                    result.rounds(),
                    result.durationMs());
        } else {
            return NegotiationOutcome.failure(
                    result.reason(),
                    offers,
                    result.rounds(),
                    result.durationMs(),
                    NegotiationState.FAILED);
        }
    }
}
