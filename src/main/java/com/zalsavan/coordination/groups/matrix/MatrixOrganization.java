package com.zalsavan.coordination.groups.matrix;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Set;

/**
 * A matrix organization where agents can belong to several dimensions (e.g.,
 * functional specialty and project team) at the same time.
 *
 * <p>Each dimension can have a lead, and tasks can be executed by all members
 * of a dimension.</p>
 *
 * <pre>{@code
 * MatrixOrganization matrix = MatrixOrganization.builder()
 *     .name("Product Team")
 *     .assign(agent1, "Engineering", leadAgent)
 *     .assign(agent2, "Design", designLead)
 *     .assign(agent1, "Project Alpha", projectLead)
 *     .autoStart(true)
 *     .build();
 *
 * MatrixResult result = matrix.executeInDimension("Engineering", "Review code");
 * }</pre>
 */
public interface MatrixOrganization extends AgentGroup {

    /**
     * Assigns a member to a dimension.
     *
     * @param agentId         the agent ID
     * @param dimension       the dimension name
     * @param dimensionLeadId the lead agent ID, or null
     */
    void assignToDimension(String agentId, String dimension, String dimensionLeadId);

    /**
     * Returns the members of a dimension.
     *
     * @param dimension the dimension name
     * @return the member agents
     */
    List<Agent> getDimensionMembers(String dimension);

    /**
     * Returns the dimensions an agent belongs to.
     *
     * @param agentId the agent ID
     * @return the dimension names
     */
    Set<String> getAgentDimensions(String agentId);

    /**
     * Returns all dimension names.
     *
     * @return the dimension names
     */
    Set<String> getDimensions();

    /**
     * Executes a task with every member of a dimension.
     *
     * @param dimension the dimension name
     * @param task      the task
     * @return the execution result
     */
    MatrixResult executeInDimension(String dimension, String task);

    /**
     * Returns the cross-functional assignment registry.
     *
     * @return the cross-functional registry
     */
    CrossFunctional getCrossFunctional();

    /**
     * Creates a new builder.
     *
     * @return a new builder
     */
    static MatrixBuilder builder() {
        return new MatrixBuilder();
    }
}
