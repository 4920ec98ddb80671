package com.zalsavan.protocols.transport;

import com.zalsavan.agents.Agent;

/**
 * Transport implementation for in-process agent communication.
 * Routes messages directly via agent method calls without any IPC overhead.
 */
public final class InternalTransport implements Transport {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(InternalTransport.class);

    private final com.zalsavan.protocols.discovery.DiscoveryService discovery;
    private volatile boolean running = false;

    public InternalTransport() {
        this.discovery = com.zalsavan.protocols.discovery.DiscoveryService.getInstance();
    }

    @Override
    public com.zalsavan.protocols.models.Message send(com.zalsavan.protocols.models.Message message) throws TransportException {
        if (!running) {
            throw new TransportException("Internal transport not started");
        }

        // Get receiver endpoint
        com.zalsavan.protocols.models.AgentEndpoint receiver = message.getReceiver();
        if (receiver == null) {
            throw new TransportException("Receiver endpoint is null");
        }

        logger.debug("Sending internal message from {} to {}",
                message.getSender() != null ? message.getSender().getAgentId() : "unknown", receiver.getAgentId());

        // Find agent by ID using discovery service
        Agent receiverAgent = discovery.findAgent(receiver.getAgentId());
        if (receiverAgent == null) {
            throw new TransportException("Receiver agent not found: " + receiver.getAgentId());
        }

        // For broadcast/pubsub messages, dispatch callbacks but don't send replies
        // These use fire-and-forget semantics
        if (message.getType() == com.zalsavan.protocols.models.Message.MessageType.BROADCAST) {
            dispatchBroadcastCallback(receiverAgent, message);
            return null;
        } else if (message.getType() == com.zalsavan.protocols.models.Message.MessageType.PUBSUB) {
            dispatchPubSubCallback(receiverAgent, message);
            return null;
        }

        // For request messages, dispatch semantic callback
        if (message.getType() == com.zalsavan.protocols.models.Message.MessageType.REQUEST) {
            dispatchRequestCallback(receiverAgent, message);
        }

        // Check if this is a natural language message or action request
        if (message.isNaturalLanguageMessage()) {
            return processNaturalLanguageMessage(receiverAgent, message);
        }

        if (message.isActionRequest()) {
            com.zalsavan.protocols.models.Message reply = executeAction(receiverAgent, message);

            // Dispatch reply callback to the sender if we got a reply
            if (reply != null && message.getSender() != null) {
                Agent senderAgent = discovery.findAgent(message.getSender().getAgentId());
                if (senderAgent != null) {
                    dispatchReplyCallback(senderAgent, reply);
                }
            }

            return reply;
        }

        // For other message types, dispatch callback and return null
        dispatchMessageCallback(receiverAgent, message);
        return null;
    }

    /**
     * Dispatches a message callback to the agent's callback dispatcher.
     */
    private void dispatchMessageCallback(Agent agent, com.zalsavan.protocols.models.Message message) {
        try {
            // Look up the agent's callback dispatcher reflectively
            java.lang.reflect.Method getDispatcher =
                    com.zalsavan.agents.Agent.class.getDeclaredMethod("getCallbackDispatcher");
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(agent);

            if (dispatcher != null) {
                // Call dispatchProtocolMessage method with the protocol message
                java.lang.reflect.Method dispatchMethod =
                        dispatcher.getClass().getMethod("dispatchProtocolMessage", com.zalsavan.protocols.models.Message.class);
                dispatchMethod.invoke(dispatcher, message);
            }
        } catch (NoSuchMethodException e) {
            // Agent doesn't support callback dispatcher, that's ok
            logger.trace("Callback dispatcher not available for agent {}", agent.id());
        } catch (Exception e) {
            // Log but don't fail the message delivery
            logger.warn("Failed to dispatch message callback to agent {}: {}", agent.id(), e.getMessage());
        }
    }

    /**
     * Dispatches a broadcast callback to the agent's callback dispatcher.
     */
    private void dispatchBroadcastCallback(Agent receiverAgent, com.zalsavan.protocols.models.Message message) {
        dispatchTopicCallback(receiverAgent, message, "dispatchBroadcast", "broadcast");
    }

    /**
     * Dispatches a pubsub callback to the agent's callback dispatcher.
     */
    private void dispatchPubSubCallback(Agent receiverAgent, com.zalsavan.protocols.models.Message message) {
        dispatchTopicCallback(receiverAgent, message, "dispatchPubSub", "pubsub");
    }

    /**
     * Dispatches a request callback to the agent's callback dispatcher.
     */
    private void dispatchRequestCallback(Agent receiverAgent, com.zalsavan.protocols.models.Message message) {
        dispatchGenericCallback(receiverAgent, message, "dispatchRequest", "request");
    }

    /**
     * Dispatches a reply callback to the agent's callback dispatcher.
     */
    private void dispatchReplyCallback(Agent senderAgent, com.zalsavan.protocols.models.Message reply) {
        dispatchGenericCallback(senderAgent, reply, "dispatchReply", "reply");
    }

    /**
     * Generic callback dispatcher for request/reply messages.
     */
    private void dispatchGenericCallback(Agent agent, com.zalsavan.protocols.models.Message message,
                                        String methodName, String typeName) {
        try {
            java.lang.reflect.Method getDispatcher =
                    com.zalsavan.agents.Agent.class.getDeclaredMethod("getCallbackDispatcher");
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(agent);

            if (dispatcher != null) {
                java.util.Map<String, Object> content = new java.util.HashMap<>();
                content.put("action", message.getAction());
                if (message.getParameters() != null) {
                    content.putAll(message.getParameters());
                }
                if (message.getResult() != null) {
                    content.put("result", message.getResult());
                }
                content.put("success", message.isSuccess());

                com.zalsavan.communication.AgentMessage agentMessage = com.zalsavan.communication.AgentMessage.create(
                    message.getSender() != null ? message.getSender().getAgentId() : "unknown",
                    agent.id(),
                    com.zalsavan.communication.QueryMessageType.INFORM,
                    content
                );

                java.lang.reflect.Method dispatchMethod =
                        dispatcher.getClass().getMethod(methodName, com.zalsavan.communication.AgentMessage.class);
                dispatchMethod.invoke(dispatcher, agentMessage);

                logger.debug("Dispatched {} callback to agent {}", typeName, agent.id());
            }
        } catch (NoSuchMethodException e) {
            logger.trace("Callback dispatcher not available for agent {}", agent.id());
        } catch (Exception e) {
            logger.warn("Failed to dispatch {} callback to agent {}: {}",
                typeName, agent.id(), e.getMessage());
        }
    }

    /**
     * Generic topic-based callback dispatcher for broadcast/pubsub messages.
     */
    private void dispatchTopicCallback(Agent receiverAgent, com.zalsavan.protocols.models.Message message,
                                      String methodName, String typeName) {
        try {
            java.lang.reflect.Method getDispatcher =
                    com.zalsavan.agents.Agent.class.getDeclaredMethod("getCallbackDispatcher");
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(receiverAgent);

            if (dispatcher != null) {
                com.zalsavan.communication.AgentMessage agentMessage = com.zalsavan.communication.AgentMessage.create(
                    message.getSender() != null ? message.getSender().getAgentId() : "unknown",
                    receiverAgent.id(),
                    com.zalsavan.communication.QueryMessageType.INFORM,
                    message.getSpec() != null ? message.getSpec() : java.util.Map.of()
                );

                java.lang.reflect.Method dispatchMethod = dispatcher.getClass().getMethod(
                    methodName,
                    com.zalsavan.communication.AgentMessage.class,
                    String.class
                );
                dispatchMethod.invoke(dispatcher, agentMessage, message.getTopic());

                logger.debug("Dispatched {} callback to agent {} for topic '{}'",
                    typeName, receiverAgent.id(), message.getTopic());
            }
        } catch (NoSuchMethodException e) {
            logger.trace("Callback dispatcher not available for agent {}", receiverAgent.id());
        } catch (Exception e) {
            logger.warn("Failed to dispatch {} callback to agent {}: {}",
                typeName, receiverAgent.id(), e.getMessage());
        }
    }

    @Override
    public void sendAsync(com.zalsavan.protocols.models.Message message, com.zalsavan.protocols.transport.Transport.TransportCallback callback) {
        // For internal transport, just use sync and call back immediately
        try {
            com.zalsavan.protocols.models.Message response = send(message);
            callback.onSuccess(response);
        } catch (TransportException e) {
            callback.onFailure(e);
        }
    }

    private com.zalsavan.protocols.models.Message processNaturalLanguageMessage(Agent agent, com.zalsavan.protocols.models.Message message) throws TransportException {
        try {
            String content = message.getContent();
            logger.debug("Processing natural language message on agent {}: {}", agent.id(), content);

            // Check if agent has LLM configured
            if (agent.llm() == null) {
                throw new TransportException("Agent " + agent.id() + " does not have LLM configured for natural language processing");
            }

            String response = agent.chat(content, false);
            return message.createSuccessReply(response);

        } catch (Exception e) {
            logger.error("Error processing natural language message on agent {}", agent.id(), e);
            return message.createErrorReply(e.getMessage());
        }
    }

    private com.zalsavan.protocols.models.Message executeAction(Agent agent, com.zalsavan.protocols.models.Message message) throws TransportException {
        try {
            // Use role-based action execution if a role is specified
            String actionName = message.getAction();
            String roleId = message.getReceiver().getRoleId();
            java.util.Map<String, Object> parameters = message.getParameters();

            Object result;
            if (roleId != null && !roleId.isEmpty()) {
                // Execute on specific role
                logger.debug("Executing action {} on agent {} role {}", actionName, agent.id(), roleId);
                result = agent.executeActionOnRole(roleId, actionName, parameters);
            } else {
                // Execute on all roles
                logger.debug("Executing action {} on agent {} (all roles)", actionName, agent.id());
                result = agent.executeAction(actionName, parameters);
            }

            return message.createSuccessReply(result);

        } catch (Exception e) {
            logger.error("Error executing action on agent {}", agent.id(), e);
            return message.createErrorReply(e.getMessage());
        }
    }

    @Override
    public com.zalsavan.protocols.transport.TransportMode getMode() {
        return com.zalsavan.protocols.transport.TransportMode.INTERNAL;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public void start() {
        logger.info("Starting internal transport");
        running = true;
    }

    @Override
    public void stop() {
        logger.info("Stopping internal transport");
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
