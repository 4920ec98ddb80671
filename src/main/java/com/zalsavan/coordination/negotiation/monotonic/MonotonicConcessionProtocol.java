package com.zalsavan.coordination.negotiation.monotonic;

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
 * Monotonic concession protocol where agents progressively concede to reach agreement.
 *
 * <p>This protocol ensures that:
 * <ul>
 *   <li>Each agent's offers are monotonically non-increasing</li>
 *   <li>Agents concede from their initial position toward their reservation value</li>
 *   <li>Negotiation continues until the agents' values converge or the rounds run out</li>
 * </ul>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * NegotiationRegistry registry = new NegotiationRegistry();
 * registry.register(new MonotonicConcessionProtocol());
 *
 * NegotiationConfig config = NegotiationConfig.builder()
 *     .type(NegotiationType.MONOTONIC_CONCESSION)
 *     .maxRounds(50)
 *     .reservationValue(100)
 *     .build();
 *
 * NegotiationOutcome outcome = registry.negotiate(parties, config);
 * }</pre>
 *
 * @see NegotiationProtocol
 * @see ConcessionStrategy
 */
public final class MonotonicConcessionProtocol implements NegotiationProtocol {

    private static final Logger log = LoggerFactory.getLogger(MonotonicConcessionProtocol.class);

    @Override
    public NegotiationOutcome negotiate(List<Agent> parties, NegotiationConfig config) {
        if (parties.size() < 2) {
            return NegotiationOutcome.failure(
                    "Monotonic concession requires at least 2 parties",
                    List.of(), 0, 0, NegotiationState.FAILED);
        }

        long startTime = System.currentTimeMillis();
        ConcessionStrategy strategy = config.concessionStrategy();
        List<NegotiationOffer> allOffers = new ArrayList<>();

        // Initialize values for each party
        double baseInitial = config.initialOffer() >= 0 ? config.initialOffer() : config.reservationValue() * 2.0;
        double[] currentValues = new double[parties.size()];
        for (int i = 0; i < parties.size(); i++) {
            // Different initial positions based on relative index
            double fraction = (double) i / Math.max(1, parties.size() - 1);
            currentValues[i] = baseInitial - fraction * (baseInitial - config.reservationValue());
        }

        for (int round = 1; round <= config.maxRounds(); round++) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > config.timeout().toMillis()) {
                return NegotiationOutcome.failure(
                        "Timeout exceeded",
                        allOffers, round - 1, elapsed, NegotiationState.TIMED_OUT);
            }

            // Each party makes a monotonic concession
            for (int i = 0; i < parties.size(); i++) {
                double nextValue = strategy.nextOffer(
                        round, config.maxRounds(), config.reservationValue(),
                        currentValues[i], allOffers);

                // Ensure monotonic concession (never increase)
                nextValue = Math.min(nextValue, currentValues[i]);

                // Create offer
                NegotiationOffer offer = NegotiationOffer.of(parties.get(i).id(), "all", nextValue, round);
                allOffers.add(offer);

                currentValues[i] = nextValue;
            }

            // Check for convergence (min and max values within threshold)
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            int minIdx = 0;
            int maxIdx = 0;
            for (int i = 0; i < currentValues.length; i++) {
                if (currentValues[i] < min) {
                    min = currentValues[i];
                    minIdx = i;
                }
                if (currentValues[i] > max) {
                    max = currentValues[i];
                    maxIdx = i;
                }
            }

            // Agreement once all values are equal or within the threshold
            if (max <= min || Math.abs(max - min) < 0.01) {
                double agreedValue = (min + max) / 2.0;
                NegotiationOffer agreement = NegotiationOffer.of(
                        parties.get(maxIdx).id(), parties.get(minIdx).id(), agreedValue, round);
                allOffers.add(agreement);

                long duration = System.currentTimeMillis() - startTime;
                log.info("Monotonic concession agreement at round {} with value {}", round, agreedValue);
                return NegotiationOutcome.success(agreement, allOffers, round, duration);
            }
        }

        // Max rounds reached without convergence
        long duration = System.currentTimeMillis() - startTime;
        return NegotiationOutcome.failure(
                "Max rounds reached without convergence",
                allOffers, config.maxRounds(), duration, NegotiationState.FAILED);
    }

    @Override
    public Coordination.NegotiationType getType() {
        return Coordination.NegotiationType.MONOTONIC_CONCESSION;
    }
}
