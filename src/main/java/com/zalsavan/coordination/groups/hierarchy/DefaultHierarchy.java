/*
 * Keeps a tree of supervisor and subordinate links on top of the group's membership and routes
 * tasks along it. The links live in two maps that setReportingLine keeps in step: child to parent
 * for upward walks, and parent to an ordered child list for downward ones. An agent must already
 * be a member before it can be made root or linked. delegate walks down from the root and escalate
 * moves one step up. Both record each hop in one shared DelegationChain and return the path taken
 * in a HierarchyResult.
 */
package com.zalsavan.coordination.groups.hierarchy;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link Hierarchy}.
 *
 */
public class DefaultHierarchy extends DefaultAgentGroup implements Hierarchy {

  private static final Logger logger = LoggerFactory.getLogger(DefaultHierarchy.class);

  /**
   * Child ID to parent ID. An agent with no entry has no supervisor, and getLevel counts it as
   * level 0.
   */
  private final ConcurrentHashMap<String, String> parentMap = new ConcurrentHashMap<>();
  /**
   * Parent ID to child IDs in the order the lines were set; delegate always follows the first one.
   */
  private final ConcurrentHashMap<String, List<String>> childrenMap = new ConcurrentHashMap<>();
  private final DelegationChain delegationChain = new DelegationChain();
  /**
   * Volatile, so a root set on one thread is visible to readers on others. It stays null until
   * setRoot is called.
   */
  private volatile String rootId;

  public DefaultHierarchy(String id, String name, String description, GroupPolicy policy) {
    super(id, name, description, policy);
  }

  @Override
  public Optional<Agent> getRoot() {
    return rootId != null ? getMember(rootId) : Optional.empty();
  }

  /**
   * Sets the root agent.
   */
  public void setRoot(String agentId) {
    if (!hasMember(agentId)) {
      throw new IllegalArgumentException("Agent is not a member: " + agentId);
    }
    this.rootId = agentId;
    logger.debug("Root set to {} in hierarchy {}", agentId, getName());
  }

  @Override
  public Optional<Agent> getSupervisor(String agentId) {
    String parentId = parentMap.get(agentId);
    if (parentId == null) {
      return Optional.empty();
    }
    return getMember(parentId);
  }

  @Override
  public List<Agent> getSubordinates(String agentId) {
    List<String> childIds = childrenMap.getOrDefault(agentId, List.of());
    List<Agent> result = new ArrayList<>();
    for (String childId : childIds) {
      // Child IDs with no matching member are skipped, so the result can be shorter than the
      // stored list.
      getMember(childId).ifPresent(result::add);
    }
    return result;
  }

  @Override
  public List<Agent> getReportingChain(String agentId) {
    if (!hasMember(agentId)) {
      return List.of();
    }

    List<Agent> chain = new ArrayList<>();
    String current = agentId;

    // Build chain from agent up to root
    while (current != null) {
      Optional<Agent> agent = getMember(current);
      // Each step up inserts at index 0, so for A -> B -> C a query for C yields [A, B, C].
      agent.ifPresent(a -> chain.add(0, a)); // Prepend to maintain order from root to agent

      // Move to parent
      current = parentMap.get(current);
    }

    return chain;
  }

  @Override
  public List<ReportingLine> getReportingLines() {
    List<ReportingLine> lines = new ArrayList<>();
    // parentMap holds one parent per child, so each linked child yields exactly one line.
    for (Map.Entry<String, String> entry : parentMap.entrySet()) {
      // parentMap maps child ID to parent ID
      lines.add(new ReportingLine(entry.getValue(), entry.getKey()));
    }
    return lines;
  }

  @Override
  public int getLevel(String agentId) {
    if (!hasMember(agentId)) {
      return -1;
    }

    int level = 0;
    String current = agentId;

    // Counts hops until an agent with no parent is reached; with A -> B -> C, C is at level 2.
    while (parentMap.containsKey(current)) {
      current = parentMap.get(current);
      level++;
    }

    return level;
  }

  @Override
  public void setReportingLine(String parentId, String childId) {
    if (!hasMember(parentId)) {
      throw new IllegalArgumentException("Parent agent is not a member: " + parentId);
    }
    if (!hasMember(childId)) {
      throw new IllegalArgumentException("Child agent is not a member: " + childId);
    }
    for (String ancestor = parentId; ancestor != null; ancestor = parentMap.get(ancestor)) {
      if (ancestor.equals(childId)) {
        throw new IllegalArgumentException("Agent cannot report to itself or a subordinate: " + childId);
      }
    }

    // Remove from old parent if exists
    String oldParent = parentMap.get(childId);
    // Removing the child from its previous parent's list first keeps it in exactly one list.
    // Relinking the same child, even to the same parent, therefore never leaves a duplicate.
    if (oldParent != null) {
      List<String> oldChildren = childrenMap.get(oldParent);
      if (oldChildren != null) {
        oldChildren.remove(childId);
      }
    }

    // Set new parent
    parentMap.put(childId, parentId);

    // Add to new parent's children
    childrenMap.computeIfAbsent(parentId, k -> Collections.synchronizedList(new ArrayList<>())).add(childId);

    logger.debug("Reporting line set: {} -> {} in hierarchy {}", parentId, childId, getName());
  }

  @Override
  public HierarchyResult delegate(String task, int targetLevel) {
    String taskId = UUID.randomUUID().toString();
    Instant startedAt = Instant.now();
    List<String> path = new ArrayList<>();

    Optional<Agent> rootOpt = getRoot();
    if (rootOpt.isEmpty()) {
      return HierarchyResult.failure(taskId, "No root agent set", path, startedAt);
    }

    try {
      Agent current = rootOpt.get();
      path.add(current.getId());

      // Navigate down to target level
      for (int currentLevel = 0; currentLevel < targetLevel; currentLevel++) {
        // The walk stops early at an agent with no subordinates. Example: with A -> B -> C and
        // targetLevel 5, the path is [A, B, C] and C answers. A targetLevel of 0 or less leaves
        // the task at the root.
        List<Agent> subordinates = getSubordinates(current.getId());
        if (subordinates.isEmpty()) {
          // No deeper level available, execute at current level
          break;
        }

        // Delegate to first subordinate
        Agent next = subordinates.get(0);
        // One DELEGATION entry is recorded per hop, before the task reaches the final agent.
        delegationChain.record(current.getId(), next.getId(), task, DelegationChain.Type.DELEGATION);
        path.add(next.getId());
        current = next;
      }

      // Execute task at target level
      String response = current.chat(task);

      return HierarchyResult.success(taskId, response, path, startedAt);

    } catch (Exception e) {
      logger.error("Delegation failed in hierarchy {}: {}", getName(), e.getMessage());
      // Any exception from the walk or from chat becomes a failure that still carries the path
      // reached so far.
      return HierarchyResult.failure(taskId, e.getMessage(), path, startedAt);
    }
  }

  @Override
  public HierarchyResult escalate(String task, String fromAgentId) {
    String taskId = UUID.randomUUID().toString();
    Instant startedAt = Instant.now();
    List<String> path = new ArrayList<>();
    // The escalating agent is always the first path entry, even when the result is a failure.
    path.add(fromAgentId);

    Optional<Agent> supervisorOpt = getSupervisor(fromAgentId);
    // Fails for the root and for any agent with no recorded parent.
    if (supervisorOpt.isEmpty()) {
      return HierarchyResult.failure(taskId, "No supervisor for agent: " + fromAgentId, path, startedAt);
    }

    try {
      Agent supervisor = supervisorOpt.get();
      delegationChain.record(fromAgentId, supervisor.getId(), task, DelegationChain.Type.ESCALATION);
      path.add(supervisor.getId());

      // The supervisor receives the task with a prefix marking it as escalated; the ESCALATION
      // entry was already recorded above.
      String response = supervisor.chat("Escalated from subordinate: " + task);

      return HierarchyResult.success(taskId, response, path, startedAt);

    } catch (Exception e) {
      logger.error("Escalation failed in hierarchy {}: {}", getName(), e.getMessage());
      return HierarchyResult.failure(taskId, e.getMessage(), path, startedAt);
    }
  }

  @Override
  public DelegationChain getDelegationChain() {
    // Returns the shared history itself, so clear on it also empties what later delegations and
    // escalations append to.
    return delegationChain;
  }

  @Override
  public String toString() {
    return "Hierarchy{" + "id='" + getId() + '\'' + ", name='" + getName() + '\'' + ", root=" + rootId + ", members="
        + getMemberCount() + ", lifecycle=" + getLifecycle() + '}';
  }
}
