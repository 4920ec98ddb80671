package com.zalsavan.protocols.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where a message goes: an agent and, optionally, one of its roles.
 */
public final class AgentEndpoint {

    private final String agentId;
    private final String roleId;

    @JsonCreator
    private AgentEndpoint(@JsonProperty("agentId") String agentId, @JsonProperty("roleId") String roleId) {
        this.agentId = agentId;
        this.roleId = roleId;
    }

    /**
     * @return an endpoint addressing the agent as a whole
     */
    public static AgentEndpoint of(String agentId) {
        return new AgentEndpoint(agentId, null);
    }

    /**
     * @return an endpoint addressing one role of the agent (null or "" means all roles)
     */
    public static AgentEndpoint of(String agentId, String roleId) {
        return new AgentEndpoint(agentId, roleId);
    }

    public String getAgentId() {
        return agentId;
    }

    /**
     * @return the role addressed, or null/empty for all roles
     */
    public String getRoleId() {
        return roleId;
    }
}
