/*
 * Immutable link from a supervisor to a subordinate. The constructor rejects null or blank IDs and
 * an agent reporting to itself.
 */
package com.zalsavan.coordination.groups.hierarchy;

/**
 * Reporting line between supervisor and subordinate.
 *
 */
public record ReportingLine(String parentId, String childId) {
  public ReportingLine {
    if (parentId == null || parentId.isBlank()) {
      throw new IllegalArgumentException("parentId is required");
    }
    if (childId == null || childId.isBlank()) {
      throw new IllegalArgumentException("childId is required");
    }
    if (parentId.equals(childId)) {
      throw new IllegalArgumentException("Agent cannot report to itself");
    }
  }
}
