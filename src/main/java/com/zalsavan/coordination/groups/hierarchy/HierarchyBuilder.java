/*
 * Collects settings and parent-child pairs through chained setters, then creates a
 * DefaultHierarchy in build. A root agent is required; it is added and set first. Each pair is
 * then applied in the order given, and unseen agents are added as members before they are linked.
 */
package com.zalsavan.coordination.groups.hierarchy;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for creating hierarchies.
 *
 */
public final class HierarchyBuilder {

  /**
   * A random UUID by default, so even an unnamed hierarchy gets a distinct ID and default name.
   */
  private String id = UUID.randomUUID().toString();
  private String name;
  private String description;
  private GroupPolicy policy = GroupPolicy.DEFAULT;
  private Agent rootAgent;
  private final List<ParentChild> relationships = new ArrayList<>();
  private boolean autoStart = false;

  HierarchyBuilder() {
  }

  public HierarchyBuilder id(String id) {
    this.id = id;
    return this;
  }

  public HierarchyBuilder name(String name) {
    this.name = name;
    return this;
  }

  public HierarchyBuilder description(String description) {
    this.description = description;
    return this;
  }

  public HierarchyBuilder policy(GroupPolicy policy) {
    this.policy = policy;
    return this;
  }

  public HierarchyBuilder root(Agent agent) {
    this.rootAgent = agent;
    return this;
  }

  public HierarchyBuilder member(Agent parent, Agent child) {
    this.relationships.add(new ParentChild(parent, child));
    return this;
  }

  public HierarchyBuilder autoStart(boolean autoStart) {
    this.autoStart = autoStart;
    return this;
  }

  public Hierarchy build() {
    if (rootAgent == null) {
      throw new IllegalStateException("Root agent is required");
    }

    if (name == null || name.isBlank()) {
      // Uses up to the first eight characters of the ID.
      name = "Hierarchy-" + id.substring(0, Math.min(8, id.length()));
    }

    DefaultHierarchy hierarchy = new DefaultHierarchy(id, name, description, policy);

    // Add root
    hierarchy.addMember(rootAgent);
    hierarchy.setRoot(rootAgent.getId());

    // Add relationships
    for (ParentChild rel : relationships) {
      // Membership is checked by agent ID, so an agent named in several pairs is added once.
      if (!hierarchy.hasMember(rel.parent().getId())) {
        hierarchy.addMember(rel.parent());
      }
      if (!hierarchy.hasMember(rel.child().getId())) {
        hierarchy.addMember(rel.child());
      }
      // A later pair for the same child replaces its earlier parent.
      hierarchy.setReportingLine(rel.parent().getId(), rel.child().getId());
    }

    // Starts only when asked and when the policy accepts the final member count; otherwise the
    // hierarchy is returned unstarted.
    if (autoStart && policy.hasMinimumMembers(hierarchy.getMemberCount())) {
      hierarchy.start();
    }

    return hierarchy;
  }

  private record ParentChild(Agent parent, Agent child) {
  }
}
