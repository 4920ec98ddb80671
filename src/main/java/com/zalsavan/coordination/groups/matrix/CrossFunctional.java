package com.zalsavan.coordination.groups.matrix;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages cross-functional assignments of agents to dimensions.
 *
 * <p>Tracks which agents belong to which dimensions, allows a single agent
 * to participate in multiple dimensions simultaneously, and designates
 * dimension leads.</p>
 */
public class CrossFunctional {

    private final ConcurrentHashMap<String, Set<String>> dimensionMembers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<String>> agentDimensions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> dimensionLeads = new ConcurrentHashMap<>();

    /**
     * Assigns an agent to a dimension.
     *
     * @param agentId             the agent ID
     * @param dimension           the dimension name
     * @param dimensionLeadId the lead agent ID for this dimension, or null to keep the current lead
     */
    public void assign(String agentId, String dimension, String dimensionLeadId) {
        dimensionMembers.computeIfAbsent(dimension, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(agentId);
        agentDimensions.computeIfAbsent(agentId, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(dimension);

        if (dimensionLeadId != null) {
            dimensionLeads.put(dimension, dimensionLeadId);
        }
    }

    /**
     * Removes an agent from a dimension.
     *
     * @param agentId  the agent ID
     * @param dimension the dimension name
     */
    public void unassign(String agentId, String dimension) {
        Set<String> members = dimensionMembers.get(dimension);
        if (members != null) {
            members.remove(agentId);
        }

        Set<String> dims = agentDimensions.get(agentId);
        if (dims != null) {
            dims.remove(dimension);
        }
    }

    /**
     * Returns the set of agent IDs in a dimension.
     *
     * @param dimension the dimension name
     * @return the member agent IDs
     */
    public Set<String> getDimensionMembers(String dimension) {
        Set<String> members = dimensionMembers.get(dimension);
        return members != null ? Set.copyOf(members) : Set.of();
    }

    /**
     * Returns the dimensions an agent belongs to.
     *
     * @param agentId the agent ID
     * @return the dimension names
     */
    public Set<String> getAgentDimensions(String agentId) {
        Set<String> dims = agentDimensions.get(agentId);
        return dims != null ? Set.copyOf(dims) : Set.of();
    }

    /**
     * Returns the lead agent ID for a dimension.
     *
     * @param dimension the dimension name
     * @return the dimension lead agent ID, or null if not set
     */
    public String getDimensionLead(String dimension) {
        return dimensionLeads.get(dimension);
    }

    /**
     * Returns all dimension names.
     *
     * @return the dimension names
     */
    public Set<String> getDimensions() {
        return Set.copyOf(dimensionMembers.keySet());
    }

    /**
     * Removes an agent completely from all dimensions and from any dimension it leads.
     *
     * @param agentId the agent ID
     */
    public void removeAgent(String agentId) {
        Set<String> dims = agentDimensions.remove(agentId);
        if (dims != null) {
            for (String dim : dims) {
                Set<String> members = dimensionMembers.get(dim);
                if (members != null) {
                    members.remove(agentId);
                }
            }
        }
        dimensionLeads.values().removeIf(agentId::equals);
    }
}
