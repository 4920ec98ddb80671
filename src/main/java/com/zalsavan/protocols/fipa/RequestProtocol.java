/*
 * Tracks one request through its two-step reply: a REQUEST, then AGREE, REFUSE or NOT_UNDERSTOOD,
 * and after an AGREE a final INFORM or FAILURE. processMessage records each message and updates
 * state, result and the agreed flag. getValidResponses and getValidationErrors read that flag, so
 * the answers accepted for the same REQUEST change once an AGREE has been processed.
 * processMessage itself checks nothing, so turn order holds only where isValidMessage or
 * isValidResponse is consulted. reset clears the flag along with state, history and result,
 * keeping the conversationId.
 */
package com.zalsavan.protocols.fipa;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * FIPA-Request Protocol - Simple request/response pattern.
 *
 * <pre>
 * Initiator                    Participant
 *     |---request()-------------->|
 *     |<--agree()-----------------|  (or refuse())
 *     |<--inform()----------------|  (or failure())
 * </pre>
 *
 * Used for requesting actions to be performed.
 */
public class RequestProtocol implements ConversationProtocol {

    private static final String NAME = "fipa-request";
    private static final String DESCRIPTION = "Standard request/response protocol";

    private final String conversationId;
    private ProtocolState state;
    private final List<FIPAMessage> history;
    private String result;
    /**
     * Marks the middle step: AGREE sets it without changing state, so the protocol stays
     * AWAITING_RESPONSE while waiting for the outcome.
     */
    private boolean agreed = false;

    /**
     * Create a new REQUEST protocol instance.
     */
    public RequestProtocol() {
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
        return Set.of(FIPAPerformative.REQUEST);
    }

    @Override
    public Set<FIPAPerformative> getValidResponses(FIPAPerformative initiator) {
        if (initiator == FIPAPerformative.REQUEST) {
            // The result depends on instance state as well as the argument: before AGREE a REQUEST
            // allows the first-reply set, after it only the outcome set.
            if (!agreed) {
                // First response: agree/refuse/not-understood
                return Set.of(
                    FIPAPerformative.AGREE,
                    FIPAPerformative.REFUSE,
                    FIPAPerformative.NOT_UNDERSTOOD
                );
            } else {
                // After agreement: inform/failure
                return Set.of(
                    FIPAPerformative.INFORM,
                    FIPAPerformative.FAILURE
                );
            }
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
            .performative(FIPAPerformative.REQUEST)
            .sender(sender)
            .receiver(receiver)
            .content(content)
            .conversationId(conversationId)
            .protocol(NAME)
            .build();
    }

    @Override
    public FIPAMessage createResponse(FIPAMessage original, FIPAPerformative performative, String content) {
        // The participant becomes sender by taking original's receiver; the performative is not
        // checked here.
        return original.createReply()
            .performative(performative)
            .sender(original.receiver())
            .content(content)
            .build();
    }

    @Override
    public boolean isValidMessage(FIPAMessage message) {
        return getValidationErrors(message).isEmpty();
    }

    @Override
    public boolean isValidResponse(FIPAMessage request, FIPAMessage response) {
        // Because getValidResponses reads agreed, the same pair can change verdict: a REFUSE
        // answering the REQUEST is accepted before an AGREE is processed and rejected after.
        if (request.performative() != FIPAPerformative.REQUEST) {
            return false;
        }
        // A null conversationId on the response throws NullPointerException here.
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

        // A null performative also fails this check, adding a second error.
        if (state == ProtocolState.INITIAL) {
            if (message.performative() != FIPAPerformative.REQUEST) {
                errors.add("Expected REQUEST performative to start protocol");
            }
        } else if (state == ProtocolState.AWAITING_RESPONSE && !agreed && message.performative() != null) {
            // This first-reply set and the outcome set below mirror the two branches of
            // getValidResponses(REQUEST).
            Set<FIPAPerformative> valid = Set.of(
                FIPAPerformative.AGREE,
                FIPAPerformative.REFUSE,
                FIPAPerformative.NOT_UNDERSTOOD
            );
            if (!valid.contains(message.performative())) {
                errors.add("Expected AGREE, REFUSE, or NOT_UNDERSTOOD");
            }
        } else if (state == ProtocolState.AWAITING_RESPONSE && agreed && message.performative() != null) {
            // Example: after AGREE, a second AGREE or a REFUSE yields "Expected INFORM or FAILURE
            // after AGREE".
            Set<FIPAPerformative> valid = Set.of(
                FIPAPerformative.INFORM,
                FIPAPerformative.FAILURE
            );
            if (!valid.contains(message.performative())) {
                errors.add("Expected INFORM or FAILURE after AGREE");
            }
        }

        return errors;
    }

    @Override
    public void processMessage(FIPAMessage message) {
        // Recorded before the switch, so messages that lead to ERROR stay in history; a null
        // performative throws NullPointerException at the switch after the add.
        history.add(message);

        switch (message.performative()) {
            case REQUEST:
                state = ProtocolState.AWAITING_RESPONSE;
                break;
            case AGREE:
                // State is left at AWAITING_RESPONSE, so isComplete stays false until INFORM or
                // FAILURE arrives; the AGREE content goes only to history, not to result.
                agreed = true;
                break;
            case REFUSE, NOT_UNDERSTOOD:
                state = ProtocolState.COMPLETED_FAILURE;
                result = message.content();
                break;
            // INFORM completes successfully even if no AGREE was processed, since this switch does
            // not consult agreed.
            case INFORM:
                state = ProtocolState.COMPLETED_SUCCESS;
                result = message.content();
                break;
            case FAILURE:
                state = ProtocolState.COMPLETED_FAILURE;
                result = message.content();
                break;
            // Any other performative, for example CFP, moves to ERROR, which isComplete treats as
            // finished and isSuccessful as not successful.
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
        return Optional.ofNullable(result);
    }

    @Override
    public void reset() {
        state = ProtocolState.INITIAL;
        history.clear();
        result = null;
        // Left true, the flag would make the next REQUEST accept only INFORM or FAILURE as its
        // first reply.
        agreed = false;
    }
}
