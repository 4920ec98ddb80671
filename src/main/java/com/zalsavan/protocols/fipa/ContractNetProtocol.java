/*
 * Runs one contract-net negotiation as a mutable state machine and builds its messages. The create
 * methods only build FIPAMessage objects; state changes only when a message is passed to
 * processMessage, which appends it to the history, stores proposals by sender, records the chosen
 * contractor and keeps the final content as the result. A typical order is CFP, one or more
 * PROPOSE, an optional selectProposal, ACCEPT_PROPOSAL, then INFORM or FAILURE. isComplete,
 * isSuccessful and getResult read the outcome.
 */
package com.zalsavan.protocols.fipa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Contract Net Protocol (CNP) implementation.
 *
 * <p>A manager sends a call for proposals (CFP),
 * potential contractors respond with proposals or refusals,
 * the manager accepts a proposal and the contractor reports the result.</p>
 *
 * <pre>
 * Manager                    Contractor
 *    |                           |
 *    |------- CFP -------------->|
 *    |                           |
 *    |<------ PROPOSE -----------|  (or REFUSE)
 *    |                           |
 *    |------ ACCEPT-PROPOSAL --->|  (or REJECT-PROPOSAL)
 *    |                           |
 *    |<----- INFORM (result) ----|  (or FAILURE)
 *    |                           |
 * </pre>
 */
public class ContractNetProtocol implements ConversationProtocol {

    private static final String NAME = "fipa-contract-net";
    private static final String DESCRIPTION = "Task delegation via bidding";

    /**
     * Created once per instance and stamped on every CFP, acceptance and rejection built here;
     * reset does not change it.
     */
    private final String conversationId = UUID.randomUUID().toString();
    private ProtocolState state = ProtocolState.INITIAL;
    private final List<FIPAMessage> history = new ArrayList<>();
    private String result;

    /**
     * Keyed by the PROPOSE sender, so a second proposal from the same contractor replaces the
     * first.
     */
    private final Map<String, FIPAMessage> proposals = new HashMap<>();
    private String selectedParticipant;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public Set<FIPAPerformative> getInitiatingPerformatives() {
        return Set.of(FIPAPerformative.CFP);
    }

    @Override
    public Set<FIPAPerformative> getValidResponses(FIPAPerformative initiator) {
        // Maps each step to its allowed replies; any other initiator, including REFUSE or INFORM,
        // gets an empty set, so isValidResponse rejects every reply to it.
        if (initiator == FIPAPerformative.CFP) {
            return Set.of(
                FIPAPerformative.PROPOSE,
                FIPAPerformative.REFUSE,
                FIPAPerformative.NOT_UNDERSTOOD
            );
        }
        if (initiator == FIPAPerformative.PROPOSE) {
            return Set.of(FIPAPerformative.ACCEPT_PROPOSAL, FIPAPerformative.REJECT_PROPOSAL);
        }
        if (initiator == FIPAPerformative.ACCEPT_PROPOSAL) {
            return Set.of(FIPAPerformative.INFORM, FIPAPerformative.FAILURE);
        }
        return Set.of();
    }

    @Override
    public ProtocolState getState() {
        return state;
    }

    @Override
    public List<FIPAMessage> getMessageHistory() {
        return List.copyOf(history);
    }

    @Override
    public FIPAMessage createInitialMessage(String sender, String receiver, String content) {
        return FIPAMessage.builder()
            .performative(FIPAPerformative.CFP)
            .sender(sender)
            .receiver(receiver)
            .content(content)
            .conversationId(conversationId)
            .protocol(NAME)
            .build();
    }

    /**
     * Creates a call for proposals for multiple recipients;
     * each contractor answers with {@link #createProposal(FIPAMessage, String, String)}.
     */
    public FIPAMessage createCFP(String sender, String taskDescription) {
        // No receiver is set, so a reply built with createResponse would get a null sender;
        // contractors should answer through the three-argument createProposal.
        return FIPAMessage.builder()
            .performative(FIPAPerformative.CFP)
            .sender(sender)
            .content(taskDescription)
            .conversationId(conversationId)
            .protocol(NAME)
            .build();
    }

    @Override
    public FIPAMessage createResponse(FIPAMessage original, FIPAPerformative performative, String content) {
        // The replier is taken to be the original receiver; conversation, protocol, language and
        // ontology come from createReply.
        return original.createReply()
            .performative(performative)
            .sender(original.receiver())
            .content(content)
            .build();
    }

    /**
     * Creates a proposal in response to a CFP addressed to one contractor.
     */
    public FIPAMessage createProposal(FIPAMessage cfp, String proposal) {
        return createResponse(cfp, FIPAPerformative.PROPOSE, proposal);
    }

    /**
     * Creates a contractor's proposal in response to a CFP sent to multiple recipients.
     */
    public FIPAMessage createProposal(FIPAMessage cfp, String contractor, String proposal) {
        // Sets the sender explicitly, so proposals to a receiverless CFP stay distinguishable in
        // the proposals map once processed.
        return cfp.createReply()
            .performative(FIPAPerformative.PROPOSE)
            .sender(contractor)
            .content(proposal)
            .build();
    }

    /**
     * Creates an acceptance of a proposal.
     */
    public FIPAMessage createAcceptance(FIPAMessage proposal) {
        // Built from scratch rather than through createReply, so it carries this instance's
        // conversationId and links to the proposal only through its replyWith.
        return FIPAMessage.builder()
            .performative(FIPAPerformative.ACCEPT_PROPOSAL)
            .sender(proposal.receiver())
            .receiver(proposal.sender())
            .content("Proposal accepted")
            .conversationId(conversationId)
            .inReplyTo(proposal.replyWith())
            .protocol(NAME)
            .build();
    }

    /**
     * Creates a rejection of a proposal.
     */
    public FIPAMessage createRejection(FIPAMessage proposal, String reason) {
        return FIPAMessage.builder()
            .performative(FIPAPerformative.REJECT_PROPOSAL)
            .sender(proposal.receiver())
            .receiver(proposal.sender())
            .content(reason)
            .conversationId(conversationId)
            .inReplyTo(proposal.replyWith())
            .protocol(NAME)
            .build();
    }

    /**
     * Returns all received proposals.
     */
    public Map<String, FIPAMessage> getProposals() {
        return Map.copyOf(proposals);
    }

    /**
     * Returns the selected participant.
     */
    public String getSelectedParticipant() {
        return selectedParticipant;
    }

    /**
     * Selects a participant to accept.
     */
    public boolean selectProposal(String participantId) {
        // Only contractors whose PROPOSE has already gone through processMessage can be selected;
        // otherwise the current selection is kept and false is returned.
        if (proposals.containsKey(participantId)) {
            this.selectedParticipant = participantId;
            return true;
        }
        return false;
    }

    @Override
    public boolean isValidMessage(FIPAMessage message) {
        return getValidationErrors(message).isEmpty();
    }

    @Override
    public boolean isValidResponse(FIPAMessage request, FIPAMessage response) {
        // Replies from another conversation are refused before the performative is checked.
        if (!response.conversationId().equals(request.conversationId())) {
            return false;
        }
        return response.performative() != null
            && getValidResponses(request.performative()).contains(response.performative());
    }

    @Override
    public List<String> getValidationErrors(FIPAMessage message) {
        List<String> errors = new ArrayList<>();

        if (message.performative() == null) {
            errors.add("Performative is required");
        }

        // Order matters only at the start: in INITIAL anything but CFP is an error, and a null
        // performative there yields two errors. After the first processed message any non-null
        // performative passes.
        if (state == ProtocolState.INITIAL) {
            if (message.performative() != FIPAPerformative.CFP) {
                errors.add("Expected CFP to start protocol");
            }
        }

        return errors;
    }

    @Override
    public void processMessage(FIPAMessage message) {
        // Recorded before the switch, so REFUSE, REJECT_PROPOSAL and other unlisted performatives
        // still appear in history while leaving the state as is.
        history.add(message);

        switch (message.performative()) {
            case CFP -> state = ProtocolState.AWAITING_RESPONSE;
            case PROPOSE -> {
                proposals.put(message.sender(), message);
                state = ProtocolState.NEGOTIATING;
            }
            case ACCEPT_PROPOSAL -> {
                // Overrides any earlier selectProposal choice with the accepted message's
                // receiver.
                selectedParticipant = message.receiver();
                state = ProtocolState.AWAITING_RESPONSE;
            }
            case INFORM -> {
                state = ProtocolState.COMPLETED_SUCCESS;
                // The result is set on both INFORM and FAILURE, so getResult alone does not show
                // success; check isSuccessful.
                result = message.content();
            }
            case FAILURE -> {
                state = ProtocolState.COMPLETED_FAILURE;
                result = message.content();
            }
            default -> { /* Other performatives leave the state unchanged */ }
        }
    }

    @Override
    public boolean isComplete() {
        // ERROR also counts as complete even though only INFORM and FAILURE lead to a terminal
        // state here.
        return state == ProtocolState.COMPLETED_SUCCESS ||
               state == ProtocolState.COMPLETED_FAILURE ||
               state == ProtocolState.ERROR;
    }

    @Override
    public boolean isSuccessful() {
        return state == ProtocolState.COMPLETED_SUCCESS;
    }

    @Override
    public Optional<String> getResult() {
        return Optional.ofNullable(result);
    }

    @Override
    public void reset() {
        // Clears the per-negotiation state but keeps conversationId, so messages built after a
        // reset share the earlier conversation id.
        this.state = ProtocolState.INITIAL;
        this.history.clear();
        this.proposals.clear();
        this.result = null;
        this.selectedParticipant = null;
    }
}
