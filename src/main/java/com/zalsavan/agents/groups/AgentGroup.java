package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.QueryMessageType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A group of agents with a shared lifecycle, membership and an optional leader.
 */
public interface AgentGroup {

    String getId();

    String getName();

    /**
     * @return an immutable snapshot of the current members
     */
    List<Agent> getMembers();

    Optional<Agent> getMember(String agentId);

    /**
     * Adds an agent to the group.
     *
     * @return true if the agent joined, false if it was rejected or already a member
     */
    boolean addMember(Agent agent);

    /**
     * @return true if the agent was a member and has been removed
     */
    boolean removeMember(String agentId);

    GroupLifecycle getLifecycle();

    Optional<Agent> getLeader();

    /**
     * Starts the group: it becomes {@link GroupLifecycle#ACTIVE}.
     */
    void start();

    /**
     * Stops an active group.
     */
    void stop();

    /**
     * Delivers a message to every member.
     */
    void broadcast(AgentMessage message);

    /**
     * Delivers a text to every member, as an INFORM message from the group with the text under "content".
     */
    default void broadcast(String text) {
        broadcast(AgentMessage.create(getId(), null, QueryMessageType.INFORM, Map.of("content", text)));
    }

    default boolean isActive() {
        return getLifecycle() == GroupLifecycle.ACTIVE;
    }

    default int getMemberCount() {
        return getMembers().size();
    }
}
