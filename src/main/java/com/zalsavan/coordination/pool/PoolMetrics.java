package com.zalsavan.coordination.pool;

/**
 * Snapshot of a {@link LazyAgentPool}'s current metrics.
 *
 * @param active       number of agents currently checked out
 * @param idle         number of agents currently available
 * @param totalCreated total number of agents created since pool start
 * @param totalDestroyed total number of agents destroyed since pool start
 * @param peakActive   peak number of concurrently active agents
 */
public record PoolMetrics(
        int active,
        int idle,
        int totalCreated,
        int totalDestroyed,
        int peakActive) {
}
