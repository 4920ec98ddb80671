package com.zalsavan.coordination.negotiation.bilateral;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.negotiation.NegotiationConfig;
import com.zalsavan.coordination.negotiation.NegotiationOffer;
import com.zalsavan.coordination.negotiation.NegotiationOutcome;
import com.zalsavan.coordination.negotiation.NegotiationProtocol;
import com.zalsavan.coordination.negotiation.NegotiationState;
import com.zalsavan.coordination.negotiation.strategy.ConcessionStrategy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bilateral negotiation protocol between two parties.
 *
 * <p>Implements iterative offer-counteroffer exchange using a configurable
 * {@link ConcessionStrategy}. Negotiation continues until:
 * <ul>
 *   <li>Parties reach agreement</li>
 *   <li>Maximum rounds exceeded</li>
 *   <li>Timeout exceeded</li>
 * </ul>
 *
 * <h3>Algorithm:</h3>
 * <ol>
 *   <li>Agent A offers a value using the strategy</li>
 *   <li>If A's offer &le; B's current value, agreement reached</li>
 *   <li>Agent B counter-offers using the strategy</li>
 *   <li>If B's counter-offer &ge; A's previous value, agreement reached</li>
 *   <li>Repeat until deal or termination</li>
 * </ol>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * NegotiationRegistry registry = new NegotiationRegistry();
 * registry.register(new BilateralNegotiation());
 *
 * NegotiationConfig config = NegotiationConfig.builder()
 *     .type(NegotiationType.BILATERAL)
 *     .maxRounds(10)
 *     .reservationValue(50.0)
 *     .build();
 *
 * NegotiationOutcome outcome = registry.negotiate(Arrays.asList(agentA, agentB), config);
 * }</pre>
 *
 * @see NegotiationProtocol
 * @see ConcessionStrategy
 */
public final class BilateralNegotiation implements NegotiationProtocol {

    private static final Logger log = LoggerFactory.getLogger(BilateralNegotiation.class);

    @Override
    public NegotiationOutcome negotiate(List<Agent> parties, NegotiationConfig config) {
        if (parties.size() < 2) {
            return NegotiationOutcome.failure(
                    "Bilateral negotiation requires at least 2 parties",
                    List.of(), 0, 0, NegotiationState.FAILED);
        }

        long startTime = System.currentTimeMillis();
        Agent proposer = parties.get(0);
        Agent responder = parties.get(1);

        ConcessionStrategy strategy = config.concessionStrategy();
        List<NegotiationOffer> allOffers = new ArrayList<>();
        double proposerValue = config.initialOffer() >= 0 ? config.initialOffer() : config.reservationValue() * 2.0;
        double responderValue = config.reservationValue();

        for (int round = 1; round <= config.maxRounds(); round++) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > config.timeout().toMillis()) {
                return NegotiationOutcome.failure(
                        "Timeout exceeded",
                        allOffers, round - 1, elapsed, NegotiationState.TIMED_OUT);
            }

            // Proposer makes offer
            double offerValue = strategy.nextOffer(
                    round, config.maxRounds(), config.reservationValue(),
                    proposerValue, allOffers);

            NegotiationOffer offer = NegotiationOffer.of(proposer.id(), responder.id(), offerValue, round);
            allOffers.add(offer);

            log.debug("Round {}: {} offers {}", round, proposer.id(), offerValue);

            // Responder accepts if offer <= its current value
            if (offerValue <= responderValue || round == config.maxRounds()) {
                if (offerValue <= responderValue) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.info("Agreement reached at round {} with value {}", round, offerValue);
                    return NegotiationOutcome.success(offer, allOffers, round, duration);
                }
            }

            // Responder counter-offers
            double counterValue = strategy.nextOffer(
                    round, config.maxRounds(), config.reservationValue(),
                    responderValue, allOffers);

            NegotiationOffer counterOffer = NegotiationOffer.of(responder.id(), proposer.id(), counterValue, round);
            allOffers.add(counterOffer);

            log.debug("Round {}: {} counter-offers {}", round, responder.id(), counterValue);

            // Proposer accepts if counter-offer >= their last offer
            if (counterValue >= proposerValue) {
                long duration = System.currentTimeMillis() - startTime;
                log.info("Agreement on counter-offer at round {} with value {}", round, counterValue);
                return NegotiationOutcome.success(
                        counterOffer, allOffers, round, duration);
            }

            // Update values for next round based on concession strategy
            proposerValue = offerValue;
            responderValue = counterValue;
        }

        // Max rounds reached without agreement
        long duration = System.currentTimeMillis() - startTime;
        return NegotiationOutcome.failure(
                "Max rounds reached without agreement",
                allOffers, config.maxRounds(), duration, NegotiationState.FAILED);
    }

    @Override
    public Coordination.NegotiationType getType() {
        return Coordination.NegotiationType.BILATERAL;
    }
}
