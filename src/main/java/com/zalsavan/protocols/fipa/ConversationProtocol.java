package com.zalsavan.protocols.fipa;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * FIPA conversation protocol validation and patterns.
 *
 * <p>Provides standard conversation flows for multi-agent communication:</p>
 * <ul>
 *   <li><b>Request Protocol</b> - Simple request/response</li>
 *   <li><b>Query Protocol</b> - Information queries</li>
 *   <li><b>Propose Protocol</b> - Offer/negotiation</li>
 *   <li><b>Contract Net</b> - Task delegation via bidding</li>
 * </ul>
 *
 * @see FIPAMessage
 */
public interface ConversationProtocol {

    /**
     * Protocol state machine.
     */
    enum ProtocolState {
        /** Initial state - no messages exchanged. */
        INITIAL,
        /** Request sent, awaiting initial response. */
        AWAITING_INITIATION,
        /** Response received, awaiting completion. */
        AWAITING_RESPONSE,
        /** Negotiation in progress. */
        NEGOTIATING,
        /** Conversation completed successfully. */
        COMPLETED_SUCCESS,
        /** Conversation completed with failure. */
        COMPLETED_FAILURE,
        /** Conversation cancelled. */
        CANCELLED,
        /** Conversation timed out. */
        TIMED_OUT,
        /** Error occurred. */
        ERROR
    }

    /**
     * Gets the protocol name.
     */
    String getName();

    /**
     * Gets the protocol description.
     */
    String getDescription();

    /**
     * Gets the performatives that can start this protocol.
     */
    Set<FIPAPerformative> getInitiatingPerformatives();

    /**
     * Gets valid responses for the given performative in this protocol.
     */
    Set<FIPAPerformative> getValidResponses(FIPAPerformative initiator);

    /**
     * Gets the current protocol state.
     */
    ProtocolState getState();

    /**
     * Gets message history for this conversation.
     */
    List<FIPAMessage> getMessageHistory();

    /**
     * Creates an initial message for this protocol.
     *
     * @param sender the message sender
     * @param receiver the message receiver
     * @param content the message content
     * @return the initial FIPA message
     */
    FIPAMessage createInitialMessage(String sender, String receiver, String content);

    /**
     * Creates a response message according to the protocol.
     *
     * @param original the original message
     * @param performative the response performative
     * @param content the response content
     * @return the response message
     */
    FIPAMessage createResponse(FIPAMessage original, FIPAPerformative performative, String content);

    /**
     * Validates whether a message fits the protocol.
     */
    boolean isValidMessage(FIPAMessage message);

    /**
     * Checks if a response is valid for the given request.
     */
    boolean isValidResponse(FIPAMessage request, FIPAMessage response);

    /**
     * Gets validation errors for a message.
     */
    List<String> getValidationErrors(FIPAMessage message);

    /**
     * Processes a message and updates protocol state.
     */
    void processMessage(FIPAMessage message);

    /**
     * Checks if conversation is complete.
     */
    boolean isComplete();

    /**
     * Checks if conversation completed successfully.
     */
    boolean isSuccessful();

    /**
     * Returns the conversation result.
     */
    Optional<String> getResult();

    /**
     * Resets protocol state for a new conversation.
     */
    void reset();

    // === Factory methods ===

    /**
     * Creates a request protocol handler.
     */
    static ConversationProtocol request() {
        return new RequestProtocol();
    }

    /**
     * Creates a query protocol handler.
     */
    static ConversationProtocol query() {
        return new QueryProtocol();
    }

    /**
     * Creates a propose protocol handler.
     */
    static ConversationProtocol propose() {
        return new ProposeProtocol();
    }

    /**
     * Creates a contract net protocol handler.
     */
    static ConversationProtocol contractNet() {
        return new ContractNetProtocol();
    }
}
