package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;

import java.util.Map;
import java.util.UUID;

/**
 * Creates {@link Message} instances with a consistent sender across the protocol paradigms.
 * Stateless except for the owning agent.
 */
final class ProtocolMessageFactory {

  private final Agent agent;

  ProtocolMessageFactory(Agent agent) {
    this.agent = agent;
  }

  /** Builder pre-populated with the message type and this agent as the sender. */
  Message.MessageBuilder createBaseMessage(Message.MessageType type) {
    return Message.builder().type(type).sender(AgentEndpoint.of(agent.id()));
  }

  /** Direct action message with a fresh conversation ID. */
  Message createDirectActionMessage(
      String receiverId, String roleId, String actionName, Map<String, Object> parameters) {
    return createBaseMessage(Message.MessageType.DIRECT)
        .receiver(AgentEndpoint.of(receiverId, roleId))
        .action(actionName)
        .parameters(parameters)
        .conversationId(UUID.randomUUID().toString())
        .build();
  }

  /** Direct content message with a fresh conversation ID. */
  Message createDirectContentMessage(String receiverId, String content) {
    return createBaseMessage(Message.MessageType.DIRECT)
        .receiver(AgentEndpoint.of(receiverId))
        .content(content)
        .conversationId(UUID.randomUUID().toString())
        .build();
  }

  /** Broadcast message on {@code topic}. */
  Message createBroadcastMessage(String topic, Map<String, Object> content) {
    return createBaseMessage(Message.MessageType.BROADCAST)
        .topic(topic)
        .metadata(content)
        .build();
  }

  /** Pub/Sub message on {@code topic}. */
  Message createPubSubMessage(String topic, Map<String, Object> content) {
    return createBaseMessage(Message.MessageType.PUBSUB)
        .topic(topic)
        .metadata(content)
        .build();
  }

  /** Request/Reply action request with a fresh conversation ID. */
  Message createRequestMessage(
      String receiverId, String actionName, Map<String, Object> parameters) {
    return createBaseMessage(Message.MessageType.REQUEST)
        .receiver(AgentEndpoint.of(receiverId))
        .action(actionName)
        .parameters(parameters)
        .conversationId(UUID.randomUUID().toString())
        .build();
  }
}
