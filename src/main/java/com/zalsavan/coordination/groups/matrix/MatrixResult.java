package com.zalsavan.coordination.groups.matrix;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * Result of a matrix organization task execution.
 *
 * @param taskId            the unique identifier for this execution
 * @param success           whether the execution succeeded
 * @param output            the execution output
 * @param dimension         the dimension in which the task was executed
 * @param memberOutputs     the output from each participating agent
 * @param startedAt         when execution started
 * @param completedAt       when execution completed
 * @param error             error message if the operation failed, null otherwise
 */
public record MatrixResult(
        String taskId,
        boolean success,
        String output,
        String dimension,
        Map<String, String> memberOutputs,
        Instant startedAt,
        Instant completedAt,
        String error
) {
    /**
     * Creates a successful result.
     *
     * @param taskId        the task identifier
     * @param output        the task output
     * @param dimension     the executed dimension
     * @param memberOutputs the per-member outputs
     * @param startedAt     when execution started
     * @return a success result
     */
    public static MatrixResult success(String taskId, String output, String dimension,
                                        Map<String, String> memberOutputs, Instant startedAt) {
        return new MatrixResult(taskId, true, output, dimension, memberOutputs, startedAt,
                Instant.now(), null);
    }

    /**
     * Creates a failure result.
     *
     * @param taskId    the task identifier
     * @param error     the error message
     * @param dimension the dimension in which the task was attempted
     * @param startedAt when execution started
     * @return a failure result
     */
    public static MatrixResult failure(String taskId, String error, String dimension, Instant startedAt) {
        return new MatrixResult(taskId, false, null, dimension, Map.of(), startedAt,
                Instant.now(), error);
    }

    /**
     * Returns the duration of the execution.
     *
     * @return the duration
     */
    public Duration getDuration() {
        return Duration.between(startedAt, completedAt);
    }
}
