package com.zalsavan.protocols.fipa;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a FIPA-compliant agent message.
 *
 * <p>Provides a structured message format following FIPA ACL standards,
 * including mandatory and optional parameters for agent communication.</p>
 *
 * <h2>Mandatory Parameters</h2>
 * <ul>
 *   <li>{@link #performative} - The FIPA performative (e.g., REQUEST, INFORM)</li>
 * </ul>
 *
 * <h2>Optional Parameters</h2>
 * <ul>
 *   <li>{@link #sender} - The agent sending the message</li>
 *   <li>{@link #content} - The message content</li>
 *   <li>{@link #receiver} - The intended recipient</li>
 *   <li>{@link #conversationId} - Unique conversation identifier</li>
 *   <li>{@link #replyWith} - Identifier for correlating replies</li>
 *   <li>{@link #inReplyTo} - Reference to a previous message</li>
 *   <li>{@link #protocol} - Protocol being used</li>
 *   <li>{@link #language} - Content language</li>
 *   <li>{@link #ontology} - Content ontology</li>
 * </ul>
 *
 * @see FIPAPerformative
 */
public record FIPAMessage(

        String id,
        FIPAPerformative performative,
        String sender,
        String receiver,
        String content,

        // Conversation tracking
        String conversationId,
        String replyWith,
        String inReplyTo,

        // Protocol and content metadata
        String protocol,
        String language,
        String encoding,
        String ontology,

        // Timing
        Instant timestamp,
        Instant replyBy,

        // User extension
        Map<String, Object> userParameters

) {

    /**
     * Creates a new builder for constructing FIPA messages.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a reply message to this message.
     *
     * @return a new Builder pre-configured as a reply
     */
    public Builder createReply() {
        return new Builder()
                .inReplyTo(replyWith != null ? replyWith : id)
                .conversationId(conversationId)
                .receiver(sender)
                .protocol(protocol)
                .language(language)
                .ontology(ontology);
    }

    /**
     * Creates a simple INFORM message.
     *
     * @param sender  the sending agent
     * @param receiver the receiving agent
     * @param content  the content
     * @return a new FIPAMessage
     */
    public static FIPAMessage inform(String sender, String receiver, String content) {
        return builder()
                .performative(FIPAPerformative.INFORM)
                .sender(sender)
                .receiver(receiver)
                .content(content)
                .build();
    }

    /**
     * Creates a REQUEST message.
     *
     * @param sender  the requesting agent
     * @param receiver the providing agent
     * @param content  the request content
     * @return a new FIPAMessage
     */
    public static FIPAMessage request(String sender, String receiver, String content) {
        return builder()
                .performative(FIPAPerformative.REQUEST)
                .sender(sender)
                .receiver(receiver)
                .content(content)
                .protocol("fipa-request")
                .build();
    }

    /**
     * Creates a QUERY-IF message.
     *
     * @param sender  the querying agent
     * @param receiver the queried agent
     * @param proposition the proposition to query
     * @return a new FIPAMessage
     */
    public static FIPAMessage queryIf(String sender, String receiver, String proposition) {
        return builder()
                .performative(FIPAPerformative.QUERY_IF)
                .sender(sender)
                .receiver(receiver)
                .content(proposition)
                .protocol("fipa-query")
                .build();
    }

    /**
     * Creates a CFP (call for proposal) message.
     *
     * @param sender  the requesting agent
     * @param receiver the receiving agent(s)
     * @param taskDescription the task description
     * @return a new FIPAMessage
     */
    public static FIPAMessage cfp(String sender, String receiver, String taskDescription) {
        return builder()
                .performative(FIPAPerformative.CFP)
                .sender(sender)
                .receiver(receiver)
                .content(taskDescription)
                .protocol("fipa-contract-net")
                .build();
    }

    /**
     * Checks if this message expects a response.
     */
    public boolean expectsReply() {
        return performative.isInitiating();
    }

    /**
     * Checks if this is a response to another message.
     */
    public boolean isReply() {
        return inReplyTo != null;
    }

    /**
     * Checks if the reply is overdue.
     */
    public boolean isReplyOverdue() {
        return replyBy != null && Instant.now().isAfter(replyBy);
    }

    /**
     * Builder for {@link FIPAMessage} instances.
     */
    public static final class Builder {
        private String id = UUID.randomUUID().toString();
        private FIPAPerformative performative;
        private String sender;
        private String receiver;
        private String content;
        private String conversationId = UUID.randomUUID().toString();
        private String replyWith;
        private String inReplyTo;
        private String protocol;
        private String language = "natural";
        private String encoding = "UTF-8";
        private String ontology;
        private Instant timestamp = Instant.now();
        private Instant replyBy;
        private Map<String, Object> userParameters = Map.of();

        Builder() {}

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder performative(FIPAPerformative performative) {
            this.performative = performative;
            return this;
        }

        public Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder receiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder replyWith(String replyWith) {
            this.replyWith = replyWith;
            return this;
        }

        public Builder inReplyTo(String inReplyTo) {
            this.inReplyTo = inReplyTo;
            return this;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder ontology(String ontology) {
            this.ontology = ontology;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder replyBy(Instant replyBy) {
            this.replyBy = replyBy;
            return this;
        }

        public Builder userParameters(Map<String, Object> userParameters) {
            this.userParameters = userParameters;
            return this;
        }

        /**
         * Builds the FIPAMessage.
         *
         * @return the constructed FIPAMessage
         * @throws IllegalStateException if the performative is missing
         */
        public FIPAMessage build() {
            if (performative == null) {
                throw new IllegalStateException("Performative is required");
            }

            if (replyWith == null && performative.isInitiating()) {
                replyWith = "reply-" + id;
            }

            return new FIPAMessage(
                    id, performative, sender, receiver, content,
                    conversationId, replyWith, inReplyTo,
                    protocol, language, encoding, ontology,
                    timestamp, replyBy, userParameters
            );
        }
    }
}
