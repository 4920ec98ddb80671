/*
 * Tests ThreadManager: recovering a thread from its last checkpoint, the rules that refuse
 * recovery or duplicate ids, and the event stream and statistics of a running thread. It also
 * covers the concurrency limit, cleanup of finished threads and shutdown. Checkpoints go to
 * AgentThreadTest.MemoryCheckpointer. Where the builder is used, noCleanup is set and cleanup is
 * invoked explicitly.
 */
package com.zalsavan.thread;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ThreadManagerTest {

    /**
     * Shared agent whose stub always replies "done".
     */
    static final Agent AGENT = new Agent("a", "a", new StubLLMClient("a", p -> "done"));

    @Test
    void recoversACancelledThreadFromItsCheckpoint() {
        ThreadManager manager = ThreadManager.create(new AgentThreadTest.MemoryCheckpointer());
        AgentThread thread = manager.createThread("t1", ThreadSpec.defaults());
        thread.setState("k", 42);
        thread.checkpoint();
        // Cancelling makes t1 inactive, which recovery requires; its checkpoint still holds k=42.
        thread.cancel();

        AgentThread recovered = manager.recoverThread("t1");
        // The recovered thread starts again in CREATED with the checkpointed state and takes t1's
        // place in the manager.
        assertEquals(ThreadState.CREATED, recovered.getThreadState());
        assertEquals(42, (int) recovered.getState("k"));
        assertSame(recovered, manager.getThread("t1").orElseThrow());
        assertEquals("No checkpoint found for thread: nope",
                assertThrows(ThreadException.RecoveryException.class, () -> manager.recoverThread("nope")).getMessage());
    }

    @Test
    void recoveryNeedsACheckpointerAndAnInactiveThread() {
        // A manager built without a checkpointer cannot recover.
        assertThrows(ThreadException.class, () -> ThreadManager.create().recoverThread("t"));
        ThreadManager manager = ThreadManager.create(new AgentThreadTest.MemoryCheckpointer());
        manager.createThread("t", ThreadSpec.defaults());
        // A live thread with the same id blocks both recovery and a second create.
        assertEquals("Thread already active: t",
                assertThrows(ThreadException.class, () -> manager.recoverThread("t")).getMessage());
        assertEquals("Thread already exists: t",
                assertThrows(ThreadException.class, () -> manager.createThread("t", ThreadSpec.defaults())).getMessage());
    }

    @Test
    void monitorsAndCleansUpThreads() {
        ThreadManager manager = ThreadManager.builder().maxConcurrentThreads(1).noCleanup().build();
        List<ThreadEvent.EventType> events = new CopyOnWriteArrayList<>();
        manager.addGlobalListener(e -> events.add(e.type()));
        AgentThread thread = manager.createThread(ThreadSpec.defaults());
        thread.execute(AGENT, "go");

        // One execute emits STARTED and then MESSAGE_PROCESSED to the global listener, in that
        // order.
        assertEquals(List.of(ThreadEvent.EventType.STARTED, ThreadEvent.EventType.MESSAGE_PROCESSED), events);
        // The seven counts are compared as a whole; with one thread that has run once, each
        // nonzero field is 1.
        assertEquals(new ThreadManager.ThreadStats(1, 1, 1, 0, 0, 0, 1), manager.getStats());
        // The limit of one concurrent thread is already taken by the running thread.
        assertEquals("Max concurrent threads exceeded: 1/1",
                assertThrows(ThreadException.class, () -> manager.createThread(ThreadSpec.defaults())).getMessage());

        thread.cancel();
        // Plain cleanup keeps the just-cancelled thread, while forceCleanup removes it.
        manager.cleanup();
        assertTrue(manager.getThread(thread.getThreadId()).isPresent());
        manager.forceCleanup();
        assertTrue(manager.getThread(thread.getThreadId()).isEmpty());

        manager.shutdown();
        // After shutdown the manager refuses new threads.
        assertThrows(ThreadException.class, () -> manager.createThread(ThreadSpec.defaults()));
    }

    @Test
    void cleanupRemovesTerminalThreadsPastRetention() throws InterruptedException {
        // Zero retention makes a terminal thread removable as soon as any time has passed since it
        // ended.
        ThreadManager manager = ThreadManager.builder().threadRetentionPeriod(Duration.ZERO).noCleanup().build();
        AgentThread done = manager.createThread(ThreadSpec.defaults());
        AgentThread live = manager.createThread(ThreadSpec.defaults());
        done.complete();
        // The short sleep lets the clock move past the completion moment before cleanup runs.
        Thread.sleep(5);

        manager.cleanup();
        // Only the thread that never finished remains.
        assertEquals(List.of(live), manager.getAllThreads());
        manager.close();
    }
}
