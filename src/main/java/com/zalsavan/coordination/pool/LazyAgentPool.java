package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazy pool of {@link Agent} instances.
 *
 * <p>Provides on-demand activation, periodic eviction of idle agents above
 * {@code minIdle}, metrics tracking, and pre-warming.
 *
 * <pre>{@code
 * LazyAgentPool pool = LazyAgentPool.builder()
 *     .factory(() -> AgentDsl.create()...build())
 *     .minIdle(2)
 *     .maxSize(10)
 *     .idleTimeout(30, TimeUnit.SECONDS)
 *     .policy(ActivationPolicy.PREWARMED)
 *     .build();
 *
 * try (AgentHandle handle = pool.checkout()) {
 *     String result = handle.execute("Your task");
 * }
 *
 * pool.close();
 * }</pre>
 *
 * @see AgentFactory
 * @see PoolConfig
 * @see AgentHandle
 * @see PoolMetrics
 */
public class LazyAgentPool implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(LazyAgentPool.class);

    private final AgentFactory factory;
    private final PoolConfig config;
    private final ConcurrentLinkedDeque<Agent> idleAgents;
    private final Set<Agent> activeAgents;
    private final AtomicInteger totalCreated;
    private final AtomicInteger totalDestroyed;
    private final AtomicInteger peakActive;
    private final ScheduledExecutorService evictor;
    private final CopyOnWriteArrayList<PoolListener> listeners;
    private volatile boolean closed;

    private LazyAgentPool(AgentFactory factory, PoolConfig config, List<PoolListener> initialListeners) {
        this.factory = factory;
        this.config = config;
        this.idleAgents = new ConcurrentLinkedDeque<>();
        this.activeAgents = ConcurrentHashMap.newKeySet();
        this.totalCreated = new AtomicInteger(0);
        this.totalDestroyed = new AtomicInteger(0);
        this.peakActive = new AtomicInteger(0);
        this.listeners = new CopyOnWriteArrayList<>(initialListeners);
        this.closed = false;

        // Pre-warm if configured
        if (config.activationPolicy() == ActivationPolicy.PREWARMED && config.minIdle() > 0) {
            for (int i = 0; i < config.minIdle(); i++) {
                Agent agent = factory.create();
                totalCreated.incrementAndGet();
                idleAgents.offerLast(agent);
            }
            logger.debug("Pre-warmed pool with {} agents", config.minIdle());
        }

        // Start eviction task
        this.evictor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-pool-evictor");
            t.setDaemon(true);
            return t;
        });
        long evictionInterval = Math.max(config.idleTimeoutMs() / 2, 1000);
        evictor.scheduleAtFixedRate(
                this::evict,
                evictionInterval,
                evictionInterval,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Check out an agent from the pool.
     *
     * <p>If an idle agent is available, it is returned immediately.
     * If no idle agent is available and the pool is below max size,
     * a new agent is created.
     * If the pool is at max size, listeners are notified of exhaustion
     * and an exception is thrown.
     *
     * @return a handle to the checked-out agent
     * @throws IllegalStateException if the pool has been closed or is exhausted
     */
    public synchronized AgentHandle checkout() {
        if (closed) {
            throw new IllegalStateException("Pool is closed");
        }

        Agent agent = idleAgents.pollFirst();
        if (agent == null) {
            // No idle agent available
            if (activeAgents.size() + idleAgents.size() >= config.maxSize()) {
                listeners.forEach(PoolListener::onExhausted);
                throw new IllegalStateException(
                        "Pool exhausted: max size " + config.maxSize() + " reached");
            }
            agent = factory.create();
            totalCreated.incrementAndGet();
        }

        activeAgents.add(agent);
        updatePeak();
        Agent checkedOut = agent;
        listeners.forEach(l -> l.onActivated(checkedOut));
        return new AgentHandle(checkedOut, this::checkin);
    }

    /**
     * Return an agent to the pool (internal callback).
     */
    synchronized void checkin(Agent agent) {
        if (closed) {
            // close() has already destroyed the agents that were checked out then
            if (activeAgents.remove(agent)) {
                destroyAgent(agent);
            }
            return;
        }
        activeAgents.remove(agent);
        if (idleAgents.size() >= config.maxSize()) {
            destroyAgent(agent);
        } else {
            idleAgents.offerLast(agent);
            listeners.forEach(l -> l.onReturned(agent));
        }
    }

    /**
     * Destroy an agent, stopping it and notifying listeners.
     */
    private void destroyAgent(Agent agent) {
        try {
            agent.stop();
        } catch (Exception e) {
            logger.debug("Error stopping agent during pool destruction: {}", e.toString());
        }
        totalDestroyed.incrementAndGet();
        listeners.forEach(l -> l.onDestroyed(agent));
    }

    /**
     * Update peak active counter.
     */
    private void updatePeak() {
        int current = activeAgents.size();
        peakActive.updateAndGet(prev -> Math.max(prev, current));
    }

    /**
     * Evict idle agents in excess of {@code minIdle}.
     */
    private void evict() {
        try {
            int idleCount = idleAgents.size();
            int toEvict = idleCount - config.minIdle();

            // Idle time is not tracked per agent; agents above minIdle
            // are removed from the tail of the deque.
            if (toEvict <= 0) {
                return;
            }

            for (int i = 0; i < toEvict; i++) {
                Agent agent = idleAgents.pollLast();
                if (agent == null) {
                    break;
                }
                destroyAgent(agent);
                logger.debug("Evicted idle agent from pool (idle was {})", idleCount);
            }
        } catch (Exception e) {
            logger.warn("Error during pool eviction", e);
        }
    }

    /**
     * Pre-warm the pool by creating new idle agents.
     *
     * <p>Up to {@code count} new agents are created, stopping when the pool
     * reaches max size.
     *
     * @param count number of agents to create
     * @return the number of agents actually created (may be fewer than count if at max)
     */
    public synchronized int preWarm(int count) {
        if (closed || count <= 0) {
            return 0;
        }
        int created = 0;
        for (int i = 0; i < count && (activeAgents.size() + idleAgents.size()) < config.maxSize(); i++) {
            Agent agent = factory.create();
            totalCreated.incrementAndGet();
            idleAgents.offerLast(agent);
            created++;
        }
        if (created > 0) {
            logger.debug("Pre-warmed {} agents (total idle: {})", created, idleAgents.size());
        }
        return created;
    }

    /**
     * Get current pool metrics.
     *
     * @return a snapshot of pool statistics
     */
    public PoolMetrics getMetrics() {
        return new PoolMetrics(
                activeAgents.size(),
                idleAgents.size(),
                totalCreated.get(),
                totalDestroyed.get(),
                peakActive.get());
    }

    /**
     * Add a listener for pool lifecycle events.
     *
     * @param listener the listener to add
     */
    public void addListener(PoolListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(PoolListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shut down the pool, stopping all agents and cancelling the evictor.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        evictor.shutdownNow();

        // Stop all idle agents
        Agent agent;
        while ((agent = idleAgents.pollFirst()) != null) {
            destroyAgent(agent);
        }

        // Stop active agents
        List<Agent> active = new ArrayList<>(activeAgents);
        active.forEach(this::destroyAgent);
        activeAgents.clear();

        logger.debug("Agent pool closed. Created={}, Destroyed={}", totalCreated.get(), totalDestroyed.get());
    }

    /**
     * Create a new builder for configuring an {@link LazyAgentPool}.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link LazyAgentPool}.
     */
    public static class Builder {
        private AgentFactory factory;
        private int minIdle = 0;
        private int maxSize = 10;
        private long idleTimeoutMs = 60_000L;
        private ActivationPolicy policy = ActivationPolicy.ON_DEMAND;
        private final List<PoolListener> listeners = new ArrayList<>();

        Builder() {
        }

        /**
         * Set the agent factory.
         *
         * @param factory the factory for creating new agents
         * @return this builder for chaining
         */
        public Builder factory(AgentFactory factory) {
            this.factory = factory;
            return this;
        }

        /**
         * Set the minimum idle count to keep warm.
         *
         * @param minIdle minimum number of agents to keep idle
         * @return this builder for chaining
         */
        public Builder minIdle(int minIdle) {
            this.minIdle = minIdle;
            return this;
        }

        /**
         * Set the maximum pool size.
         *
         * @param maxSize maximum agents in the pool
         * @return this builder for chaining
         */
        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Set the idle timeout.
         *
         * @param timeout the timeout value
         * @param unit    the time unit
         * @return this builder for chaining
         */
        public Builder idleTimeout(long timeout, TimeUnit unit) {
            this.idleTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        /**
         * Set the activation policy.
         *
         * @param policy the activation policy
         * @return this builder for chaining
         */
        public Builder policy(ActivationPolicy policy) {
            this.policy = policy;
            return this;
        }

        /**
         * Register an initial pool listener.
         *
         * @param listener the listener
         * @return this builder for chaining
         */
        public Builder listener(PoolListener listener) {
            this.listeners.add(Objects.requireNonNull(listener));
            return this;
        }

        /**
         * Build the pool.
         *
         * @return a configured {@link LazyAgentPool}
         * @throws NullPointerException if the factory is not set
         */
        public LazyAgentPool build() {
            Objects.requireNonNull(factory, "AgentFactory required");
            PoolConfig cfg = new PoolConfig(minIdle, maxSize, idleTimeoutMs, policy);
            return new LazyAgentPool(factory, cfg, listeners);
        }
    }
}
