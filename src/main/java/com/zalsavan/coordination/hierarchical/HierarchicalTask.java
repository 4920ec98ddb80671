/*
 * Immutable node of the task hierarchy. The factory methods create children with a fresh random
 * UUID, the parent's id and a merged context. The with* methods return changed copies, so callers
 * must store the returned task, as the orchestrator does by replacing registry entries.
 */
package com.zalsavan.coordination.hierarchical;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a task at a specific hierarchy level.
 *
 * @param taskId unique task identifier
 * @param parentTaskId parent task identifier (null for root)
 * @param level hierarchy level
 * @param description task description
 * @param context shared context
 * @param status task status
 * @param subtaskIds child task identifiers
 * @param result task result (if completed)
 * @param createdAt creation timestamp
 * @param completedAt completion timestamp (if completed)
 */
public record HierarchicalTask(
    String taskId,
    String parentTaskId,
    HierarchyLevel level,
    String description,
    Map<String, Object> context,
    TaskStatus status,
    List<String> subtaskIds,
    String result,
    Instant createdAt,
    Instant completedAt
) {

    public enum TaskStatus {
        PENDING,
        IN_PROGRESS,
        COMPLETED,
        FAILED,
        CANCELLED
    }

    /**
     * A root has a null parent, PENDING status, no subtasks and no result or completion time.
     */
    public static HierarchicalTask strategic(String description, Map<String, Object> context) {
        return new HierarchicalTask(
            UUID.randomUUID().toString(),
            null,
            HierarchyLevel.STRATEGIC,
            description,
            context,
            TaskStatus.PENDING,
            List.of(),
            null,
            Instant.now(),
            null
        );
    }

    /**
     * Parent entries are copied first and then overwritten on matching keys; parent {a=1} with
     * additional {a=2, b=3} gives {a=2, b=3}. The parent's own map is left unchanged.
     */
    public HierarchicalTask createTacticalSubtask(String description, Map<String, Object> additionalContext) {
        Map<String, Object> mergedContext = new HashMap<>(context);
        mergedContext.putAll(additionalContext);

        return new HierarchicalTask(
            UUID.randomUUID().toString(),
            taskId,
            HierarchyLevel.TACTICAL,
            description,
            mergedContext,
            TaskStatus.PENDING,
            List.of(),
            null,
            Instant.now(),
            null
        );
    }

    /**
     * Same merge rule as createTacticalSubtask. Nothing checks the parent's level, so any task can
     * create a child of either level.
     */
    public HierarchicalTask createOperationalSubtask(String description, Map<String, Object> additionalContext) {
        Map<String, Object> mergedContext = new HashMap<>(context);
        mergedContext.putAll(additionalContext);

        return new HierarchicalTask(
            UUID.randomUUID().toString(),
            taskId,
            HierarchyLevel.OPERATIONAL,
            description,
            mergedContext,
            TaskStatus.PENDING,
            List.of(),
            null,
            Instant.now(),
            null
        );
    }

    /**
     * completedAt is stamped only when the new status is COMPLETED; any other status keeps the
     * earlier value, which may be null.
     */
    public HierarchicalTask withStatus(TaskStatus newStatus) {
        return new HierarchicalTask(
            taskId,
            parentTaskId,
            level,
            description,
            context,
            newStatus,
            subtaskIds,
            result,
            createdAt,
            newStatus == TaskStatus.COMPLETED ? Instant.now() : completedAt
        );
    }

    /**
     * Always marks the task COMPLETED and stamps the completion time, whatever the previous status
     * was.
     */
    public HierarchicalTask withResult(String result) {
        return new HierarchicalTask(
            taskId,
            parentTaskId,
            level,
            description,
            context,
            TaskStatus.COMPLETED,
            subtaskIds,
            result,
            createdAt,
            Instant.now()
        );
    }

    /**
     * Keeps status, result and timestamps, and replaces the child list with the one given.
     */
    public HierarchicalTask withSubtasks(List<String> subtaskIds) {
        return new HierarchicalTask(
            taskId,
            parentTaskId,
            level,
            description,
            context,
            status,
            subtaskIds,
            result,
            createdAt,
            completedAt
        );
    }
}
