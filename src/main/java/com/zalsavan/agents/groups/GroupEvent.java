package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.time.Instant;
import java.util.Map;

/**
 * Something that happened in a group.
 *
 * @param type          what happened
 * @param groupId       the group it happened in
 * @param sourceAgentId the agent that acted (or joined, left, was elected), or null for the group itself
 * @param targetAgentId the agent it was directed at, or null for the whole group
 * @param payload       the object concerned (a task, a policy, member info), or null
 * @param metadata      further details
 * @param timestamp     when it happened
 */
public record GroupEvent(Type type, String groupId, String sourceAgentId, String targetAgentId,
                         Object payload, Map<String, Object> metadata, Instant timestamp) {

    public GroupEvent {
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    /**
     * Kinds of group event.
     */
    public enum Type {
        MEMBER_JOINED,
        MEMBER_LEFT,
        MEMBER_FAILED,
        LEADER_ELECTED,
        LIFECYCLE_CHANGED,
        POLICY_CHANGED,
        MESSAGE,
        QUERY,
        RESPONSE,
        TASK_ASSIGNED,
        TASK_COMPLETED
    }

    /**
     * @return true if the event is not directed at one agent
     */
    public boolean isBroadcast() {
        return targetAgentId == null;
    }

    public static GroupEvent memberJoined(String groupId, Agent agent) {
        return builder().type(Type.MEMBER_JOINED).groupId(groupId).sourceAgentId(agent.getId()).payload(agent).build();
    }

    public static GroupEvent memberLeft(String groupId, String agentId, String reason) {
        return builder().type(Type.MEMBER_LEFT).groupId(groupId).sourceAgentId(agentId)
                .metadata(Map.of("reason", reason)).build();
    }

    public static GroupEvent leaderElected(String groupId, Agent leader) {
        return builder().type(Type.LEADER_ELECTED).groupId(groupId).sourceAgentId(leader.getId()).payload(leader).build();
    }

    public static GroupEvent taskAssigned(String groupId, GroupTask task, String assigneeId) {
        return builder().type(Type.TASK_ASSIGNED).groupId(groupId).targetAgentId(assigneeId).payload(task).build();
    }

    public static GroupEvent lifecycleChanged(String groupId, GroupLifecycle from, GroupLifecycle to) {
        return builder().type(Type.LIFECYCLE_CHANGED).groupId(groupId).payload(to)
                .metadata(Map.of("from", from, "to", to)).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds an event; the timestamp is taken at {@link #build()}.
     */
    public static final class Builder {
        private Type type;
        private String groupId;
        private String sourceAgentId;
        private String targetAgentId;
        private Object payload;
        private Map<String, Object> metadata;

        private Builder() {
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder sourceAgentId(String sourceAgentId) {
            this.sourceAgentId = sourceAgentId;
            return this;
        }

        public Builder targetAgentId(String targetAgentId) {
            this.targetAgentId = targetAgentId;
            return this;
        }

        public Builder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public GroupEvent build() {
            return new GroupEvent(type, groupId, sourceAgentId, targetAgentId, payload, metadata, Instant.now());
        }
    }
}
