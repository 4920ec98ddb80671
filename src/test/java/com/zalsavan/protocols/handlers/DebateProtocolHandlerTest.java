/*
 * Tests DebateProtocolHandler sessions among three recording participants, which are registered in
 * the shared DiscoveryService before each test. The round helper submits one stance per
 * participant in id order with confidences 8, 7 and 6. Tests use it to show that a round closes
 * only once all three have answered, that the configured consensus strategy picks the winner, and
 * that a debate running out of rounds ends in deadlock. Messages the handler sends are read back
 * from p2's log.
 */
package com.zalsavan.protocols.handlers;

import com.zalsavan.protocols.TestAgents.Recorder;
import com.zalsavan.protocols.annotations.Debate.ConsensusStrategy;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.handlers.DebateProtocolHandler.DebateSession;
import com.zalsavan.protocols.handlers.DebateProtocolHandler.DebateStatus;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.transport.InternalTransport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DebateProtocolHandlerTest {

    private final List<String> ids = List.of("p1", "p2", "p3");
    private Recorder p2;

    @BeforeEach
    void registerParticipants() {
        DiscoveryService discovery = DiscoveryService.getInstance();
        discovery.clear();
        // The assignment inside the ternary registers p2 and also keeps it in the field, since
        // later asserts read p2's log.
        ids.forEach(id -> discovery.register(id.equals("p2") ? p2 = new Recorder(id) : new Recorder(id)));
    }

    private DebateSession start(DebateProtocolHandler handler) {
        handler.start();
        // The handler is started before the debate opens; "a" starts it and the three ids take
        // part.
        return handler.startDebate("lunch", AgentEndpoint.of("a"), ids);
    }

    private void round(DebateProtocolHandler handler, DebateSession session, String... stances) {
        for (int i = 0; i < stances.length; i++) {
            // The i-th stance goes to the i-th id with confidence 8 - i, so p1, p2 and p3 get 8, 7
            // and 6.
            handler.submitPosition(session.getId(), AgentEndpoint.of(ids.get(i)), stances[i], 8 - i, "because");
        }
    }

    @Test
    void eachRoundWaitsForItsOwnPositionsUntilConsensus() {
        DebateProtocolHandler handler = new DebateProtocolHandler(new InternalTransport(), 3, 0.7, ConsensusStrategy.UNANIMOUS, 1000);
        DebateSession session = start(handler);
        assertEquals("DEBATE_START", p2.contents().get(0).get("messageType"));

        // Two X against one Y is not unanimous, so the completed round moves the debate to round
        // 2.
        round(handler, session, "X", "X", "Y");
        assertEquals(2, session.getCurrentRound());
        // One position in round 2 leaves two missing, so the round stays open; round 1 positions
        // do not count toward it.
        round(handler, session, "X");
        assertEquals(2, session.getCurrentRound());
        assertEquals(DebateStatus.IN_PROGRESS, session.getStatus());
        // All three agree on X, so the debate reaches consensus with X as the decision.
        round(handler, session, "X", "X", "X");
        assertEquals(DebateStatus.CONSENSUS, session.getStatus());
        assertEquals("X", session.getFinalDecision());
    }

    @Test
    void theNextRoundsMessageCarriesTheEndedRoundsPositions() {
        DebateProtocolHandler handler = new DebateProtocolHandler(new InternalTransport(), 3, 0.7, ConsensusStrategy.UNANIMOUS, 1000);
        DebateSession session = start(handler);
        round(handler, session, "X", "X", "Y");
        Map<String, Object> roundMsg = p2.contents().get(p2.contents().size() - 1);
        assertEquals("DEBATE_ROUND", roundMsg.get("messageType"));
        // Each position is rendered as the stance followed by its confidence in parentheses, keyed
        // by participant.
        assertEquals(Map.of("p1", "X (confidence: 8)", "p2", "X (confidence: 7)", "p3", "Y (confidence: 6)"),
                roundMsg.get("currentPositions"));
    }

    @Test
    void debateWithoutAgreementDeadlocksOnTheBestSupportedStance() {
        // Only two rounds are allowed here, so the second split round ends the debate.
        DebateProtocolHandler handler = new DebateProtocolHandler(new InternalTransport(), 2, 0.7, ConsensusStrategy.UNANIMOUS, 1000);
        DebateSession session = start(handler);
        round(handler, session, "X", "X", "Y");
        round(handler, session, "X", "X", "Y");
        assertEquals(DebateStatus.DEADLOCK, session.getStatus());
        // Without agreement the decision falls to X, held by two of the three participants.
        assertEquals("X", session.getFinalDecision());
        // A closed session rejects further positions with HandlerException.
        assertThrows(ProtocolHandler.HandlerException.class, () -> round(handler, session, "X"));
    }

    @Test
    void majorityCountsParticipantsWhileWeightedCountsConfidence() {
        // X is held by 2 of 3 participants but has only 1 + 1 = 2 confidence points, while Y has 9
        // of the 11. Counting participants therefore favours X, and weighing confidence favours Y.
        Map.of(ConsensusStrategy.MAJORITY, "X", ConsensusStrategy.WEIGHTED_CONFIDENCE, "Y").forEach((strategy, winner) -> {
            DebateProtocolHandler handler = new DebateProtocolHandler(new InternalTransport(), 1, 0.6, strategy, 1000);
            DebateSession session = start(handler);
            handler.submitPosition(session.getId(), AgentEndpoint.of("p1"), "X", 1, "r");
            handler.submitPosition(session.getId(), AgentEndpoint.of("p2"), "X", 1, "r");
            handler.submitPosition(session.getId(), AgentEndpoint.of("p3"), "Y", 9, "r");
            assertEquals(DebateStatus.CONSENSUS, session.getStatus());
            assertEquals(winner, session.getFinalDecision());
        });
    }

    @Test
    void aCounterArgumentReachesItsTargetOnce() {
        DebateProtocolHandler handler = new DebateProtocolHandler(new InternalTransport(), 3, 0.7, ConsensusStrategy.UNANIMOUS, 1000);
        DebateSession session = start(handler);
        handler.submitCounterArgument(session.getId(), AgentEndpoint.of("p1"), "p2", "too far", "pizza");
        // Only DEBATE_COUNTER messages are counted, so the earlier DEBATE_START in p2's log does
        // not interfere. Exactly one must arrive.
        assertEquals(1, p2.contents().stream().filter(m -> "DEBATE_COUNTER".equals(m.get("messageType"))).count());
    }
}
