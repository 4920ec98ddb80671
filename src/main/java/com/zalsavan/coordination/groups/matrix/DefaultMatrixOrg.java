/*
 * Adds named dimensions to an agent group: members are tagged into dimensions, each with an
 * optional lead, and a task can be sent to every member of one dimension. Membership checks happen
 * here, while a CrossFunctional registry holds only ids, mapping dimensions to agents and agents
 * to dimensions. executeInDimension turns those ids back into current members, asks each one in
 * turn, and joins the answers that come back. removeMember keeps the registry in step with the
 * group by clearing the agent's assignments and leads after a successful removal.
 */
package com.zalsavan.coordination.groups.matrix;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link MatrixOrganization} that extends {@link DefaultAgentGroup}.
 */
public class DefaultMatrixOrg extends DefaultAgentGroup implements MatrixOrganization {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMatrixOrg.class);

    /**
     * Owned by this group. getCrossFunctional exposes this same instance, and assignments made on
     * it directly skip the membership checks in assignToDimension.
     */
    private final CrossFunctional crossFunctional = new CrossFunctional();

    /**
     * Creates a new default matrix organization.
     *
     * @param id          the organization identifier
     * @param name        the organization name
     * @param description the organization description
     * @param policy      the group policy
     */
    public DefaultMatrixOrg(String id, String name, String description, GroupPolicy policy) {
        super(id, name, description, policy);
    }

    @Override
    public void assignToDimension(String agentId, String dimension, String dimensionLeadId) {
        // Both ids are checked before anything is written, so a failing lead check leaves the
        // registry unchanged. A null lead keeps the dimension's current lead.
        if (!hasMember(agentId)) {
            throw new IllegalArgumentException("Agent is not a member: " + agentId);
        }
        if (dimensionLeadId != null && !hasMember(dimensionLeadId)) {
            throw new IllegalArgumentException("Lead agent is not a member: " + dimensionLeadId);
        }

        crossFunctional.assign(agentId, dimension, dimensionLeadId);
        logger.debug("Agent {} assigned to dimension '{}' in matrix {}", agentId, dimension, getName());
    }

    @Override
    public List<Agent> getDimensionMembers(String dimension) {
        // This is a copied id set. Ids with no current member are dropped through getMember, and
        // the list's order follows the set, so it is not fixed.
        Set<String> memberIds = crossFunctional.getDimensionMembers(dimension);
        List<Agent> result = new ArrayList<>();
        for (String id : memberIds) {
            getMember(id).ifPresent(result::add);
        }
        return result;
    }

    @Override
    public Set<String> getAgentDimensions(String agentId) {
        return crossFunctional.getAgentDimensions(agentId);
    }

    @Override
    public Set<String> getDimensions() {
        return crossFunctional.getDimensions();
    }

    @Override
    public MatrixResult executeInDimension(String dimension, String task) {
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();

        List<Agent> dimensionAgents = getDimensionMembers(dimension);
        // An unknown dimension ends here, and so does one whose members were all removed, because
        // removeAgent leaves the dimension name registered.
        if (dimensionAgents.isEmpty()) {
            return MatrixResult.failure(taskId, "No members in dimension: " + dimension,
                    dimension, startedAt);
        }

        Map<String, String> memberOutputs = new HashMap<>();
        // Members are asked one after another on the calling thread, so the total time is the sum
        // of their chat calls.
        for (Agent agent : dimensionAgents) {
            try {
                String response = agent.chat(task);
                memberOutputs.put(agent.getId(), response);
            } catch (Exception e) {
                logger.warn("Agent {} failed in dimension '{}': {}",
                        agent.getId(), dimension, e.getMessage());
            }
        }

        if (memberOutputs.isEmpty()) {
            return MatrixResult.failure(taskId, "All members failed in dimension: " + dimension,
                    dimension, startedAt);
        }

        // Aggregate outputs
        String aggregated = memberOutputs.values().stream()
                .collect(Collectors.joining("\n---\n"));

        // Outputs are joined with a newline, three dashes and a newline, in HashMap order. With
        // answers A and B, the result is A, separator, B or B, separator, A.
        return MatrixResult.success(taskId, aggregated, dimension, memberOutputs, startedAt);
    }

    @Override
    public CrossFunctional getCrossFunctional() {
        return crossFunctional;
    }

    @Override
    public boolean removeMember(String agentId) {
        boolean removed = super.removeMember(agentId);
        // The registry is touched only after a successful removal. That step also drops the agent
        // as lead of any dimension it led.
        if (removed) {
            crossFunctional.removeAgent(agentId);
        }
        return removed;
    }

    @Override
    public String toString() {
        return "MatrixOrg{id='" + getId() + "', name='" + getName()
                + "', dimensions=" + crossFunctional.getDimensions().size()
                + ", members=" + getMemberCount()
                + ", lifecycle=" + getLifecycle() + "}";
    }
}
