package com.zalsavan.coordination.groups.hubspoke;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * Result of a hub-spoke task routing.
 *
 * @param taskId          the unique identifier for this routing operation
 * @param success         whether the routing succeeded
 * @param output          the output from the selected spoke agent
 * @param spokeId   the ID of the spoke that handled the task
 * @param loadDistribution current load distribution across spokes
 * @param startedAt       when routing started
 * @param completedAt     when routing completed
 * @param error           error message if the operation failed, null otherwise
 */
public record HubSpokeResult(
        String taskId,
        boolean success,
        String output,
        String spokeId,
        Map<String, Integer> loadDistribution,
        Instant startedAt,
        Instant completedAt,
        String error
) {
    /**
     * Creates a successful result.
     *
     * @param taskId          the task identifier
     * @param output          the task output
     * @param spokeId   the selected spoke ID
     * @param loadDistribution the load distribution after completion
     * @param startedAt       when routing started
     * @return a success result
     */
    public static HubSpokeResult success(String taskId, String output, String spokeId,
                                         Map<String, Integer> loadDistribution, Instant startedAt) {
        return new HubSpokeResult(taskId, true, output, spokeId, loadDistribution, startedAt,
                Instant.now(), null);
    }

    /**
     * Creates a failure result.
     *
     * @param taskId    the task identifier
     * @param error     the error message
     * @param startedAt when routing started
     * @return a failure result
     */
    public static HubSpokeResult failure(String taskId, String error, Instant startedAt) {
        return new HubSpokeResult(taskId, false, null, null, Map.of(), startedAt,
                Instant.now(), error);
    }

    /**
     * Returns the duration of the routing operation.
     *
     * @return the duration
     */
    public Duration getDuration() {
        return Duration.between(startedAt, completedAt);
    }
}
