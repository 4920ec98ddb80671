/*
 * Outcome of one delegation or escalation. The factories stamp completedAt with the current time,
 * and leave error null on success and output null on failure.
 */
package com.zalsavan.coordination.groups.hierarchy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Result of hierarchy delegation.
 *
 */
public record HierarchyResult(
    String taskId,
    boolean success,
    String output,
    List<String> delegationPath,
    Instant startedAt,
    Instant completedAt,
    String error
) {

  public static HierarchyResult success(String taskId, String output, 
      List<String> delegationPath, Instant startedAt) {
    return new HierarchyResult(taskId, true, output, delegationPath, startedAt, Instant.now(), null);
  }

  public static HierarchyResult failure(String taskId, String error,
      List<String> delegationPath, Instant startedAt) {
    return new HierarchyResult(taskId, false, null, delegationPath, startedAt, Instant.now(), error);
  }

  /**
   * Time from the caller's start instant to the moment the factory built this result.
   */
  public Duration getDuration() {
    return Duration.between(startedAt, completedAt);
  }
}
