/*
 * Runs each call made for a named agent through a per-agent circuit that counts failures. Once the
 * count reaches a threshold, the circuit stops calling the action for a recovery period and
 * answers with the configured degradation instead. Circuits are created lazily in a shared
 * concurrent map and hold only a failure count, a trip time and the last successful result. State
 * is never stored but worked out on each read from the trip time and the clock: no trip time means
 * CLOSED, a trip younger than the timeout means OPEN, and an older one means HALF_OPEN.
 */
package com.zalsavan.coordination.production;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Failure isolation with circuit breaker pattern.
 *
 * <p>Prevents cascading failures by isolating failing agents and applying
 * degradation strategies. If an agent fails repeatedly, it is temporarily
 * excluded from execution (circuit OPEN) until it recovers (circuit HALF_OPEN → CLOSED).
 */
public final class FailureIsolator {

    private static final Logger logger = LoggerFactory.getLogger(FailureIsolator.class);

    /**
     * Degradation strategy when agent failures occur.
     */
    public enum DegradationStrategy {
        SKIP,       // Skip this agent
        FALLBACK,   // Use fallback result
        CACHED,     // Use last successful result
        FAIL_FAST   // Fail immediately with CircuitOpenException
    }

    /**
     * Circuit breaker state.
     */
    public enum CircuitState {
        CLOSED,      // Normal operation
        OPEN,        // Failing, isolated
        HALF_OPEN    // Testing recovery
    }

    private final int failureThreshold;
    private final Duration recoveryTimeout;
    private final DegradationStrategy defaultStrategy;
    /**
     * Keyed by agent id; entries are never removed, and reset only clears a circuit's fields.
     */
    private final Map<String, AgentCircuit> circuits;

    private FailureIsolator(Builder builder) {
        this.failureThreshold = builder.failureThreshold;
        this.recoveryTimeout = builder.recoveryTimeout;
        this.defaultStrategy = builder.defaultStrategy;
        this.circuits = new ConcurrentHashMap<>();
    }

    /**
     * Execute action with failure isolation.
     *
     * @param agentId agent identifier
     * @param action the action to execute
     * @param fallback fallback value if circuit open
     * @return action result or fallback
     */
    public <T> T execute(String agentId, Supplier<T> action, Supplier<T> fallback) {
        // computeIfAbsent creates the circuit atomically, so concurrent first calls for one agent
        // share the same circuit.
        AgentCircuit circuit = circuits.computeIfAbsent(agentId, k -> new AgentCircuit());

        CircuitState state = circuit.state();

        // Only OPEN skips the action; a HALF_OPEN circuit lets the call through as a trial.
        if (state == CircuitState.OPEN) {
            logger.debug("Circuit OPEN for agent {}, applying degradation: {}", agentId, defaultStrategy);
            return applyDegradation(agentId, circuit, fallback);
        }

        try {
            T result = action.get();
            // A success clears both the failure count and the trip time, which closes the circuit,
            // and caches the result for the CACHED strategy.
            circuit.recordSuccess(result);
            return result;
        } catch (Exception e) {
            circuit.recordFailure();
            logger.warn("Agent {} failed (failures: {}/{}): {}",
                    agentId, circuit.failures.get(), failureThreshold, e.getMessage());

            // With a threshold of 3, the first two failures rethrow and the third trips the
            // circuit and returns the degraded value instead of throwing. A failed HALF_OPEN trial
            // still has a count at or above the threshold, because tripping does not reset it, so
            // it re-trips at once with a fresh trip time.
            if (circuit.failures.get() >= failureThreshold) {
                circuit.trip();
                logger.warn("Circuit TRIPPED for agent {} (threshold: {})", agentId, failureThreshold);
                return applyDegradation(agentId, circuit, fallback);
            }

            // Rethrows the original exception; only unchecked exceptions can reach here because
            // Supplier.get declares none.
            throw e;
        }
    }

    /**
     * Get circuit state for agent.
     */
    public CircuitState state(String agentId) {
        AgentCircuit circuit = circuits.get(agentId);
        // Unknown agents report CLOSED without creating a circuit.
        return circuit != null ? circuit.state() : CircuitState.CLOSED;
    }

    /**
     * Reset circuit for agent (force close).
     */
    public void reset(String agentId) {
        // Clears the count and trip time but keeps the cached last result; an unknown agent is a
        // no-op.
        AgentCircuit circuit = circuits.get(agentId);
        if (circuit != null) {
            circuit.reset();
            logger.info("Circuit manually reset for agent {}", agentId);
        }
    }

    /**
     * Get failure count for agent.
     */
    public int failureCount(String agentId) {
        AgentCircuit circuit = circuits.get(agentId);
        return circuit != null ? circuit.failures.get() : 0;
    }

    /**
     * SKIP and a missing fallback both yield null. CACHED returns the last successful value
     * through an unchecked cast, or null if the agent never succeeded. FAIL_FAST throws instead of
     * returning, even on the call that trips.
     */
    private <T> T applyDegradation(String agentId, AgentCircuit circuit, Supplier<T> fallback) {
        return switch (defaultStrategy) {
            case SKIP -> null;
            case FALLBACK -> fallback != null ? fallback.get() : null;
            case CACHED -> (T) circuit.lastSuccessResult;
            case FAIL_FAST -> throw new CircuitOpenException("Circuit open for agent: " + agentId);
        };
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class CircuitOpenException extends RuntimeException {
        public CircuitOpenException(String message) {
            super(message);
        }
    }

    private class AgentCircuit {
        final AtomicInteger failures = new AtomicInteger(0);
        /**
         * Null while closed; set on trip and compared against recoveryTimeout on every state read.
         */
        volatile Instant tripTime;
        /**
         * Overwritten on every success with whatever the action returned, including null.
         */
        volatile Object lastSuccessResult;

        CircuitState state() {
            if (tripTime == null) {
                return CircuitState.CLOSED;
            }

            // A trip 30 seconds ago with the default 30-second timeout compares equal, so the
            // circuit already counts as HALF_OPEN.
            if (Duration.between(tripTime, Instant.now()).compareTo(recoveryTimeout) >= 0) {
                return CircuitState.HALF_OPEN;
            }

            return CircuitState.OPEN;
        }

        void recordSuccess(Object result) {
            failures.set(0);
            tripTime = null;
            lastSuccessResult = result;
        }

        void recordFailure() {
            failures.incrementAndGet();
        }

        void trip() {
            tripTime = Instant.now();
        }

        void reset() {
            failures.set(0);
            tripTime = null;
        }
    }

    public static class Builder {
        /**
         * By default the circuit trips after 3 failures, allows a trial after 30 seconds and
         * degrades to the caller's fallback.
         */
        private int failureThreshold = 3;
        private Duration recoveryTimeout = Duration.ofSeconds(30);
        private DegradationStrategy defaultStrategy = DegradationStrategy.FALLBACK;

        public Builder failureThreshold(int threshold) {
            this.failureThreshold = threshold;
            return this;
        }

        public Builder recoveryTimeout(Duration timeout) {
            this.recoveryTimeout = timeout;
            return this;
        }

        public Builder degradationStrategy(DegradationStrategy strategy) {
            this.defaultStrategy = strategy;
            return this;
        }

        /**
         * The setters do no checks, so an invalid threshold or a null timeout is only reported
         * when build is called.
         */
        public FailureIsolator build() {
            if (failureThreshold <= 0) {
                throw new IllegalArgumentException("failureThreshold must be > 0");
            }
            Objects.requireNonNull(recoveryTimeout);
            return new FailureIsolator(this);
        }
    }
}
