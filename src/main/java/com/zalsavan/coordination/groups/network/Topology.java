package com.zalsavan.coordination.groups.network;

/**
 * Describes how agents in a mesh are interconnected.
 *
 * <p>Topology determines which agents can communicate directly
 * and which must go through intermediaries.</p>
 */
public enum Topology {

    /**
     * Full mesh -- every agent connected to every other agent.
     * <p>Provides the best fault tolerance but highest connection overhead.</p>
     */
    FULL_MESH("All agents interconnected"),

    /**
     * Partial mesh -- agents connected to a subset of peers.
     * <p>Balances fault tolerance with connection overhead.</p>
     */
    PARTIAL_MESH("Selective peer connections"),

    /**
     * Ring -- each agent connected to exactly two neighbors.
     * <p>Minimal connections but higher latency for distant agents.</p>
     */
    RING("Circular connection topology"),

    /**
     * Star -- one central hub agent connected to all others.
     * <p>Hub routes all messages but is a single point of failure.</p>
     */
    STAR("Central hub with radial connections");

    private final String description;

    Topology(String description) {
        this.description = description;
    }

    /**
     * Returns a description of this topology.
     *
     * @return topology description
     */
    public String getDescription() {
        return description;
    }
}
