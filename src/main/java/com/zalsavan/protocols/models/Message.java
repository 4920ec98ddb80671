package com.zalsavan.protocols.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A protocol message between agents: an action request (action and
 * parameters), a natural-language message (content), a topic message (topic
 * and metadata) or a reply to one of these (result, success, replyTo).
 *
 * <p>The metadata set with {@link MessageBuilder#metadata} is read with
 * {@link #getMetadata()}. Serialises to JSON through its fields, under the builder's names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Message {

    private String id;
    private MessageType type;
    private AgentEndpoint sender;
    private AgentEndpoint receiver;
    private String action;
    private Map<String, Object> parameters;
    private String content;
    private Object result;
    private boolean success;
    private String replyTo;
    private String topic;
    private Map<String, Object> metadata;
    private String conversationId;

    private Message() {
        // Built with the builder, or by Jackson
    }

    /**
     * @return a builder for a new message with a fresh id
     */
    public static MessageBuilder builder() {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        return new MessageBuilder(message);
    }

    /**
     * @return a builder holding a copy of this message, id included
     */
    public MessageBuilder toBuilder() {
        return new MessageBuilder(copy());
    }

    public String getId() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public AgentEndpoint getSender() {
        return sender;
    }

    public AgentEndpoint getReceiver() {
        return receiver;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getContent() {
        return content;
    }

    public Object getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the id of the message this one replies to, or null
     */
    public String getReplyTo() {
        return replyTo;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * @return the metadata set with {@link MessageBuilder#metadata}, or null
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * @return true for a direct or request message that carries text and no action
     */
    public boolean isNaturalLanguageMessage() {
        return (type == MessageType.DIRECT || type == MessageType.REQUEST) && action == null && content != null;
    }

    /**
     * @return true if the message names an action to run
     */
    public boolean isActionRequest() {
        return action != null && !action.isBlank();
    }

    /**
     * @return a successful reply to this message carrying the result
     */
    public Message createSuccessReply(Object result) {
        Message reply = reply();
        reply.result = result;
        reply.success = true;
        return reply;
    }

    /**
     * @return a failed reply to this message whose content is the error
     */
    public Message createErrorReply(String error) {
        Message reply = reply();
        reply.content = error;
        return reply;
    }

    /** A reply from the receiver back to the sender, in the same conversation. */
    private Message reply() {
        Message reply = new Message();
        reply.id = UUID.randomUUID().toString();
        reply.type = type;
        reply.sender = receiver;
        reply.receiver = sender;
        reply.action = action;
        reply.replyTo = id;
        reply.conversationId = conversationId;
        return reply;
    }

    private Message copy() {
        Message copy = new Message();
        copy.id = id;
        copy.type = type;
        copy.sender = sender;
        copy.receiver = receiver;
        copy.action = action;
        copy.parameters = parameters;
        copy.content = content;
        copy.result = result;
        copy.success = success;
        copy.replyTo = replyTo;
        copy.topic = topic;
        copy.metadata = metadata;
        copy.conversationId = conversationId;
        return copy;
    }

    private static Map<String, Object> frozen(Map<String, Object> map) {
        return map == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Kinds of protocol message.
     */
    public enum MessageType {
        DIRECT,
        BROADCAST,
        PUBSUB,
        REQUEST,
        DEBATE_START,
        DEBATE_OPINION,
        DEBATE_VOTE,
        DEBATE_COUNTER,
        DEBATE_CONSENSUS,
        DEBATE_DEADLOCK,
        DEBATE_ROUND
    }

    /**
     * Builds a {@link Message}; each setter returns the builder.
     */
    public static final class MessageBuilder {

        private final Message message;

        private MessageBuilder(Message message) {
            this.message = message;
        }

        public MessageBuilder type(MessageType type) {
            message.type = type;
            return this;
        }

        public MessageBuilder sender(AgentEndpoint sender) {
            message.sender = sender;
            return this;
        }

        public MessageBuilder receiver(AgentEndpoint receiver) {
            message.receiver = receiver;
            return this;
        }

        public MessageBuilder action(String action) {
            message.action = action;
            return this;
        }

        public MessageBuilder parameters(Map<String, Object> parameters) {
            message.parameters = frozen(parameters);
            return this;
        }

        public MessageBuilder content(String content) {
            message.content = content;
            return this;
        }

        public MessageBuilder topic(String topic) {
            message.topic = topic;
            return this;
        }

        /**
         * Sets the metadata, which {@link Message#getMetadata()} returns; broadcast
         * and pub/sub messages carry their payload here.
         */
        public MessageBuilder metadata(Map<String, Object> metadata) {
            message.metadata = frozen(metadata);
            return this;
        }

        public MessageBuilder conversationId(String conversationId) {
            message.conversationId = conversationId;
            return this;
        }

        /**
         * @return the message; the builder may go on to build others from the same values
         */
        public Message build() {
            return message.copy();
        }
    }
}
