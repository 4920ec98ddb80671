/*
 * Tests the life cycle of AgentThread: running agents under a resource quota, parent and child
 * threads, and the pause, resume, complete and cancel rules. It also covers failure with a bounded
 * number of retries, typed replies parsed from JSON, checkpoint save and restore, and quota
 * equality. Agents sit on stub LLM clients with fixed replies. MemoryCheckpointer keeps
 * checkpoints in a map so tests can inspect what was written, and ThreadManagerTest reuses it.
 */
package com.zalsavan.thread;

import com.zalsavan.agents.Agent;
import com.zalsavan.state.Checkpointer;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AgentThreadTest {

    /** Keeps every checkpoint in memory; the latest one per thread answers a null checkpoint id. */
    static class MemoryCheckpointer implements Checkpointer {
        /**
         * Each thread id maps to a list that keeps its checkpoints in the order they were put.
         */
        final Map<String, List<CheckpointTuple>> saved = new HashMap<>();

        public void put(String threadId, String checkpointId, Map<String, Object> state, Map<String, Object> metadata) {
            saved.computeIfAbsent(threadId, k -> new ArrayList<>()).add(new CheckpointTuple(threadId, checkpointId, state, metadata));
        }

        public CheckpointTuple getTuple(String threadId, String checkpointId) {
            List<CheckpointTuple> list = saved.getOrDefault(threadId, List.of());
            // With a null id every checkpoint matches, and reduce((a, b) -> b) keeps the last,
            // which is the latest. With an id it keeps the last match. An unknown thread or id
            // yields null.
            return list.stream().filter(c -> checkpointId == null || c.checkpointId().equals(checkpointId))
                    .reduce((a, b) -> b).orElse(null);
        }
    }

    static Agent agent(String reply) {
        // Every agent built here has id "a" and replies with the given text whatever the prompt.
        return new Agent("a", "a", new StubLLMClient("a", p -> reply));
    }

    static ThreadSpec spec(ResourceQuota quota) {
        return ThreadSpec.builder().name("t").quota(quota).build();
    }

    @Test
    void runsUnderAQuotaUntilItIsExceeded() {
        // The limit of 5 tokens is checked before a call, so one call can push usage past it.
        AgentThread thread = ThreadManager.create().createThread(spec(ResourceQuota.builder().maxTokens(5).build()));
        Agent agent = agent("ok ok o");

        assertEquals("ok ok o", thread.execute(agent, "hello world!"));
        // Prompt and reply together count as 4 tokens. Prompt "abcd" with the same reply then adds
        // 2 more.
        assertEquals(4, thread.getUsage().getTotalTokens());
        thread.execute(agent, "abcd", String.class);
        assertEquals(6, thread.getUsage().getTotalTokens());
        // Usage is already 6, over the limit of 5, so the next call is refused with quota type
        // "tokens". The thread is paused rather than failed.
        ThreadException.QuotaExceededException e = assertThrows(ThreadException.QuotaExceededException.class,
                () -> thread.execute(agent, "more"));
        assertEquals("Token limit exceeded: 6/5", e.getMessage());
        assertEquals("tokens", e.getQuotaType());
        assertEquals(ThreadState.PAUSED, thread.getThreadState());
    }

    @Test
    void childrenInheritStateAndAreCancelledWithTheParent() {
        AgentThread parent = AgentThread.create(spec(ResourceQuota.builder().maxChildThreads(1).build()));
        parent.setState("inherited", "yes");
        // maxChildThreads(1) allows this child and refuses a second. The child copies the parent's
        // state.
        AgentThread child = parent.createChild(ThreadSpec.defaults());

        assertEquals("yes", child.getState("inherited"));
        assertEquals("Max child threads exceeded: 1",
                assertThrows(ThreadException.class, () -> parent.createChild(ThreadSpec.defaults())).getMessage());
        // Cancelling the parent also cancels the child.
        parent.cancel();
        assertEquals(ThreadState.CANCELLED, child.getThreadState());
        assertSame(parent, child.getParent().orElseThrow());
        assertNull(AgentThread.create(ThreadSpec.builder().build()).createChild(
                ThreadSpec.builder().inheritParentState(false).build()).getState("inherited"));
    }

    @Test
    void pauseResumeAndCompleteFollowTheStateRules() {
        AgentThread thread = AgentThread.create(ThreadSpec.defaults());
        // A freshly created thread cannot be paused; its first execute makes it running.
        assertThrows(ThreadException.class, thread::pause);
        thread.execute(agent("r"), "m");
        thread.pause();
        assertEquals(ThreadState.PAUSED, thread.getThreadState());
        thread.resume();
        assertEquals(ThreadState.RUNNING, thread.getThreadState());
        // Resuming a thread that is already running throws.
        assertThrows(ThreadException.class, thread::resume);

        thread.complete();
        assertEquals(ThreadState.COMPLETED, thread.getThreadState());
        // cancel on a completed thread leaves it COMPLETED, and a completed thread refuses further
        // execution.
        thread.cancel();
        assertEquals(ThreadState.COMPLETED, thread.getThreadState());
        assertEquals("Thread cannot execute in state: COMPLETED",
                assertThrows(ThreadException.class, () -> thread.execute(agent("r"), "m")).getMessage());
    }

    @Test
    void aFailedCallFailsTheThreadWhichResumesUntilRetriesRunOut() {
        // maxRetries 1 allows exactly one resume after a failure.
        AgentThread thread = AgentThread.create(ThreadSpec.builder().maxRetries(1).build());
        Agent broken = new Agent("b", "b", new StubLLMClient("b", p -> {
            throw new IllegalStateException("down");
        }));

        // The stub's exception is wrapped as "Execution failed" and stays reachable through
        // getLastError.
        ThreadException e = assertThrows(ThreadException.class, () -> thread.execute(broken, "m"));
        assertEquals("Execution failed", e.getMessage());
        assertEquals(ThreadState.FAILED, thread.getThreadState());
        assertEquals("down", thread.getLastError().orElseThrow().getMessage());
        thread.resume();
        // Resuming a failed thread counts one retry.
        assertEquals(1, thread.getRetryCount());
        assertThrows(ThreadException.class, () -> thread.execute(broken, "m"));
        // After the second failure the retry count already equals the maximum of 1, so resume is
        // refused.
        assertEquals("Max retries exceeded: 1", assertThrows(ThreadException.class, thread::resume).getMessage());
    }

    record Answer(String value) {
    }

    @Test
    void structuredRepliesAreParsedAsJson() {
        AgentThread thread = AgentThread.create(ThreadSpec.defaults());
        // With a target class the reply is parsed as JSON into the record; a reply that is not
        // JSON throws ThreadException.
        assertEquals(new Answer("42"), thread.execute(agent("{\"value\":\"42\"}"), "q", Answer.class));
        assertThrows(ThreadException.class, () -> thread.execute(agent("not json"), "q", Answer.class));
    }

    @Test
    void checkpointsAreWrittenAndRestored() {
        MemoryCheckpointer store = new MemoryCheckpointer();
        // withId binds the thread to id "t1" and to the in-memory store.
        AgentThread thread = AgentThread.withId("t1", ThreadSpec.defaults(), store);
        List<ThreadEvent> created = new ArrayList<>();
        thread.addListener(e -> { if (e.type() == ThreadEvent.EventType.CHECKPOINT_CREATED) created.add(e); });
        Agent agent = agent("r");
        for (int i = 0; i < 5; i++) {
            thread.execute(agent, "m");
        }
        // After five executions the store holds a single checkpoint, and a single creation event
        // was seen.
        assertEquals(1, store.saved.get("t1").size());
        assertEquals(1, created.size());
        thread.setState("k", 1);
        // Pausing writes a checkpoint holding k=1 and the PAUSED state, so setting 2 afterwards is
        // undone by restore.
        thread.pause();
        thread.setState("k", 2);

        thread.restore();
        assertEquals(1, (int) thread.getState("k"));
        assertEquals("PAUSED", store.getTuple("t1", null).state().get("state"));
        // The store has nothing under "t2", so restore fails with that message.
        assertEquals("No checkpoint found for thread: t2",
                assertThrows(ThreadException.class, () -> AgentThread.withId("t2", ThreadSpec.defaults(), store).restore()).getMessage());
        // A thread from create is built without a store, so restore throws.
        assertThrows(ThreadException.class, () -> AgentThread.create(ThreadSpec.defaults()).restore());
    }

    @Test
    void aNullStateValueIsReadBackAndInherited() {
        AgentThread parent = AgentThread.create(ThreadSpec.defaults());
        // A null value is kept as a present key, and a child copies it too.
        parent.setState("empty", null);
        assertTrue(parent.getState().containsKey("empty"));
        assertTrue(parent.createChild(ThreadSpec.defaults()).getState().containsKey("empty"));
    }

    @Test
    void quotasDifferingInMemoryOrConcurrentToolsAreNotEqual() {
        // Equality takes memory bytes and concurrent tools into account, so changing either from
        // the defaults breaks it.
        assertNotEquals(ResourceQuota.defaults(), ResourceQuota.builder().maxMemoryBytes(1).build());
        assertNotEquals(ResourceQuota.defaults(), ResourceQuota.builder().maxConcurrentTools(1).build());
    }
}
