package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;

/**
 * Listener for agent pool lifecycle events.
 *
 * <p>Use this interface to respond to pool events like agent activation,
 * return, destruction, or pool exhaustion. Useful for metrics, logging,
 * and triggering predictive pre-warming.
 *
 * <pre>{@code
 * pool.addListener(new PoolListener() {
 *     @Override
 *     public void onActivated(Agent agent) {
 *         System.out.println("Agent activated: " + agent.getId());
 *     }
 * });
 * }</pre>
 *
 * @see LazyAgentPool
 */
public interface PoolListener {

    /**
     * Called when an agent is checked out from the pool.
     *
     * @param agent the activated agent
     */
    default void onActivated(Agent agent) {
        // no-op default
    }

    /**
     * Called when an agent is returned to the pool.
     *
     * @param agent the returned agent
     */
    default void onReturned(Agent agent) {
        // no-op default
    }

    /**
     * Called when an agent is destroyed (not returned to the pool).
     *
     * @param agent the destroyed agent
     */
    default void onDestroyed(Agent agent) {
        // no-op default
    }

    /**
     * Called when the pool is exhausted and a checkout fails.
     */
    default void onExhausted() {
        // no-op default
    }
}
