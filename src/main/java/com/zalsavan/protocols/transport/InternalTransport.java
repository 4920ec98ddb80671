/*
 * Delivers messages inside the process by looking up the receiver in DiscoveryService and acting
 * on that agent directly. send routes by message kind: broadcast and pub/sub messages only trigger
 * a topic callback and return null. Natural-language messages are answered through the agent's
 * chat, and action requests run on the agent with their reply also passed to the sender's
 * callbacks. Anything else only triggers a generic callback, and request messages additionally get
 * a request callback first. Callbacks go through the agent's callback dispatcher, which is reached
 * by reflection, and their failures are logged and not rethrown.
 */
package com.zalsavan.protocols.transport;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.QueryMessageType;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport implementation for in-process agent communication.
 * Routes messages directly via agent method calls without any IPC overhead.
 */
public final class InternalTransport implements Transport {

    private static final Logger logger = LoggerFactory.getLogger(InternalTransport.class);

    private final DiscoveryService discovery;
    /**
     * False until start; send refuses every message while it is false.
     */
    private volatile boolean running = false;

    public InternalTransport() {
        // Uses the process-wide discovery registry, so only agents registered there can be
        // reached.
        this.discovery = DiscoveryService.getInstance();
    }

    @Override
    public Message send(Message message) throws TransportException {
        if (!running) {
            throw new TransportException("Internal transport not started");
        }

        // Get receiver endpoint
        AgentEndpoint receiver = message.getReceiver();
        // Checked before the lookup because every later step needs the receiver's id.
        if (receiver == null) {
            throw new TransportException("Receiver endpoint is null");
        }

        logger.debug("Sending internal message from {} to {}",
                message.getSender() != null ? message.getSender().getAgentId() : "unknown", receiver.getAgentId());

        // Find agent by ID using discovery service
        Agent receiverAgent = discovery.findAgent(receiver.getAgentId());
        // An unregistered id is reported as an exception, while later failures in chat or action
        // execution come back as error replies.
        if (receiverAgent == null) {
            throw new TransportException("Receiver agent not found: " + receiver.getAgentId());
        }

        // For broadcast/pubsub messages, dispatch callbacks but don't send replies
        // These use fire-and-forget semantics
        if (message.getType() == Message.MessageType.BROADCAST) {
            // Topic messages return before the checks below, so a broadcast that also carries an
            // action is never executed.
            dispatchBroadcastCallback(receiverAgent, message);
            return null;
        } else if (message.getType() == Message.MessageType.PUBSUB) {
            dispatchPubSubCallback(receiverAgent, message);
            return null;
        }

        // For request messages, dispatch semantic callback
        if (message.getType() == Message.MessageType.REQUEST) {
            // No return here: a request gets this callback and then continues to the chat or
            // action handling below.
            dispatchRequestCallback(receiverAgent, message);
        }

        // Check if this is a natural language message or action request
        if (message.isNaturalLanguageMessage()) {
            // Tested before isActionRequest, so a message that satisfies both is answered by chat
            // and no reply callback reaches the sender.
            return processNaturalLanguageMessage(receiverAgent, message);
        }

        if (message.isActionRequest()) {
            Message reply = executeAction(receiverAgent, message);

            // Dispatch reply callback to the sender if we got a reply
            if (reply != null && message.getSender() != null) {
                // Error replies from executeAction reach the sender's reply callback too; if the
                // sender is missing from discovery, the callback is skipped and the reply is still
                // returned.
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
    private void dispatchMessageCallback(Agent agent, Message message) {
        // Unlike the other dispatch helpers, this passes the protocol Message itself to
        // dispatchProtocolMessage instead of converting it to an AgentMessage.
        try {
            // Look up the agent's callback dispatcher reflectively
            Method getDispatcher =
                    Agent.class.getDeclaredMethod("getCallbackDispatcher");
            // getDeclaredMethod finds the method whatever its access, and setAccessible lets it be
            // invoked even if it is not public; NoSuchMethodException covers both a missing getter
            // and a dispatcher without the target method.
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(agent);

            // With a null dispatcher nothing is notified and nothing is logged.
            if (dispatcher != null) {
                // Call dispatchProtocolMessage method with the protocol message
                Method dispatchMethod =
                        dispatcher.getClass().getMethod("dispatchProtocolMessage", Message.class);
                // getMethod finds public methods only, and an exception thrown by the callback
                // arrives wrapped in InvocationTargetException and is logged below.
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
    private void dispatchBroadcastCallback(Agent receiverAgent, Message message) {
        dispatchTopicCallback(receiverAgent, message, "dispatchBroadcast", "broadcast");
    }

    /**
     * Dispatches a pubsub callback to the agent's callback dispatcher.
     */
    private void dispatchPubSubCallback(Agent receiverAgent, Message message) {
        dispatchTopicCallback(receiverAgent, message, "dispatchPubSub", "pubsub");
    }

    /**
     * Dispatches a request callback to the agent's callback dispatcher.
     */
    private void dispatchRequestCallback(Agent receiverAgent, Message message) {
        dispatchGenericCallback(receiverAgent, message, "dispatchRequest", "request");
    }

    /**
     * Dispatches a reply callback to the agent's callback dispatcher.
     */
    private void dispatchReplyCallback(Agent senderAgent, Message reply) {
        dispatchGenericCallback(senderAgent, reply, "dispatchReply", "reply");
    }

    /**
     * Generic callback dispatcher for request/reply messages.
     */
    private void dispatchGenericCallback(Agent agent, Message message,
                                        String methodName, String typeName) {
        try {
            Method getDispatcher =
                    Agent.class.getDeclaredMethod("getCallbackDispatcher");
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(agent);

            if (dispatcher != null) {
                // Action first, then all parameters, then result if non-null and success, so a
                // parameter named action replaces the action while one named success is replaced.
                // Example: action search, parameters {q: cats, success: maybe}, isSuccess true
                // gives {action: search, q: cats, success: true}.
                Map<String, Object> content = new HashMap<>();
                content.put("action", message.getAction());
                if (message.getParameters() != null) {
                    content.putAll(message.getParameters());
                }
                if (message.getResult() != null) {
                    content.put("result", message.getResult());
                }
                content.put("success", message.isSuccess());

                // The sender falls back to 'unknown'; the addressee is the agent being notified,
                // which for reply callbacks is the original sender.
                AgentMessage agentMessage = AgentMessage.create(
                    message.getSender() != null ? message.getSender().getAgentId() : "unknown",
                    agent.id(),
                    QueryMessageType.INFORM,
                    content
                );

                // Resolved on the dispatcher's runtime class with a single AgentMessage parameter,
                // for example dispatchRequest(AgentMessage).
                Method dispatchMethod =
                        dispatcher.getClass().getMethod(methodName, AgentMessage.class);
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
    private void dispatchTopicCallback(Agent receiverAgent, Message message,
                                      String methodName, String typeName) {
        try {
            Method getDispatcher =
                    Agent.class.getDeclaredMethod("getCallbackDispatcher");
            getDispatcher.setAccessible(true);
            Object dispatcher = getDispatcher.invoke(receiverAgent);

            if (dispatcher != null) {
                // Topic callbacks carry the message metadata as content, not its parameters or
                // text, with an empty map when the metadata is null.
                AgentMessage agentMessage = AgentMessage.create(
                    message.getSender() != null ? message.getSender().getAgentId() : "unknown",
                    receiverAgent.id(),
                    QueryMessageType.INFORM,
                    message.getMetadata() != null ? message.getMetadata() : Map.of()
                );

                Method dispatchMethod = dispatcher.getClass().getMethod(
                    methodName,
                    AgentMessage.class,
                    String.class
                );
                // The topic is passed as a separate second argument, so the target method must
                // take (AgentMessage, String).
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
    public void sendAsync(Message message, TransportCallback callback) {
        // For internal transport, just use sync and call back immediately
        try {
            // Runs on the caller's thread, so the callback has already fired when sendAsync
            // returns; a TransportException from send goes to onFailure.
            Message response = send(message);
            callback.onSuccess(response);
        } catch (TransportException e) {
            callback.onFailure(e);
        }
    }

    private Message processNaturalLanguageMessage(Agent agent, Message message) throws TransportException {
        try {
            String content = message.getContent();
            logger.debug("Processing natural language message on agent {}: {}", agent.id(), content);

            // Check if agent has LLM configured
            if (agent.llm() == null) {
                // The surrounding catch also takes this exception, so the caller gets an error
                // reply with this text rather than an exception.
                throw new TransportException("Agent " + agent.id() + " does not have LLM configured for natural language processing");
            }

            String response = agent.chat(content, false);
            return message.createSuccessReply(response);

        } catch (Exception e) {
            logger.error("Error processing natural language message on agent {}", agent.id(), e);
            // Any failure, including one raised inside chat, becomes an error reply carrying the
            // exception message.
            return message.createErrorReply(e.getMessage());
        }
    }

    private Message executeAction(Agent agent, Message message) throws TransportException {
        try {
            // Use role-based action execution if a role is specified
            String actionName = message.getAction();
            // Relies on the non-null receiver that send has already checked.
            String roleId = message.getReceiver().getRoleId();
            Map<String, Object> parameters = message.getParameters();

            Object result;
            // An empty role id counts as none: a role id such as analyst routes to
            // executeActionOnRole, while null or an empty string routes to executeAction.
            if (roleId != null && !roleId.isEmpty()) {
                // Execute on specific role
                logger.debug("Executing action {} on agent {} role {}", actionName, agent.id(), roleId);
                result = agent.executeActionOnRole(roleId, actionName, parameters);
            } else {
                // Execute on all roles
                logger.debug("Executing action {} on agent {} (all roles)", actionName, agent.id());
                result = agent.executeAction(actionName, parameters);
            }

            // The action's return value is wrapped in a success reply.
            return message.createSuccessReply(result);

        } catch (Exception e) {
            logger.error("Error executing action on agent {}", agent.id(), e);
            return message.createErrorReply(e.getMessage());
        }
    }

    @Override
    public TransportMode getMode() {
        return TransportMode.INTERNAL;
    }

    /**
     * True because send produces the reply within the same call, so RequestReplyHandler returns it
     * directly and applies no timeout.
     */
    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public void start() {
        // Only sets the flag; nothing is allocated here, and stop likewise leaves a send already
        // in progress running.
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
