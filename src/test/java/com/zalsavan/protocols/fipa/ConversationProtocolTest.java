/*
 * Drives the FIPA conversation protocols through their message exchanges: request, query, propose
 * and contract net. Each protocol instance holds conversation state, so messages go through
 * processMessage in order, and getState and getResult are read after the last one. The contract
 * net tests cover both a separate call for proposals per contractor and one call answered by
 * several contractors. The last test checks that a message with no performative yields a
 * validation error rather than an exception.
 */
package com.zalsavan.protocols.fipa;

import com.zalsavan.protocols.fipa.ConversationProtocol.ProtocolState;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ConversationProtocolTest {

    /** Sends the initial message, then each response to it in turn; returns the protocol. */
    private static ConversationProtocol converse(ConversationProtocol protocol, FIPAPerformative... replies) {
        FIPAMessage initial = protocol.createInitialMessage("a", "b", "do X");
        protocol.processMessage(initial);
        for (FIPAPerformative reply : replies) {
            // Every reply answers the initial message, not the previous reply. AGREE carries "ok"
            // and any other performative carries "done", which becomes the result on success.
            protocol.processMessage(protocol.createResponse(initial, reply, reply == FIPAPerformative.AGREE ? "ok" : "done"));
        }
        return protocol;
    }

    @Test
    void requestAgreesBeforeInforming() {
        ConversationProtocol request = ConversationProtocol.request();
        FIPAMessage initial = request.createInitialMessage("a", "b", "do X");
        // Before any message is processed, AGREE is a valid first answer to a request but INFORM
        // is not.
        assertTrue(request.isValidResponse(initial, request.createResponse(initial, FIPAPerformative.AGREE, "ok")));
        assertFalse(request.isValidResponse(initial, request.createResponse(initial, FIPAPerformative.INFORM, "done")));

        // converse creates and processes its own initial message. The one above served only the
        // validity checks.
        converse(request, FIPAPerformative.AGREE, FIPAPerformative.INFORM);
        assertEquals(ProtocolState.COMPLETED_SUCCESS, request.getState());
        assertEquals(Optional.of("done"), request.getResult());
    }

    @Test
    void queryAndProposeConversationsComplete() {
        ConversationProtocol query = ConversationProtocol.query();
        FIPAMessage ask = query.createInitialMessage("a", "b", "is it raining?");
        query.processMessage(ask);
        query.processMessage(query.createResponse(ask, FIPAPerformative.DISCONFIRM, "no"));
        assertEquals(ProtocolState.COMPLETED_SUCCESS, query.getState());
        // A DISCONFIRM answer is rendered as "false: " followed by its content, here "false: no".
        assertEquals(Optional.of("false: no"), query.getResult());

        ConversationProtocol accepted = converse(ConversationProtocol.propose(), FIPAPerformative.ACCEPT_PROPOSAL);
        assertEquals(ProtocolState.COMPLETED_SUCCESS, accepted.getState());
        ConversationProtocol rejected = converse(ConversationProtocol.propose(), FIPAPerformative.REJECT_PROPOSAL);
        // Rejection still ends the conversation, but as COMPLETED_FAILURE.
        assertEquals(ProtocolState.COMPLETED_FAILURE, rejected.getState());
    }

    @Test
    void contractNetCallsForProposalsSelectsAcceptsAndCompletes() {
        // The factory's declared type is ConversationProtocol, so the cast is needed to reach the
        // contract-net methods.
        ContractNetProtocol net = (ContractNetProtocol) ConversationProtocol.contractNet();
        FIPAMessage cfp1 = net.createInitialMessage("mgr", "c1", "build it");
        FIPAMessage cfp2 = net.createInitialMessage("mgr", "c2", "build it");
        net.processMessage(cfp1);
        net.processMessage(cfp2);
        // createProposal takes the call it answers and swaps roles, so contractor c1 becomes the
        // sender.
        FIPAMessage proposal = net.createProposal(cfp1, "100");
        assertEquals("c1", proposal.sender());
        assertEquals(cfp1.replyWith(), proposal.inReplyTo());
        net.processMessage(proposal);
        net.processMessage(net.createProposal(cfp2, "120"));
        // Proposals are keyed by contractor id.
        assertEquals(Set.of("c1", "c2"), net.getProposals().keySet());

        // Selecting a contractor that proposed returns true. The acceptance is then built from
        // that contractor's proposal.
        assertTrue(net.selectProposal("c1"));
        FIPAMessage acceptance = net.createAcceptance(proposal);
        net.processMessage(acceptance);
        // The final INFORM answers the acceptance, and its content "done" becomes the result.
        net.processMessage(net.createResponse(acceptance, FIPAPerformative.INFORM, "done"));
        assertEquals(ProtocolState.COMPLETED_SUCCESS, net.getState());
        assertEquals("c1", net.getSelectedParticipant());
        assertEquals(Optional.of("done"), net.getResult());
    }

    @Test
    void contractorsAnswerAMultiRecipientCallAndTheManagerRepliesToAProposal() {
        ContractNetProtocol net = (ContractNetProtocol) ConversationProtocol.contractNet();
        // createCFP names no receiver, so each contractor is named when its proposal is created
        // instead.
        FIPAMessage cfp = net.createCFP("mgr", "build it");
        net.processMessage(cfp);
        FIPAMessage proposal = net.createProposal(cfp, "c1", "100");
        net.processMessage(proposal);
        net.processMessage(net.createProposal(cfp, "c2", "120"));
        assertEquals(Set.of("c1", "c2"), net.getProposals().keySet());

        // Both an acceptance and a rejection are valid answers to a proposal.
        assertTrue(net.isValidResponse(proposal, net.createAcceptance(proposal)));
        assertTrue(net.isValidResponse(proposal, net.createRejection(proposal, "too dear")));
    }

    @Test
    void aMessageWithoutPerformativeIsReportedNotCrashedOn() {
        // Built without a performative and with an empty map as its last argument.
        FIPAMessage bare = new FIPAMessage("id", null, "a", "b", "x", "c", null, null, null, null, null, null, null, null, Map.of());
        ConversationProtocol query = ConversationProtocol.query();
        // For query only containment is asserted. For propose and request, once a conversation is
        // under way, the missing performative is the only error.
        assertTrue(query.getValidationErrors(bare).contains("Performative is required"));
        ConversationProtocol propose = ConversationProtocol.propose();
        FIPAMessage initial = propose.createInitialMessage("a", "b", "lunch?");
        propose.processMessage(initial);
        assertEquals(List.of("Performative is required"), propose.getValidationErrors(bare));
        // isValidResponse returns false for such a message rather than throwing.
        assertFalse(propose.isValidResponse(initial, bare));
        ConversationProtocol request = ConversationProtocol.request();
        FIPAMessage asked = request.createInitialMessage("a", "b", "do it");
        request.processMessage(asked);
        assertEquals(List.of("Performative is required"), request.getValidationErrors(bare));
        assertFalse(request.isValidResponse(asked, bare));
    }
}
