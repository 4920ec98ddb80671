/*
 * Append-only log of task hand-offs between agents, each stamped with the time it was recorded. A
 * copy-on-write list lets record run alongside readers, and getEntries returns an unmodifiable
 * snapshot.
 */
package com.zalsavan.coordination.groups.hierarchy;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks delegation and escalation history in a hierarchy.
 *
 */
public class DelegationChain {
  private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

  /**
   * Record a delegation or escalation from one agent to another.
   */
  public void record(String fromAgentId, String toAgentId, String task, Type type) {
    entries.add(new Entry(fromAgentId, toAgentId, task, type, Instant.now()));
  }

  /**
   * Get all entries in the delegation chain.
   */
  public List<Entry> getEntries() {
    // Records added later do not appear in a snapshot already returned.
    return List.copyOf(entries);
  }

  /**
   * Get the number of entries.
   */
  public int size() {
    return entries.size();
  }

  /**
   * Clear all entries.
   */
  public void clear() {
    entries.clear();
  }

  public enum Type {
    /** Downward delegation */
    DELEGATION,
    /** Upward escalation */
    ESCALATION
  }

  public record Entry(String fromAgentId, String toAgentId, String task, Type type, Instant timestamp) {
  }
}
