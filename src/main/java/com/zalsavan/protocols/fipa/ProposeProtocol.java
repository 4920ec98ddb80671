/*
 * Tracks one proposal negotiation within a single conversation. createInitialMessage builds the
 * PROPOSE, and createAccept or createReject build the participant's reply. processMessage records
 * each message and moves the state. The state, history and result fields are shared by the
 * validators and the completion queries, so getValidationErrors judges a message against what has
 * already been processed. processMessage applies a message without checking it, so out-of-turn
 * messages are caught only where isValidMessage is called first. reset returns to INITIAL but
 * keeps the same conversationId.
 */
package com.zalsavan.protocols.fipa;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * FIPA-Propose Protocol - Proposal negotiation.
 *
 * <pre>
 * Initiator                    Participant
 *     |---propose()------------->|
 *     |<--accept-proposal()------|  (accept)
 *     |<--reject-proposal()------|  (reject)
 * </pre>
 *
 * Used for proposal/agreement negotiation.
 */
public class ProposeProtocol implements ConversationProtocol {

    private static final String NAME = "fipa-propose";
    private static final String DESCRIPTION = "Proposal negotiation protocol";

    /**
     * Generated once per instance and stamped on the initial message; reset does not replace it,
     * so a reused instance keeps the same id.
     */
    private final String conversationId;
    private ProtocolState state;
    private final List<FIPAMessage> history;
    private String result;

    /**
     * Create a new PROPOSE protocol instance.
     */
    public ProposeProtocol() {
        this.conversationId = UUID.randomUUID().toString();
        this.state = ProtocolState.INITIAL;
        this.history = new ArrayList<>();
    }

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
        return Set.of(FIPAPerformative.PROPOSE);
    }

    @Override
    public Set<FIPAPerformative> getValidResponses(FIPAPerformative initiator) {
        // Only PROPOSE has replies; any other initiator, null included, yields an empty set.
        if (initiator == FIPAPerformative.PROPOSE) {
            return Set.of(
                FIPAPerformative.ACCEPT_PROPOSAL,
                FIPAPerformative.REJECT_PROPOSAL,
                FIPAPerformative.NOT_UNDERSTOOD
            );
        }
        return Set.of();
    }

    @Override
    public ProtocolState getState() {
        return state;
    }

    @Override
    public List<FIPAMessage> getMessageHistory() {
        // Returns an unmodifiable snapshot, so later processMessage calls do not show up in a list
        // already handed out.
        return List.copyOf(history);
    }

    @Override
    public FIPAMessage createInitialMessage(String sender, String receiver, String content) {
        return FIPAMessage.builder()
            .performative(FIPAPerformative.PROPOSE)
            .sender(sender)
            .receiver(receiver)
            .content(content)
            .conversationId(conversationId)
            .protocol(NAME)
            .build();
    }

    @Override
    public FIPAMessage createResponse(FIPAMessage original, FIPAPerformative performative, String content) {
        // Starts from original's reply builder and takes original's receiver as sender, so the
        // participant appears as author; the performative is not checked against getValidResponses
        // here.
        return original.createReply()
            .performative(performative)
            .sender(original.receiver())
            .content(content)
            .build();
    }

    /**
     * Accept the proposal.
     *
     * @param proposal The proposal message
     * @param reason Acceptance justification
     * @return The acception message
     */
    public FIPAMessage createAccept(FIPAMessage proposal, String reason) {
        return createResponse(proposal, FIPAPerformative.ACCEPT_PROPOSAL, reason);
    }

    /**
     * Reject the proposal.
     *
     * @param proposal The proposal message
     * @param reason Rejection reason
     * @return The rejection message
     */
    public FIPAMessage createReject(FIPAMessage proposal, String reason) {
        return createResponse(proposal, FIPAPerformative.REJECT_PROPOSAL, reason);
    }

    @Override
    public boolean isValidMessage(FIPAMessage message) {
        return getValidationErrors(message).isEmpty();
    }

    @Override
    public boolean isValidResponse(FIPAMessage request, FIPAMessage response) {
        // Only a PROPOSE can be answered, and the check ignores the current state.
        if (request.performative() != FIPAPerformative.PROPOSE) {
            return false;
        }
        // equals is called on the response's id, so a response with a null conversationId throws
        // NullPointerException instead of returning false.
        if (!response.conversationId().equals(request.conversationId())) {
            return false;
        }
        return response.performative() != null
            && getValidResponses(request.performative()).contains(response.performative());
    }

    @Override
    public List<String> getValidationErrors(FIPAMessage message) {
        List<String> errors = new ArrayList<>();

        // A null performative also fails the INITIAL check below, so in that state it produces two
        // errors.
        if (message.performative() == null) {
            errors.add("Performative is required");
        }

        // Only INITIAL and AWAITING_RESPONSE have turn checks; once completed or in ERROR, any
        // non-null performative passes with no errors.
        if (state == ProtocolState.INITIAL) {
            if (message.performative() != FIPAPerformative.PROPOSE) {
                errors.add("Expected PROPOSE to start protocol");
            }
        } else if (state == ProtocolState.AWAITING_RESPONSE && message.performative() != null) {
            Set<FIPAPerformative> valid = Set.of(
                FIPAPerformative.ACCEPT_PROPOSAL,
                FIPAPerformative.REJECT_PROPOSAL,
                FIPAPerformative.NOT_UNDERSTOOD
            );
            if (!valid.contains(message.performative())) {
                errors.add("Expected ACCEPT-PROPOSAL, REJECT-PROPOSAL, or NOT-UNDERSTOOD");
            }
        }

        return errors;
    }

    @Override
    public void processMessage(FIPAMessage message) {
        // History is appended before the switch, so even a message that drives the state to ERROR
        // is recorded; a null performative makes the switch throw NullPointerException after the
        // add.
        history.add(message);

        switch (message.performative()) {
            case PROPOSE:
                state = ProtocolState.AWAITING_RESPONSE;
                break;
            case ACCEPT_PROPOSAL:
                state = ProtocolState.COMPLETED_SUCCESS;
                // Acceptance and rejection both keep the reply's content as the result;
                // NOT_UNDERSTOOD is handled as a failed negotiation.
                result = message.content();
                break;
            case REJECT_PROPOSAL:
            case NOT_UNDERSTOOD:
                state = ProtocolState.COMPLETED_FAILURE;
                result = message.content();
                break;
            // Any other performative, for example INFORM, puts the protocol in ERROR, which
            // isComplete counts as finished and isSuccessful as not successful.
            default:
                state = ProtocolState.ERROR;
        }
    }

    @Override
    public boolean isComplete() {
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
        // Empty until an accept, reject or not-understood has been processed, or when that message
        // had null content.
        return Optional.ofNullable(result);
    }

    @Override
    public void reset() {
        state = ProtocolState.INITIAL;
        history.clear();
        result = null;
    }
}
