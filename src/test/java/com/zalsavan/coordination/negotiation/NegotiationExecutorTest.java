/*
 * Runs negotiations between stub agents through a single executor that dispatches on the
 * negotiation type. Bilateral and monotonic concession run without any setup. Auction and Contract
 * Net types need an adapter registered first, which supplies the bids or proposals. A type with no
 * handler at all is refused outright.
 */
package com.zalsavan.coordination.negotiation;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination.NegotiationType;
import com.zalsavan.coordination.MultiRoundContractNet.ProposalRequester;
import com.zalsavan.coordination.Proposal;
import com.zalsavan.coordination.negotiation.adapter.AuctionAdapter;
import com.zalsavan.coordination.negotiation.adapter.ContractNetAdapter;
import com.zalsavan.coordination.negotiation.strategy.LinearConcession;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NegotiationExecutorTest {

    static final Agent A = agent("A");
    static final Agent B = agent("B");

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id));
    }

    /**
     * Every config allows four rounds and five seconds with linear concession; only the type,
     * reservation and opening offer change between tests.
     */
    static NegotiationConfig config(NegotiationType type, double reservation, double initial) {
        return new NegotiationConfig(type, 4, Duration.ofSeconds(5), reservation, initial, new LinearConcession());
    }

    @Test
    void bilateralConcedesLinearlyToTheReservation() {
        NegotiationOutcome outcome = new NegotiationExecutor().execute(List.of(A, B),
                config(NegotiationType.BILATERAL, 100, 200));

        assertTrue(outcome.agreed());
        assertEquals(100.0, outcome.acceptedOffer().value());
        assertEquals(4, outcome.roundsUsed());
        // With a 200 opening and a 100 reservation over four rounds, A moves 25 per round: 175,
        // 150, 125, then 100, where agreement is reached.
        assertEquals(List.of(175.0, 150.0, 125.0, 100.0), outcome.allOffers().stream()
                .filter(o -> o.fromAgentId().equals("A")).map(NegotiationOffer::value).toList());
        // A bilateral run with a single party cannot proceed and ends in FAILED.
        assertEquals(NegotiationState.FAILED, new NegotiationExecutor()
                .execute(List.of(A), config(NegotiationType.BILATERAL, 100, 200)).finalState());
    }

    @Test
    void monotonicConcessionConvergesForPositiveAndNegativeValues() {
        NegotiationOutcome outcome = new NegotiationExecutor().execute(List.of(A, B),
                config(NegotiationType.MONOTONIC_CONCESSION, 100, 200));
        assertTrue(outcome.agreed());
        assertEquals(100.0, outcome.acceptedOffer().value());
        assertEquals(4, outcome.roundsUsed());
        // Four rounds produce nine offers in total from the two parties.
        assertEquals(9, outcome.allOffers().size());

        // A reservation of -100 with an opening of 0 checks that concession also converges when
        // values fall below zero.
        NegotiationOutcome negative = new NegotiationExecutor().execute(List.of(A, B),
                config(NegotiationType.MONOTONIC_CONCESSION, -100, 0));
        // The failure reason becomes the assertion message if no agreement is reached.
        assertTrue(negative.agreed(), negative.failureReason());
        assertEquals(-100.0, negative.acceptedOffer().value());
        assertEquals(4, negative.roundsUsed());
    }

    @Test
    void auctionTypesRunThroughTheAuctionAdapter() {
        Map<String, Double> bids = Map.of("A", 80.0, "B", 120.0, "C", 100.0);
        NegotiationExecutor executor = new NegotiationExecutor();
        // The bid source ignores everything except the agent's id and returns a fixed bid for each
        // agent.
        executor.register(new AuctionAdapter((a, task, price, round, h) -> bids.get(a.id())));

        NegotiationOutcome outcome = executor.execute(List.of(A, B, agent("C")), config(NegotiationType.VICKREY, 0, 0));
        assertTrue(outcome.agreed());
        assertEquals("B", outcome.acceptedOffer().fromAgentId());
        // The bids are 80, 120 and 100. B bids highest and wins, but the accepted value is 100,
        // the second-highest bid, as Vickrey pricing gives. One offer per bidder makes three.
        assertEquals(100.0, outcome.acceptedOffer().value());
        assertEquals(3, outcome.allOffers().size());
    }

    @Test
    void contractNetNeedsARegisteredProposalRequester() {
        List<Agent> parties = List.of(agent("M"), A, B);
        NegotiationConfig config = config(NegotiationType.CONTRACT_NET, 0.5, 0);
        NegotiationExecutor executor = new NegotiationExecutor();

        // Without a Contract Net adapter registered, execute returns a failed outcome instead of
        // throwing.
        NegotiationOutcome unregistered = executor.execute(parties, config);
        assertFalse(unregistered.agreed());
        assertTrue(unregistered.failureReason().startsWith("Contract Net requires a ProposalRequester"));

        // A quotes 500 and B quotes 200. B's lower quote wins, and that 200 becomes the accepted
        // value.
        ProposalRequester quotes = (c, task, round, target, timeout) -> c.id().equals("A")
                ? new Proposal("pA", "A", task.getTaskId(), 500, 30000, 0.9, Map.of())
                : new Proposal("pB", "B", task.getTaskId(), 200, 10000, 0.8, Map.of());
        executor.register(new ContractNetAdapter(quotes));
        NegotiationOutcome outcome = executor.execute(parties, config);
        assertTrue(outcome.agreed());
        assertEquals("B", outcome.acceptedOffer().fromAgentId());
        assertEquals(200.0, outcome.acceptedOffer().value());

        // NONE has no handler and is rejected with IllegalArgumentException rather than a failed
        // outcome.
        assertThrows(IllegalArgumentException.class, () -> executor.execute(parties, config(NegotiationType.NONE, 0, 0)));
    }
}
