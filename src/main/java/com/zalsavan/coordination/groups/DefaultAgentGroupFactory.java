/*
 * Creates each group as a new DefaultAgentGroup that starts in FORMING with the given id, name, a
 * description that may be null, and the policy.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.agents.groups.AgentGroupFactory;
import com.zalsavan.agents.groups.GroupPolicy;

/**
 * Default factory implementation.
 */
public final class DefaultAgentGroupFactory implements AgentGroupFactory {

    public AgentGroup create(String id, String name, String description, GroupPolicy policy) {
        return new DefaultAgentGroup(id, name, description, policy);
    }
}
