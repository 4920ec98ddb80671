/*
 * Tests ProtocolManager and its handlers against the process-wide DiscoveryService. Managers built
 * for test agents register those agents, resolve receivers by id, and route direct actions,
 * natural-language messages, requests, broadcasts and publications over the in-process transport.
 * Broadcast and pub/sub handlers are also started on their own to check subscription overrides.
 * Each test clears discovery first, so agents registered by one test are not found by the next.
 */
package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.protocols.TestAgents.Bc;
import com.zalsavan.protocols.TestAgents.Full;
import com.zalsavan.protocols.TestAgents.MathAgent;
import com.zalsavan.protocols.TestAgents.Ns;
import com.zalsavan.protocols.TestAgents.Ps;
import com.zalsavan.protocols.TestAgents.Recorder;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.handlers.ProtocolHandler.HandlerException;
import com.zalsavan.protocols.handlers.BroadcastHandler;
import com.zalsavan.protocols.handlers.PubSubHandler;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.InternalTransport;
import com.zalsavan.protocols.transport.TransportMode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolManagerTest {

    /**
     * The singleton is shared by every manager and handler in the run, which is why it must be
     * cleared before each test.
     */
    private final DiscoveryService discovery = DiscoveryService.getInstance();

    @BeforeEach
    void clearDiscovery() {
        discovery.clear();
    }

    /**
     * Returns the agent as its own type, so tests keep access to subclass members such as log and
     * contents().
     */
    private <A extends Agent> A register(A agent) {
        discovery.register(agent);
        return agent;
    }

    private ProtocolManager started(Agent agent) {
        ProtocolManager manager = new ProtocolManager(agent);
        manager.start();
        return manager;
    }

    @Test
    void setsUpParadigmsFromAnnotationsAndDiscoveryUntilStopped() {
        Full a = new Full("a");
        ProtocolManagerHandle manager = new DefaultProtocolManagerFactory().create(a);
        manager.start();
        // The paradigm set comes from the agent's annotations; start registers the agent in
        // discovery and stop removes it.
        assertEquals(Set.of("BROADCAST", "DEBATE", "DIRECT", "REQUEST_REPLY"), manager.getParadigms());
        assertSame(a, discovery.findAgent("a"));
        manager.stop();
        assertNull(discovery.findAgent("a"));
    }

    @Test
    void executesActionInProcessOnAgentAndOnRole() {
        Full a = new Full("a");
        ProtocolManager manager = started(a);
        register(new MathAgent("b"));

        Message reply = manager.executeAction("b", "add", Map.of("x", 1, "y", 2));
        assertTrue(reply.isSuccess());
        assertEquals(3, reply.getResult());
        // The action runs in process on b, and the reply also reaches a, whose first recorded
        // content carries result 3.
        assertEquals(3, a.contents().get(0).get("result"));
        // Naming a role that b has also works, while naming one it lacks gives a failed reply
        // instead of throwing.
        assertEquals(3, manager.executeAction("b", "MathRole", "add", Map.of("x", 1, "y", 2)).getResult());

        Message noRole = manager.executeAction("b", "Chef", "add", Map.of());
        assertFalse(noRole.isSuccess());
        assertEquals("Agent b has no role: Chef", noRole.getContent());
        // An unknown receiver throws, with the discovery miss kept as the cause.
        HandlerException e = assertThrows(HandlerException.class, () -> manager.executeAction("zzz", "add", Map.of()));
        assertEquals("Direct message send failed", e.getMessage());
        assertEquals("Receiver agent not found: zzz", e.getCause().getMessage());
    }

    @Test
    void naturalLanguageMessageIsAnsweredByReceiversLlm() {
        ProtocolManager manager = started(new Full("a"));
        register(new Recorder("b"));
        register(new Agent("n", "n", null));

        Message reply = manager.sendMessage("b", "hi");
        assertTrue(reply.isSuccess());
        // b answers natural language through its LLM client, which replies 'echo:' followed by the
        // text.
        assertEquals("echo:hi", reply.getResult());
        // An agent built with a null LLM client gets a failed reply rather than an exception.
        Message noLlm = manager.sendMessage("n", "hi");
        assertFalse(noLlm.isSuccess());
        assertEquals("Agent n does not have LLM configured for natural language processing", noLlm.getContent());
    }

    @Test
    void requestIsDispatchedToReceiverBeforeItsActionRuns() {
        ProtocolManager manager = started(new Full("a"));
        MathAgent b = register(new MathAgent("b"));

        assertEquals(7, manager.request("b", "add", Map.of("x", 2, "y", 5)).getResult());
        // b logs the incoming request message before the action itself, which shows that dispatch
        // comes first; the message content holds the action, its arguments and success false.
        assertEquals(Map.of("action", "add", "x", 2, "y", 5, "success", false),
                ((AgentMessage) b.log.get(0)).content());
        assertEquals("add", b.log.get(1));
    }

    @Test
    void broadcastReachesSubscribersOfTheTopicOnly() {
        Full a = new Full("a");
        ProtocolManager manager = started(a);
        Bc bc = register(new Bc("bc"));
        Ps ps = register(new Ps("ps"));
        Ns ns = register(new Ns("ns"));

        // Two agents receive the map and one receives nothing, while the sender's own log stays
        // empty; the delivered message is stamped as coming from a.
        manager.broadcast(Map.of("k", "v"));
        assertEquals(List.of(Map.of("k", "v")), bc.contents());
        assertEquals(List.of(Map.of("k", "v")), ps.contents());
        assertEquals("a", ((AgentMessage) ps.log.get(0)).fromAgentId());
        assertTrue(ns.log.isEmpty());
        assertTrue(a.log.isEmpty());
    }

    @Test
    void publishReachesOnlySubscribersOfThatTopic() {
        Ps ps = register(new Ps("ps"));
        Bc bc = register(new Bc("bc"));
        // A handler started on its own for topic 'sports' sends through a fresh InternalTransport
        // and still finds receivers through discovery; its last publish result counts one delivery
        // and no failures.
        PubSubHandler handler = new PubSubHandler(new InternalTransport(), List.of("sports"));
        handler.start();

        handler.send(new ProtocolMessageFactory(new Recorder("s")).createPubSubMessage("sports", Map.of("score", 3)));
        assertEquals(List.of(Map.of("score", 3)), ps.contents());
        assertTrue(bc.log.isEmpty());
        assertEquals(1, handler.getLastPublishResult().successCount());
        assertEquals(0, handler.getLastPublishResult().failCount());
    }

    @Test
    void restartingAManagerRegistersItsAgentAgain() {
        Full a = new Full("a");
        ProtocolManager manager = started(a);
        manager.stop();
        // A stop followed by a start must register the agent again, since stop removed it.
        manager.start();
        assertSame(a, discovery.findAgent("a"));
    }

    @Test
    void broadcastSkipsUnsubscribedAgentsAndReachesSubscribedOnes() {
        Bc bc = register(new Bc("bc"));
        Recorder r = register(new Recorder("r"));
        BroadcastHandler handler = new BroadcastHandler(new InternalTransport(), "news");
        handler.start();
        // After these calls the unsubscribed agent gets nothing and the newly subscribed one gets
        // the message.
        handler.unsubscribe("bc");
        handler.subscribe("r");

        handler.send(new ProtocolMessageFactory(new Recorder("s")).createBroadcastMessage("news", Map.of("k", "v")));
        assertTrue(bc.log.isEmpty());
        assertEquals(List.of(Map.of("k", "v")), r.contents());
    }

    @Test
    void publishSkipsUnsubscribedAgentsAndReachesSubscribedOnes() {
        Ps ps = register(new Ps("ps"));
        Recorder r = register(new Recorder("r"));
        PubSubHandler handler = new PubSubHandler(new InternalTransport(), List.of("sports"));
        handler.start();
        handler.unsubscribe("sports", "ps");
        handler.subscribe("sports", "r");

        handler.send(new ProtocolMessageFactory(new Recorder("s")).createPubSubMessage("sports", Map.of("score", 3)));
        assertTrue(ps.log.isEmpty());
        assertEquals(List.of(Map.of("score", 3)), r.contents());
    }

    @DirectMessage(endpoint = "http://127.0.0.1:1")
    static class Remote extends Recorder {
        Remote(String id) {
            super(id);
        }
    }

    @DirectMessage(transport = TransportMode.HTTP)
    static class HttpWithoutEndpoint extends Recorder {
        HttpWithoutEndpoint(String id) {
            super(id);
        }
    }

    @Test
    void transportFollowsEndpointAndUnconfiguredParadigmsFail() {
        // An endpoint in @DirectMessage makes the manager send over HTTP; the failed send surfaces
        // as a HandlerException whose cause reads 'HTTP send failed'.
        HandlerException e = assertThrows(HandlerException.class,
                () -> started(new Remote("r")).executeAction("b", "add", Map.of()));
        assertEquals("HTTP send failed", e.getCause().getMessage());
        // HTTP transport without an endpoint is refused in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolManager(new HttpWithoutEndpoint("h")));
        HandlerException notConfigured = assertThrows(HandlerException.class,
                () -> started(new Bc("bc")).publish("news", Map.of()));
        // Publishing from an agent with no pub/sub set up throws rather than doing nothing.
        assertEquals("PubSub not configured for this agent", notConfigured.getMessage());
    }

    @Test
    void aManagerThatFailsToConfigureLeavesItsAgentUnregistered() {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolManager(new HttpWithoutEndpoint("h")));
        // The failed constructor must not leave 'h' registered, or discovery would still find it.
        assertNull(discovery.findAgent("h"));
    }
}
