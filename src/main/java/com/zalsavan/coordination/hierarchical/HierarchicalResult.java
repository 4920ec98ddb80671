/*
 * Immutable summary of one orchestrator run, holding the aggregated text, status, task counts,
 * elapsed time and the nested task tree built from the registry.
 */
package com.zalsavan.coordination.hierarchical;

import java.time.Duration;
import java.util.Map;

/**
 * Result of hierarchical agent execution.
 *
 * @param rootTaskId root task identifier
 * @param result final aggregated result
 * @param status execution status
 * @param tacticalTaskCount number of tactical tasks created
 * @param operationalTaskCount number of operational tasks created
 * @param duration total execution duration
 * @param taskTree hierarchical task structure
 */
public record HierarchicalResult(
    String rootTaskId,
    String result,
    Status status,
    int tacticalTaskCount,
    int operationalTaskCount,
    Duration duration,
    Map<String, Object> taskTree
) {

    /**
     * The orchestrator in this package sets only SUCCESS or FAILED.
     */
    public enum Status {
        SUCCESS,
        PARTIAL_SUCCESS,
        FAILED,
        TIMEOUT,
        CANCELLED
    }

    /**
     * PARTIAL_SUCCESS also counts as success here.
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS || status == Status.PARTIAL_SUCCESS;
    }

    /**
     * The root strategic task is not counted; 3 tactical and 12 operational tasks give 15.
     */
    public int totalTaskCount() {
        return tacticalTaskCount + operationalTaskCount;
    }

    public long durationMillis() {
        return duration.toMillis();
    }
}
