package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;

/**
 * Factory for creating new {@link Agent} instances.
 *
 * <p>Used by {@link LazyAgentPool} to create agents on demand.
 * The factory should produce ready-to-use agents.
 *
 * @see LazyAgentPool
 * @see PoolConfig
 */
@FunctionalInterface
public interface AgentFactory {

    /**
     * Create a new agent instance.
     * The returned agent should be in a usable state.
     *
     * @return a new agent instance
     */
    Agent create();
}
