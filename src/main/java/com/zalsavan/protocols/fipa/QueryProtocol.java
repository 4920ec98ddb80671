/*
 * Tracks one question-and-answer exchange. The initiator opens with createInitialMessage
 * (QUERY_IF) or createQueryRefMessage (QUERY_REF), the participant answers through createResponse,
 * and processMessage records every message and advances the state. The query kind seen by
 * processMessage is kept in queryType, and getValidationErrors uses it to pick which answers are
 * allowed while awaiting a response. The result is the answering message's content, with a
 * DISCONFIRM prefixed to mark a negative answer. reset clears state, history, result and query
 * kind, but the conversationId stays.
 */
package com.zalsavan.protocols.fipa;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * FIPA-Query Protocol - Information retrieval.
 *
 * <pre>
 * Initiator                    Participant
 *     |---query-if()------------>|
 *     |<--inform()---------------|  (true)
 *     |<--disconfirm()-----------|  (false)
 *     |<--refuse()---------------|  (cannot/won't answer)
 * </pre>
 *
 * Used for asking questions and getting factual answers.
 */
public class QueryProtocol implements ConversationProtocol {

    private static final String NAME = "fipa-query";
    private static final String DESCRIPTION = "Information query protocol";

    private final String conversationId;
    private ProtocolState state;
    private final List<FIPAMessage> history;
    private String result;
    /**
     * Set only by processMessage on a query, and AWAITING_RESPONSE is entered only in that same
     * branch, so while awaiting a response it is never null.
     */
    private FIPAPerformative queryType; // QUERY_IF or QUERY_REF

    /**
     * Create a new QUERY protocol instance.
     */
    public QueryProtocol() {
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
        return Set.of(FIPAPerformative.QUERY_IF, FIPAPerformative.QUERY_REF);
    }

    @Override
    public Set<FIPAPerformative> getValidResponses(FIPAPerformative initiator) {
        // CONFIRM and DISCONFIRM are accepted only for QUERY_IF, INFORM_REF only for QUERY_REF;
        // any other initiator, null included, gets an empty set.
        if (initiator == FIPAPerformative.QUERY_IF) {
            return Set.of(
                FIPAPerformative.INFORM,
                FIPAPerformative.CONFIRM,
                FIPAPerformative.DISCONFIRM,
                FIPAPerformative.REFUSE,
                FIPAPerformative.FAILURE,
                FIPAPerformative.NOT_UNDERSTOOD
            );
        } else if (initiator == FIPAPerformative.QUERY_REF) {
            return Set.of(
                FIPAPerformative.INFORM,
                FIPAPerformative.INFORM_REF,
                FIPAPerformative.REFUSE,
                FIPAPerformative.FAILURE,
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
        return List.copyOf(history);
    }

    @Override
    public FIPAMessage createInitialMessage(String sender, String receiver, String content) {
        // Always opens with QUERY_IF; a reference query must be built with createQueryRefMessage
        // instead.
        return FIPAMessage.builder()
            .performative(FIPAPerformative.QUERY_IF)
            .sender(sender)
            .receiver(receiver)
            .content(content)
            .conversationId(conversationId)
            .protocol(NAME)
            .build();
    }

    /**
     * Create a QUERY-REF (asking for reference).
     *
     * @param sender Querying agent
     * @param receiver Target agent
     * @param description Description of what to find
     * @return QUERY-REF message
     */
    public FIPAMessage createQueryRefMessage(String sender, String receiver, String description) {
        // Uses this instance's conversationId, so answers to either query kind pass the id match
        // in isValidResponse.
        return FIPAMessage.builder()
            .performative(FIPAPerformative.QUERY_REF)
            .sender(sender)
            .receiver(receiver)
            .content(description)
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
        // Reads the request's own performative rather than queryType, so the answer sets come from
        // the request passed in regardless of the current state.
        if (request.performative() == null || !getInitiatingPerformatives().contains(request.performative())) {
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

        if (state == ProtocolState.INITIAL) {
            // A null performative fails here as well as in the check above, giving two errors.
            if (message.performative() == null || !getInitiatingPerformatives().contains(message.performative())) {
                errors.add("Expected QUERY-IF or QUERY-REF to start protocol");
            }
        } else if (state == ProtocolState.AWAITING_RESPONSE && message.performative() != null) {
            // Example: after a QUERY_REF has been processed, a CONFIRM answer yields "Invalid
            // response performative for QUERY_REF".
            Set<FIPAPerformative> valid = getValidResponses(queryType);
            if (!valid.contains(message.performative())) {
                errors.add("Invalid response performative for " + queryType);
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
            case QUERY_IF, QUERY_REF:
                // Remembering the kind here is what lets getValidationErrors choose between the
                // two answer sets.
                queryType = message.performative();
                state = ProtocolState.AWAITING_RESPONSE;
                break;
            case INFORM, INFORM_REF, CONFIRM:
                state = ProtocolState.COMPLETED_SUCCESS;
                result = message.content();
                break;
            // A DISCONFIRM is counted as a successful answer; the prefix marks it negative, so
            // content "door open" becomes result "false: door open".
            case DISCONFIRM:
                state = ProtocolState.COMPLETED_SUCCESS;
                result = "false: " + message.content();
                break;
            // These end the query without an answer, and their content becomes the result.
            case REFUSE, FAILURE, NOT_UNDERSTOOD:
                state = ProtocolState.COMPLETED_FAILURE;
                result = message.content();
                break;
            // Performatives outside both answer sets, such as AGREE, move to ERROR, which
            // isComplete treats as finished and isSuccessful as not successful.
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
        // Clearing queryType returns validation to the INITIAL rules; the next processed query
        // sets it again.
        queryType = null;
    }
}
