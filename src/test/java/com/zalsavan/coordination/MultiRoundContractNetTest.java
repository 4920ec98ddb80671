/*
 * Tests MultiRoundContractNet with stub ProposalRequester lambdas in place of real contractor
 * replies. One test checks a first-round award and the contract's status changes. One records the
 * target passed to contractor B across three rounds. One feeds invalid, throwing and slow
 * proposals and checks the failure result and the builder's check.
 */
package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.MultiRoundContractNet.NegotiationResult;
import com.zalsavan.coordination.MultiRoundContractNet.NegotiationTask;
import com.zalsavan.coordination.MultiRoundContractNet.ProposalRequester;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class MultiRoundContractNetTest {

    /**
     * Passes the id as both of the first two constructor arguments, so the requesters can tell
     * contractors apart by c.id().
     */
    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id));
    }

    /** A quotes 500 / 30 s / 0.9, B quotes 200 / 10 s / 0.8. */
    static final ProposalRequester QUOTES = (c, task, round, target, timeout) -> c.id().equals("A")
            ? new Proposal("pA" + round, "A", task.getTaskId(), 500, 30000, 0.9, Map.of())
            : new Proposal("pB" + round, "B", task.getTaskId(), 200, 10000, 0.8, Map.of());

    /**
     * Every net has manager M and builds its contractors from the given ids in order; the last
     * test passes a null requester and expects build() to throw IllegalStateException.
     */
    static MultiRoundContractNet.Builder net(ProposalRequester r, String... contractors) {
        return MultiRoundContractNet.builder().manager(agent("M"))
                .contractors(java.util.Arrays.stream(contractors).map(MultiRoundContractNetTest::agent).toList())
                .proposalRequester(r);
    }

    @Test
    void awardsTheBestProposalInTheFirstRound() {
        NegotiationResult result = net(QUOTES, "A", "B").build().negotiate(new NegotiationTask("t1", "build"));

        assertTrue(result.isSuccess());
        assertEquals(1, result.getRoundsUsed());
        assertEquals(2, result.getAllProposals().size());
        Contract contract = result.getContract();
        assertEquals("B", contract.getContractorId());
        assertEquals("M", contract.getManagerId());
        assertEquals(Contract.ContractStatus.AWARDED, contract.getStatus());
        contract.markInProgress();
        assertEquals(Contract.ContractStatus.IN_PROGRESS, contract.getStatus());
        // A failed TaskResult moves the contract to FAILED, yet isCompleted still returns true, so
        // completed means finished either way.
        contract.complete(TaskResult.failure("t1", "B", "broke").build());
        assertEquals(Contract.ContractStatus.FAILED, contract.getStatus());
        assertTrue(contract.isCompleted());
    }

    @Test
    void asksForBetterOffersEachRoundThenTakesTheBest() {
        List<Double> targets = new CopyOnWriteArrayList<>();
        ProposalRequester recording = (c, task, round, target, timeout) -> {
            if (c.id().equals("B")) {
                targets.add(target);
            }
            return QUOTES.request(c, task, round, target, timeout);
        };

        // The quotes never improve, so all three rounds run: 3 rounds times 2 contractors gives
        // the 6 proposals asserted below.
        NegotiationResult result = net(recording, "A", "B").acceptanceThreshold(0.1).maxRounds(3).build()
                .negotiate(new NegotiationTask("t1", "build"));

        assertTrue(result.isSuccess());
        assertEquals(3, result.getRoundsUsed());
        assertEquals(6, result.getAllProposals().size());
        assertEquals("B", result.getContract().getContractorId());
        // B scores 0.19; each later round asks for 10% better
        assertEquals(Double.MAX_VALUE, targets.get(0));
        // The first-round target is Double.MAX_VALUE, before any score exists; the second is 0.19
        // × 0.9 = 0.171, checked with a 1e-9 tolerance because the product is not exact in
        // floating point.
        assertEquals(0.171, targets.get(1), 1e-9);
    }

    @Test
    void failsWhenNoProposalIsValid() {
        // Each contractor fails differently: A names another contractor, B names another task, C
        // quotes a negative amount, D throws, and E sleeps 2 s, far past the 50 ms proposal
        // timeout.
        ProposalRequester bad = (c, task, round, target, timeout) -> switch (c.id()) {
            case "A" -> new Proposal("p", "someone-else", task.getTaskId(), 1, 1, 0.9, Map.of());
            case "B" -> new Proposal("p", "B", "other-task", 1, 1, 0.9, Map.of());
            case "C" -> new Proposal("p", "C", task.getTaskId(), -5, 1, 0.9, Map.of());
            case "D" -> throw new IllegalStateException("offline");
            default -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                }
                yield new Proposal("p", "E", task.getTaskId(), 1, 1, 0.9, Map.of());
            }
        };

        NegotiationResult result = net(bad, "A", "B", "C", "D", "E").maxRounds(2)
                .proposalTimeout(Duration.ofMillis(50)).build().negotiate(new NegotiationTask("t1", "build"));

        assertFalse(result.isSuccess());
        assertEquals("No valid proposals received", result.getFailureReason());
        assertEquals(2, result.getRoundsUsed());
        // Invalid proposals are dropped, not kept, so the list is empty even after two rounds.
        assertTrue(result.getAllProposals().isEmpty());

        // A net with no contractors returns a failed result instead of throwing.
        assertEquals("No contractors available",
                net(QUOTES).build().negotiate(new NegotiationTask("t1", "x")).getFailureReason());
        assertThrows(IllegalStateException.class, () -> net(null, "A").build());
    }
}
