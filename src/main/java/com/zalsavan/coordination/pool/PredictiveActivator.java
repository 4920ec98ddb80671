package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predictive activator that monitors pool usage patterns and auto-pre-warms
 * agents when burst load is detected.
 *
 * <p>Analyzes recent activation counts over a configurable time window.
 * If the activation rate exceeds {@code burstThreshold} (or pool exhaustion
 * occurs), the activator automatically pre-warms additional agents.
 *
 * <pre>{@code
 * PredictiveActivator activator = PredictiveActivator.builder()
 *     .pool(pool)
 *     .windowSize(60)
 *     .burstThreshold(5)
 *     .preWarmCount(3)
 *     .analyzeInterval(10)
 *     .build();
 *
 * activator.start();
 * // ... use pool ...
 * activator.stop();
 * }</pre>
 *
 * @see LazyAgentPool
 * @see PredictiveActivator.Builder
 */
public final class PredictiveActivator implements PoolListener {

    private static final Logger logger = LoggerFactory.getLogger(PredictiveActivator.class);

    private final LazyAgentPool pool;
    private final int windowSizeSeconds;
    private final int burstThreshold;
    private final int preWarmCount;
    private final long analyzeIntervalSeconds;
    private final ConcurrentLinkedDeque<Long> activationTimes;
    private final ConcurrentLinkedDeque<Long> exhaustionTimes;
    private ScheduledExecutorService analyzer;
    private final AtomicBoolean running;

    private PredictiveActivator(Builder builder) {
        this.pool = builder.pool;
        this.windowSizeSeconds = builder.windowSizeSeconds;
        this.burstThreshold = builder.burstThreshold;
        this.preWarmCount = builder.preWarmCount;
        this.analyzeIntervalSeconds = builder.analyzeIntervalSeconds;
        this.activationTimes = new ConcurrentLinkedDeque<>();
        this.exhaustionTimes = new ConcurrentLinkedDeque<>();
        this.running = new AtomicBoolean(false);

        // Register as a pool listener to track activations and exhaustions
        pool.addListener(this);
    }

    @Override
    public void onActivated(Agent agent) {
        activationTimes.addLast(System.currentTimeMillis());
    }

    @Override
    public void onExhausted() {
        exhaustionTimes.addLast(System.currentTimeMillis());
        logger.info("Pool exhaustion detected, scheduling immediate pre-warm");
    }

    /**
     * Start the predictive activator's background analysis.
     */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            return; // already running
        }

        // Re-register the listener a previous stop() removed, without doubling the constructor's registration
        pool.removeListener(this);
        pool.addListener(this);

        this.analyzer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "predictive-activator");
            t.setDaemon(true);
            return t;
        });

        analyzer.scheduleAtFixedRate(
                this::analyze,
                analyzeIntervalSeconds,
                analyzeIntervalSeconds,
                TimeUnit.SECONDS);

        logger.debug("PredictiveActivator started (window={}s, threshold={}, preWarm={})",
                windowSizeSeconds, burstThreshold, preWarmCount);
    }

    /**
     * Stop the background analysis.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return; // not running
        }

        if (analyzer != null) {
            analyzer.shutdownNow();
            analyzer = null;
        }

        pool.removeListener(this);
        logger.debug("PredictiveActivator stopped");
    }

    /**
     * Check if the activator is currently running.
     *
     * @return true if started and not stopped
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Analyze recent activation patterns and pre-warm if needed.
     * Called periodically by the background scheduler.
     */
    void analyze() {
        try {
            long now = System.currentTimeMillis();
            long windowStart = now - (windowSizeSeconds * 1000L);

            // Evict old entries outside the window
            evictOlderThan(activationTimes, windowStart);
            evictOlderThan(exhaustionTimes, windowStart);

            int recentActivations = activationTimes.size();
            int recentExhaustions = exhaustionTimes.size();

            // Check burst condition
            if (recentActivations >= burstThreshold || recentExhaustions > 0) {
                PoolMetrics metrics = pool.getMetrics();
                int available = metrics.idle();

                // Only pre-warm if we don't have enough idle agents
                if (available < preWarmCount) {
                    int toWarm = preWarmCount - available;
                    logger.info("Predictive pre-warm: {} activations in window, {} exhaustions, "
                                    + "warming {} agents",
                            recentActivations, recentExhaustions, toWarm);
                    int warmed = pool.preWarm(toWarm);
                    logger.debug("Pre-warmed {} agents (requested {})", warmed, toWarm);
                }
            }
        } catch (Exception e) {
            logger.warn("Error during predictive analysis", e);
        }
    }

    /**
     * Get the count of recent activations within the current window.
     *
     * @return number of activations in the analysis window
     */
    public int recentActivationCount() {
        long windowStart = System.currentTimeMillis() - (windowSizeSeconds * 1000L);
        evictOlderThan(activationTimes, windowStart);
        return activationTimes.size();
    }

    /**
     * Get the count of recent pool exhaustion events within the current window.
     *
     * @return number of exhaustion events in the analysis window
     */
    public int recentExhaustionCount() {
        long windowStart = System.currentTimeMillis() - (windowSizeSeconds * 1000L);
        evictOlderThan(exhaustionTimes, windowStart);
        return exhaustionTimes.size();
    }

    /**
     * Evict entries older than the given timestamp from a deque.
     */
    private void evictOlderThan(ConcurrentLinkedDeque<Long> deque, long threshold) {
        while (!deque.isEmpty()) {
            Long oldest = deque.peekFirst();
            if (oldest == null || oldest >= threshold) {
                break;
            }
            deque.pollFirst();
        }
    }

    /**
     * Create a new builder for configuring a {@link PredictiveActivator}.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link PredictiveActivator}.
     */
    public static class Builder {
        private LazyAgentPool pool;
        private int windowSizeSeconds = 60;
        private int burstThreshold = 5;
        private int preWarmCount = 3;
        private long analyzeIntervalSeconds = 10;

        Builder() {
        }

        /**
         * Set the agent pool to monitor.
         *
         * @param pool the LazyAgentPool instance
         * @return this builder for chaining
         */
        public Builder pool(LazyAgentPool pool) {
            this.pool = pool;
            return this;
        }

        /**
         * Set the analysis window size in seconds.
         *
         * @param seconds the window size (default 60)
         * @return this builder for chaining
         */
        public Builder windowSize(int seconds) {
            this.windowSizeSeconds = seconds;
            return this;
        }

        /**
         * Set the burst threshold that triggers pre-warming.
         *
         * @param threshold number of activations within the window (default 5)
         * @return this builder for chaining
         */
        public Builder burstThreshold(int threshold) {
            this.burstThreshold = threshold;
            return this;
        }

        /**
         * Set how many agents to pre-warm on burst detection.
         *
         * @param count number of agents to warm (default 3)
         * @return this builder for chaining
         */
        public Builder preWarmCount(int count) {
            this.preWarmCount = count;
            return this;
        }

        /**
         * Set the analysis interval in seconds.
         *
         * @param seconds interval between analysis runs (default 10)
         * @return this builder for chaining
         */
        public Builder analyzeInterval(long seconds) {
            this.analyzeIntervalSeconds = seconds;
            return this;
        }

        /**
         * Build the {@link PredictiveActivator}.
         *
         * @return a configured activator
         * @throws NullPointerException if pool is not set
         * @throws IllegalArgumentException if any numeric parameter is invalid
         */
        public PredictiveActivator build() {
            Objects.requireNonNull(pool, "LazyAgentPool is required");
            if (windowSizeSeconds <= 0) {
                throw new IllegalArgumentException("windowSize must be > 0");
            }
            if (burstThreshold <= 0) {
                throw new IllegalArgumentException("burstThreshold must be > 0");
            }
            if (preWarmCount <= 0) {
                throw new IllegalArgumentException("preWarmCount must be > 0");
            }
            if (analyzeIntervalSeconds <= 0) {
                throw new IllegalArgumentException("analyzeInterval must be > 0");
            }
            return new PredictiveActivator(this);
        }
    }
}
