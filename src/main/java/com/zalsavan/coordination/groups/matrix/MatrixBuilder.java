package com.zalsavan.coordination.groups.matrix;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for creating {@link MatrixOrganization} instances.
 */
public final class MatrixBuilder {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private final List<Agent> members = new ArrayList<>();
    private final List<Assignment> assignments = new ArrayList<>();
    private boolean autoStart = false;

    MatrixBuilder() {
    }

    /**
     * Sets the organization identifier.
     *
     * @param id the organization identifier
     * @return this builder
     */
    public MatrixBuilder id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the organization name.
     *
     * @param name the organization name
     * @return this builder
     */
    public MatrixBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the organization description.
     *
     * @param description the organization description
     * @return this builder
     */
    public MatrixBuilder description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the group policy.
     *
     * @param policy the group policy
     * @return this builder
     */
    public MatrixBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    /**
     * Adds an agent to the organization.
     *
     * @param agent the agent
     * @return this builder
     */
    public MatrixBuilder member(Agent agent) {
        this.members.add(agent);
        return this;
    }

    /**
     * Assigns an agent to a dimension with an optional lead.
     *
     * @param agent        the agent
     * @param dimension    the dimension name
     * @param dimensionLead the lead agent (may be null)
     * @return this builder
     */
    public MatrixBuilder assign(Agent agent, String dimension, Agent dimensionLead) {
        this.assignments.add(new Assignment(agent, dimension, dimensionLead));
        return this;
    }

    /**
     * Assigns an agent to a dimension.
     *
     * @param agent    the agent
     * @param dimension the dimension name
     * @return this builder
     */
    public MatrixBuilder assign(Agent agent, String dimension) {
        this.assignments.add(new Assignment(agent, dimension, null));
        return this;
    }

    /**
     * Enables or disables auto-start after building.
     *
     * @param autoStart true to auto-start
     * @return this builder
     */
    public MatrixBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /**
     * Builds the {@link MatrixOrganization} instance.
     *
     * @return the built matrix organization
     */
    public MatrixOrganization build() {
        if (name == null || name.isBlank()) {
            name = "Matrix-" + id.substring(0, Math.min(8, id.length()));
        }

        DefaultMatrixOrg matrix = new DefaultMatrixOrg(id, name, description, policy);

        // Add members
        for (Agent agent : members) {
            if (!matrix.hasMember(agent.getId())) {
                matrix.addMember(agent);
            }
        }

        // Add agents from assignments if not already added
        for (Assignment a : assignments) {
            if (!matrix.hasMember(a.agent.getId())) {
                matrix.addMember(a.agent);
            }
            if (a.dimensionLead != null && !matrix.hasMember(a.dimensionLead.getId())) {
                matrix.addMember(a.dimensionLead);
            }
        }

        // Process assignments
        for (Assignment a : assignments) {
            String leadId = a.dimensionLead != null ? a.dimensionLead.getId() : null;
            matrix.assignToDimension(a.agent.getId(), a.dimension, leadId);
        }

        if (autoStart && policy.hasMinimumMembers(matrix.getMemberCount())) {
            matrix.start();
        }

        return matrix;
    }

    private record Assignment(Agent agent, String dimension, Agent dimensionLead) {
    }
}
