package com.zalsavan.coordination.groups.network;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Result of a network mesh operation.
 *
 * @param taskId      unique task identifier
 * @param success     whether the operation succeeded
 * @param output      the operation output
 * @param responses   individual agent responses (for broadcast)
 * @param routePath   agents in the message route (for routeMessage)
 * @param startedAt   when started
 * @param completedAt when completed
 * @param error       error message if failed
 */
public record NetworkMeshResult(
        String taskId,
        boolean success,
        String output,
        Map<String, String> responses,
        List<String> routePath,
        Instant startedAt,
        Instant completedAt,
        String error
) {

    public static NetworkMeshResult success(String taskId, String output,
                                             Map<String, String> responses,
                                             List<String> routePath,
                                             Instant startedAt) {
        return new NetworkMeshResult(taskId, true, output, responses, routePath,
                startedAt, Instant.now(), null);
    }

    public static NetworkMeshResult failure(String taskId, String error, Instant startedAt) {
        return new NetworkMeshResult(taskId, false, null, Map.of(), List.of(),
                startedAt, Instant.now(), error);
    }

    public Duration getDuration() {
        return Duration.between(startedAt, completedAt);
    }
}
