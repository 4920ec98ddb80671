/*
 * Runs suppliers through a per-agent circuit breaker with a failure threshold of 2 and checks each
 * degradation strategy once the circuit opens. FALLBACK calls the given fallback, SKIP returns
 * null, CACHED returns the last success and FAIL_FAST throws CircuitOpenException. After the
 * recovery timeout the circuit is half-open, and a success closes it.
 */
package com.zalsavan.coordination.production;

import com.zalsavan.coordination.production.FailureIsolator.CircuitState;
import com.zalsavan.coordination.production.FailureIsolator.DegradationStrategy;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class FailureIsolatorTest {

    final AtomicInteger runs = new AtomicInteger();
    /**
     * Counts how many times the supplier actually runs, so the test can tell when an open circuit
     * skips it.
     */
    final Supplier<String> failing = () -> {
        runs.incrementAndGet();
        throw new IllegalStateException("x");
    };

    static FailureIsolator isolator(DegradationStrategy strategy, Duration recovery) {
        return FailureIsolator.builder().failureThreshold(2).recoveryTimeout(recovery).degradationStrategy(strategy).build();
    }

    @Test
    void opensAfterThresholdAndServesTheFallback() {
        FailureIsolator isolator = isolator(DegradationStrategy.FALLBACK, Duration.ofMinutes(1));

        assertEquals("x", assertThrows(IllegalStateException.class,
                () -> isolator.execute("a", failing, () -> "fb")).getMessage());
        // The second failure reaches the threshold, opens the circuit and already returns the
        // fallback.
        assertEquals("fb", isolator.execute("a", failing, () -> "fb"));
        assertEquals(CircuitState.OPEN, isolator.state("a"));
        assertEquals("fb", isolator.execute("a", failing, () -> "fb"));
        // Only two runs: the third call met the open circuit and never invoked the supplier.
        assertEquals(2, runs.get());
        // Circuits are kept per agent id, so b is unaffected.
        assertEquals(CircuitState.CLOSED, isolator.state("b"));

        isolator.reset("a");
        assertEquals(CircuitState.CLOSED, isolator.state("a"));
        assertEquals(0, isolator.failureCount("a"));
    }

    @Test
    void halfOpenCircuitClosesOnSuccess() throws InterruptedException {
        FailureIsolator isolator = isolator(DegradationStrategy.SKIP, Duration.ofMillis(20));
        // A success before the failures does not stop the two failures from opening the circuit.
        isolator.execute("a", () -> "ok", null);
        assertThrows(IllegalStateException.class, () -> isolator.execute("a", failing, null));
        assertNull(isolator.execute("a", failing, null));
        // Sleeping 30 ms outlasts the 20 ms recovery timeout.
        Thread.sleep(30);

        assertEquals(CircuitState.HALF_OPEN, isolator.state("a"));
        assertEquals("ok", isolator.execute("a", () -> "ok", null));
        assertEquals(CircuitState.CLOSED, isolator.state("a"));
    }

    @Test
    void cachedAndFailFastStrategies() {
        FailureIsolator cached = isolator(DegradationStrategy.CACHED, Duration.ofMinutes(1));
        cached.execute("a", () -> "last", null);
        assertThrows(IllegalStateException.class, () -> cached.execute("a", failing, null));
        assertEquals("last", cached.execute("a", failing, null));

        FailureIsolator fast = isolator(DegradationStrategy.FAIL_FAST, Duration.ofMinutes(1));
        assertThrows(IllegalStateException.class, () -> fast.execute("a", failing, null));
        assertEquals("Circuit open for agent: a", assertThrows(FailureIsolator.CircuitOpenException.class,
                () -> fast.execute("a", failing, null)).getMessage());
    }
}
