package com.zalsavan.coordination.groups.hubspoke;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Load balancer for distributing tasks across spoke agents.
 *
 * <p>Supports three strategies:</p>
 * <ul>
 *   <li>{@link Strategy#ROUND_ROBIN} - distribute evenly across spokes</li>
 *   <li>{@link Strategy#LEAST_LOADED} - send to the spoke with the fewest active tasks</li>
 *   <li>{@link Strategy#RANDOM} - random spoke selection</li>
 * </ul>
 */
public class LoadBalancer {

    /**
     * Load balancing strategy.
     */
    public enum Strategy {
        /** Distribute evenly across spokes in rotation. */
        ROUND_ROBIN,
        /** Send to the spoke with the fewest active tasks. */
        LEAST_LOADED,
        /** Random spoke selection. */
        RANDOM
    }

    private final Strategy strategy;
    private final AtomicInteger roundRobinIndex = new AtomicInteger(0);
    private final ConcurrentHashMap<String, AtomicInteger> loadMap = new ConcurrentHashMap<>();

    /**
     * Creates a new load balancer with the specified strategy.
     *
     * @param strategy the load balancing strategy
     */
    public LoadBalancer(Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Selects the next spoke agent based on the configured strategy.
     *
     * @param spokes the available spoke agents
     * @return the selected spoke agent, or null if spokes is empty
     */
    public Agent select(List<Agent> spokes) {
        if (spokes.isEmpty()) {
            return null;
        }

        return switch (strategy) {
            case ROUND_ROBIN -> {
                int index = roundRobinIndex.getAndUpdate(i -> (i + 1) % spokes.size());
                yield spokes.get(index % spokes.size());
            }
            case LEAST_LOADED -> {
                Agent leastLoaded = spokes.get(0);
                int minLoad = getLoad(leastLoaded.getId());
                for (int i = 1; i < spokes.size(); i++) {
                    int load = getLoad(spokes.get(i).getId());
                    if (load < minLoad) {
                        minLoad = load;
                        leastLoaded = spokes.get(i);
                    }
                }
                yield leastLoaded;
            }
            case RANDOM -> spokes.get(ThreadLocalRandom.current().nextInt(spokes.size()));
        };
    }

    /**
     * Records that a task was assigned to a spoke.
     *
     * @param agentId the spoke agent ID
     */
    public void recordTaskAssigned(String agentId) {
        loadMap.computeIfAbsent(agentId, k -> new AtomicInteger(0)).incrementAndGet();
    }

    /**
     * Records that a task was completed by a spoke.
     *
     * @param agentId the spoke agent ID
     */
    public void recordTaskCompleted(String agentId) {
        AtomicInteger load = loadMap.get(agentId);
        if (load != null && load.get() > 0) {
            load.decrementAndGet();
        }
    }

    /**
     * Gets the current load for a spoke agent.
     *
     * @param agentId the spoke agent ID
     * @return the current task count
     */
    public int getLoad(String agentId) {
        AtomicInteger load = loadMap.get(agentId);
        return load != null ? load.get() : 0;
    }

    /**
     * Returns the load balancing strategy.
     *
     * @return the strategy
     */
    public Strategy getStrategy() {
        return strategy;
    }
}
