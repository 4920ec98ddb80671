/*
 * Builds agent groups from an id, name, description and policy.
 */
package com.zalsavan.agents.groups;

/**
 * Creates agent groups.
 */
public interface AgentGroupFactory {

    AgentGroup create(String id, String name, String description, GroupPolicy policy);
}
