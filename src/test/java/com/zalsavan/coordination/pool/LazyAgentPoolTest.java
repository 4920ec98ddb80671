/*
 * Exercises a lazily filled agent pool. Checkouts create agents on demand up to a maximum, and
 * closed handles give agents back for reuse. Idle agents above the minimum are evicted after a
 * timeout, and closing the pool stops its agents and refuses further work. A predictive activator
 * watches checkouts and pre-warms agents after a burst.
 */
package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class LazyAgentPoolTest {

    final AtomicInteger made = new AtomicInteger();
    /**
     * Each call makes a new agent with the ids a1, a2 and so on; its stub replies with its id, a
     * colon and the prompt.
     */
    final AgentFactory factory = () -> {
        String id = "a" + made.incrementAndGet();
        return new Agent(id, id, new StubLLMClient(id, p -> id + ":" + p));
    };

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 60 tries, about three seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void exhaustedPoolRefusesAndReturnedAgentIsReused() {
        AtomicInteger exhausted = new AtomicInteger();
        LazyAgentPool pool = LazyAgentPool.builder().factory(factory).maxSize(2)
                .listener(new PoolListener() {
                    public void onExhausted() {
                        exhausted.incrementAndGet();
                    }
                }).build();

        AgentHandle h1 = pool.checkout();
        pool.checkout();
        // The third checkout exceeds maxSize 2, so it throws and the listener's onExhausted fires
        // once.
        IllegalStateException e = assertThrows(IllegalStateException.class, pool::checkout);
        assertEquals("Pool exhausted: max size 2 reached", e.getMessage());
        assertEquals(1, exhausted.get());

        assertEquals("a1:task", h1.execute("task"));
        h1.close();
        // Closing an already closed handle does not throw.
        h1.close();
        assertEquals(new PoolMetrics(1, 1, 2, 0, 2), pool.getMetrics());
        // A closed handle refuses further execute calls.
        assertThrows(IllegalStateException.class, () -> h1.execute("again"));
        try (AgentHandle h3 = pool.checkout()) {
            // The returned a1 is reused rather than a new agent being made.
            assertEquals("a1", h3.getAgent().id());
        }
        pool.close();
    }

    @Test
    void prewarmedPoolWarmsUpToMaxAndEvictsDownToMinIdle() throws InterruptedException {
        LazyAgentPool pool = LazyAgentPool.builder().factory(factory).minIdle(1).maxSize(3)
                .idleTimeout(1, TimeUnit.MILLISECONDS).policy(ActivationPolicy.PREWARMED).build();
        // PREWARMED with minIdle 1 creates one idle agent at build time.
        assertEquals(1, pool.getMetrics().idle());
        // Asking for 5 creates only 2, because maxSize 3 caps the pool.
        assertEquals(2, pool.preWarm(5));

        // The 1 ms idle timeout evicts the extra agents until minIdle 1 remains, which destroys 2.
        await(() -> pool.getMetrics().idle() == 1);
        assertEquals(2, pool.getMetrics().totalDestroyed());
        pool.close();
    }

    @Test
    void closedPoolStopsAgentsAndRefusesCheckouts() {
        AtomicInteger stopped = new AtomicInteger();
        // An anonymous Agent subclass with no LLM client that counts its stop calls.
        LazyAgentPool pool = LazyAgentPool.builder().factory(() -> new Agent("s", "s", null) {
            @Override
            public void stop() {
                stopped.incrementAndGet();
            }
        }).build();
        AgentHandle handle = pool.checkout();
        pool.close();

        // Closing the pool stops the agent even though its handle is still checked out.
        assertEquals(1, stopped.get());
        assertEquals("Pool is closed", assertThrows(IllegalStateException.class, pool::checkout).getMessage());
        assertEquals(0, pool.preWarm(1));
        handle.close();
        // Returning the handle after close neither stops the agent again nor adds a second
        // destruction.
        assertEquals(1, stopped.get());
        assertEquals(1, pool.getMetrics().totalDestroyed());
    }

    @Test
    void activatorPreWarmsAfterABurstOfCheckouts() throws InterruptedException {
        LazyAgentPool pool = LazyAgentPool.builder().factory(factory).maxSize(10).build();
        // With a burst threshold of 2, the two checkouts below trigger pre-warming of three idle
        // agents.
        PredictiveActivator activator = PredictiveActivator.builder().pool(pool)
                .burstThreshold(2).preWarmCount(3).analyzeInterval(1).build();
        activator.start();
        pool.checkout();
        pool.checkout();

        assertEquals(2, activator.recentActivationCount());
        await(() -> pool.getMetrics().idle() == 3);
        activator.stop();
        assertFalse(activator.isRunning());
        pool.close();
    }

    @Test
    void restartedActivatorRecordsActivationsAgain() {
        LazyAgentPool pool = LazyAgentPool.builder().factory(factory).build();
        PredictiveActivator activator = PredictiveActivator.builder().pool(pool).build();
        activator.start();
        activator.stop();
        activator.start();
        // After a stop and a new start, the activator must still record checkouts.
        pool.checkout();

        assertEquals(1, activator.recentActivationCount());
        activator.stop();
        pool.close();
    }
}
