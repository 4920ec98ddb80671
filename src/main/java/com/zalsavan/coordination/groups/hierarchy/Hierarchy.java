/*
 * Declares a group whose members form a tree of supervisors and subordinates, with queries that
 * walk the tree and operations that pass a task along it. The structure is built by linking a
 * parent to a child. The queries read those links upward (supervisor, reporting chain, level) or
 * downward (subordinates). delegate sends a task toward a target level, escalate passes it one
 * step up, and both add to the history from getDelegationChain. Instances are made through the
 * builder returned by builder().
 */
package com.zalsavan.coordination.groups.hierarchy;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Optional;

/**
 * Hierarchical agent group with supervisor/subordinate relationships.
 *
 */
public interface Hierarchy extends AgentGroup {

  /**
   * Get the root agent (top of hierarchy).
   *
   * @return the root agent if set
   */
  Optional<Agent> getRoot();

  /**
   * Get the supervisor of an agent.
   *
   * @param agentId the agent ID
   * @return the supervisor if exists
   */
  Optional<Agent> getSupervisor(String agentId);

  /**
   * Get direct subordinates of an agent.
   *
   * @param agentId the agent ID
   * @return list of subordinate agents
   */
  List<Agent> getSubordinates(String agentId);

  /**
   * Get the chain of command between the root and an agent.
   *
   * @param agentId the agent ID
   * @return list of agents from root to agent (ordered)
   */
  List<Agent> getReportingChain(String agentId);

  /**
   * Get all reporting lines in this hierarchy.
   *
   * @return list of reporting lines
   */
  List<ReportingLine> getReportingLines();

  /**
   * Get the level of an agent in the hierarchy (root = 0).
   *
   * @param agentId the agent ID
   * @return the level, or -1 if agent not found
   */
  int getLevel(String agentId);

  /**
   * Set the reporting structure.
   *
   * @param parentId the supervisor
   * @param childId the subordinate
   */
  void setReportingLine(String parentId, String childId);

  /**
   * Delegate a task down the hierarchy.
   *
   * @param task the task description
   * @param targetLevel the level to delegate to
   * @return the result from the delegated execution
   */
  HierarchyResult delegate(String task, int targetLevel);

  /**
   * Escalate an issue up the chain.
   *
   * @param task the task or issue
   * @param fromAgentId the escalating agent
   * @return the escalation result
   */
  HierarchyResult escalate(String task, String fromAgentId);

  /**
   * Get the delegation history.
   *
   * @return the delegation chain
   */
  DelegationChain getDelegationChain();

  /**
   * Create a hierarchy builder.
   */
  static HierarchyBuilder builder() {
    // Each call returns a fresh builder, so settings are never shared between builds.
    return new HierarchyBuilder();
  }
}
