package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.protocols.handlers.DebateProtocolHandler;
import com.zalsavan.protocols.handlers.ProtocolHandler;
import com.zalsavan.protocols.models.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An agent's protocol manager: the paradigms configured from its annotations
 * and the operations to use them.
 *
 * @see ProtocolManager
 */
public interface ProtocolManagerHandle {

    void start() throws ProtocolHandler.HandlerException;

    /** Stops all handlers and unregisters the agent from discovery. */
    void stop();

    Message executeAction(String receiverId, String actionName, Map<String, Object> parameters)
            throws ProtocolHandler.HandlerException;

    Message executeAction(String receiverId, String roleId, String actionName, Map<String, Object> parameters)
            throws ProtocolHandler.HandlerException;

    Message sendMessage(String receiverId, String content) throws ProtocolHandler.HandlerException;

    void broadcast(Map<String, Object> content) throws ProtocolHandler.HandlerException;

    void publish(String topic, Map<String, Object> content) throws ProtocolHandler.HandlerException;

    Message request(String receiverId, String actionName, Map<String, Object> parameters)
            throws ProtocolHandler.HandlerException;

    DebateProtocolHandler.DebateSession startDebate(String topic, List<String> participantIds)
            throws ProtocolHandler.HandlerException;

    void submitDebatePosition(String debateId, String stance, int confidence, String reasoning)
            throws ProtocolHandler.HandlerException;

    void voteInDebate(String debateId, String targetStance, boolean support)
            throws ProtocolHandler.HandlerException;

    void counterArgument(String debateId, String targetAgent, String counterArgument, String alternative)
            throws ProtocolHandler.HandlerException;

    /**
     * @return the debate session, or null if debate is not configured
     */
    DebateProtocolHandler.DebateSession getDebate(String debateId);

    Agent getAgent();

    boolean isStarted();

    /**
     * @param paradigm "DIRECT", "BROADCAST", "PUBSUB", "REQUEST_REPLY" or "DEBATE"
     */
    boolean hasParadigm(String paradigm);

    Set<String> getParadigms();

    /**
     * Creates the protocol manager of an agent.
     */
    @FunctionalInterface
    interface Factory {

        ProtocolManagerHandle create(Agent agent);
    }
}
