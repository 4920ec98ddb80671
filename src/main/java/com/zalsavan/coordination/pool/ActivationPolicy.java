package com.zalsavan.coordination.pool;

/**
 * Controls how agents are activated when checked out from the pool.
 */
public enum ActivationPolicy {
    /**
     * ON_DEMAND: Agents are created or activated only when {@link LazyAgentPool#checkout()}
     * is called and no idle agent is available. This is the default and minimises
     * resource usage.
     */
    ON_DEMAND,

    /**
     * PREWARMED: The pool creates {@code minIdle} idle agents when it is built,
     * reducing latency for the first activations.
     */
    PREWARMED,

    /**
     * BURST: Agents are created on checkout while the pool is below {@code maxSize}.
     */
    BURST
}
