/*
 * Records a point-in-time view of a swarm as a record. initial gives the state before starting,
 * and snapshot fills the counts from the environment's statistics and computes elapsed time at the
 * moment it is called.
 */
package com.zalsavan.coordination.groups.swarm;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * Current state of a swarm.
 */
public record SwarmState(
    String swarmId,
    int memberCount,
    SwarmBehavior behavior,
    long tickCount,
    boolean running,
    int pheromoneLocations,
    int activePheromones,
    int environmentSize,
    double neighborConnections,
    Instant startedAt,
    Duration elapsed
) {
    
    /**
     * Sets zero ticks, not running, a null startedAt and zero elapsed, so getTickRate returns 0
     * and hasActivity returns false.
     */
    public static SwarmState initial(String swarmId, int memberCount, SwarmBehavior behavior) {
        return new SwarmState(
            swarmId,
            memberCount,
            behavior,
            0,
            false,
            0,
            0,
            0,
            0.0,
            null,
            Duration.ZERO
        );
    }
    
    public static SwarmState snapshot(
        String swarmId,
        int memberCount,
        SwarmBehavior behavior,
        long tickCount,
        boolean running,
        SwarmEnvironment environment,
        double avgNeighbors,
        Instant startedAt
    ) {
        Map<String, Object> stats = environment.getStats();
        
        // These keys and the Integer casts match what SwarmEnvironment.getStats puts in its map.
        int pheromoneLocations = (Integer) stats.getOrDefault("pheromoneLocations", 0);
        int totalPheromones = (Integer) stats.getOrDefault("totalPheromones", 0);
        int dataEntries = (Integer) stats.getOrDefault("dataEntries", 0);
        
        Duration elapsed = startedAt != null 
            ? Duration.between(startedAt, Instant.now())
            : Duration.ZERO;
        
        return new SwarmState(
            swarmId,
            memberCount,
            behavior,
            tickCount,
            running,
            pheromoneLocations,
            totalPheromones,
            dataEntries,
            avgNeighbors,
            startedAt,
            elapsed
        );
    }
    
    /**
     * Check if the swarm has any activity.
     */
    public boolean hasActivity() {
        return pheromoneLocations > 0 || environmentSize > 0;
    }
    
    /**
     * Get the tick rate (ticks per second).
     */
    public double getTickRate() {
        // A stopped swarm reports 0 even when ticks were recorded.
        if (!running || elapsed.isZero()) {
            return 0.0;
        }
        // Divides ticks by elapsed seconds; for example, 50 ticks over 2500 ms gives 20 ticks per
        // second.
        return tickCount / (elapsed.toNanos() / 1_000_000_000.0);
    }
}
