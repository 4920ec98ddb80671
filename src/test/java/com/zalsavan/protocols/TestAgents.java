/*
 * Supplies agent subclasses for the protocol tests. Recorder is the base and keeps a log of
 * incoming messages. MathAgent adds an arithmetic action to its role. Full, Bc, Ps and Ns differ
 * only in the protocol annotations they carry, so discovery and handler tests can tell them apart
 * by paradigm and topic.
 */
package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.roles.Role;
import com.zalsavan.stubs.StubLLMClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Agents of the protocol tests; each logs what it receives. */
public final class TestAgents {

    /** Logs every delivered AgentMessage (and "add" when its add action runs); its LLM answers "echo:" + prompt. */
    public static class Recorder extends Agent {
        /**
         * CopyOnWriteArrayList lets delivery threads append while a test streams the log without a
         * ConcurrentModificationException. The log holds AgentMessage entries and plain String
         * markers side by side.
         */
        public final List<Object> log = new CopyOnWriteArrayList<>();

        public Recorder(String id, Role... roles) {
            // The id is passed as both of the agent's first two arguments, and the stub client is
            // keyed by the same id.
            super(id, id, new StubLLMClient(id, p -> "echo:" + p), roles);
        }

        @Override
        public void handleMessage(AgentMessage message) {
            log.add(message);
        }

        public List<Map<String, Object>> contents() {
            // Drops the String markers, so only message payloads come back, in arrival order.
            return log.stream().filter(AgentMessage.class::isInstance).map(m -> ((AgentMessage) m).content()).toList();
        }
    }

    /** Plays "MathRole" (domain "math") with action add(x, y). */
    public static class MathAgent extends Recorder {
        public MathAgent(String id) {
            super(id, new Role("MathRole", "math"));
            getRole().action("add", p -> {
                log.add("add");
                // x and y must be present Numbers. For x=1 and y=2 this logs "add" and returns 3.
                // For a Double, intValue truncates, so 1.9 counts as 1.
                return ((Number) p.get("x")).intValue() + ((Number) p.get("y")).intValue();
            });
        }
    }

    /**
     * Carries four protocol annotations, for tests that need one agent reachable over all of them.
     */
    @DirectMessage
    @RequestReply
    @Broadcast(topic = "news")
    @Debate
    public static class Full extends Recorder {
        public Full(String id) {
            super(id);
        }
    }

    @Broadcast(topic = "news")
    public static class Bc extends Recorder {
        public Bc(String id) {
            super(id);
        }
    }

    @PubSub(topics = {"news", "sports"})
    public static class Ps extends Recorder {
        public Ps(String id) {
            super(id);
        }
    }

    /**
     * Uses the same topic as Bc but sets canSubscribe to false. DiscoveryServiceTest still expects
     * it among the "news" agents.
     */
    @Broadcast(topic = "news", canSubscribe = false)
    public static class Ns extends Recorder {
        public Ns(String id) {
            super(id);
        }
    }

    private TestAgents() {
    }
}
