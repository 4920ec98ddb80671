/*
 * Carries the outcome of one swarm action as a record, along with per-agent contributions and
 * timing. The success and failure factories stamp completedAt with the time of the factory call.
 * failure stores its message under the metadata key error, which getError reads back. Duration and
 * contributor counts are computed from the fields on each call.
 */
package com.zalsavan.coordination.groups.swarm;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Result from swarm collective action.
 * 
 * <p>Contains:
 * <ul>
 *   <li>The output/solution (if found)</li>
 *   <li>Success/failure status</li>
 *   <li>Contributing agents and their contributions</li>
 *   <li>Metrics (time, iterations, quality)</li>
 * </ul>
 */
public record SwarmResult(
    String taskId,
    boolean success,
    String output,
    SwarmBehavior behavior,
    String intelligence,
    List<AgentContribution> contributions,
    int iterations,
    double quality,
    Instant startedAt,
    Instant completedAt,
    Map<String, Object> metadata
) {
    
    /**
     * Create a successful result.
     */
    public static SwarmResult success(
        String taskId,
        String output,
        SwarmBehavior behavior,
        String intelligence,
        List<AgentContribution> contributions,
        int iterations,
        double quality,
        Instant startedAt
    ) {
        // completedAt is taken here, so getDuration measures from startedAt to the moment this
        // factory runs. Metadata is always empty on success.
        return new SwarmResult(
            taskId,
            true,
            output,
            behavior,
            intelligence,
            contributions,
            iterations,
            quality,
            startedAt,
            Instant.now(),
            Map.of()
        );
    }
    
    /**
     * Create a failed result.
     */
    public static SwarmResult failure(
        String taskId,
        String error,
        SwarmBehavior behavior,
        Instant startedAt
    ) {
        // A failure has no output, no strategy name, no contributions, zero iterations and zero
        // quality, so the error text is the only detail kept. error must be non-null, since Map.of
        // rejects null values.
        return new SwarmResult(
            taskId,
            false,
            null,
            behavior,
            null,
            List.of(),
            0,
            0.0,
            startedAt,
            Instant.now(),
            Map.of("error", error)
        );
    }
    
    /**
     * Get the duration of the swarm execution.
     */
    public Duration getDuration() {
        // Needs both timestamps. The factories always set completedAt, but startedAt comes from
        // the caller.
        return Duration.between(startedAt, completedAt);
    }
    
    /**
     * Get the number of contributing agents.
     */
    public int getContributorCount() {
        return contributions.size();
    }
    
    /**
     * Get the number of successful contributions.
     */
    public long getSuccessfulContributors() {
        // With five contributions of which three succeeded, getContributorCount returns 5 and this
        // returns 3.
        return contributions.stream().filter(AgentContribution::success).count();
    }
    
    /**
     * Get error message if failed.
     */
    public String getError() {
        Object error = metadata.get("error");
        return error != null ? error.toString() : null;
    }
    
    /**
     * A single agent's contribution to the swarm result.
     */
    public record AgentContribution(
        String agentId,
        String agentName,
        String output,
        boolean success,
        long durationMs,
        int pheromoneDeposits
    ) {
        public static AgentContribution success(
            String agentId,
            String agentName,
            String output,
            long durationMs,
            int deposits
        ) {
            return new AgentContribution(
                agentId,
                agentName,
                output,
                true,
                durationMs,
                deposits
            );
        }
        
        /**
         * A failed contribution stores the error text in output and records zero pheromone
         * deposits, so output must be read together with success.
         */
        public static AgentContribution failure(
            String agentId,
            String agentName,
            String error,
            long durationMs
        ) {
            return new AgentContribution(
                agentId,
                agentName,
                error,
                false,
                durationMs,
                0
            );
        }
    }
}
