/*
 * Checks that a direct action call sent through HttpTransport reaches a local stub HTTP server as
 * a JSON POST, and that the reply's result comes back. Receiver "b" is registered as a MathAgent,
 * and the reply is expected to carry 3, the sum of x=1 and y=2. A call to an unregistered receiver
 * is expected to surface the server's 500 as the cause of a HandlerException.
 */
package com.zalsavan.protocols.transport;

import com.zalsavan.protocols.TestAgents.MathAgent;
import com.zalsavan.protocols.discovery.DiscoveryService;
import com.zalsavan.protocols.handlers.DirectMessageHandler;
import com.zalsavan.protocols.handlers.ProtocolHandler.HandlerException;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.stubs.StubAgentEndpointServer;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HttpTransportTest {

    /**
     * Builds a DIRECT message from "h" asking the receiver to run add with x=1 and y=2.
     */
    private static Message add(String receiver) {
        return Message.builder().type(Message.MessageType.DIRECT).sender(AgentEndpoint.of("h"))
                .receiver(AgentEndpoint.of(receiver)).action("add").parameters(Map.of("x", 1, "y", 2)).build();
    }

    @Test
    void actionCallReachesRemoteEndpointAsJsonAndFailsOnServerError() throws Exception {
        DiscoveryService.getInstance().clear();
        DiscoveryService.getInstance().register(new MathAgent("b"));
        // try-with-resources closes the stub server even when an assertion fails.
        try (StubAgentEndpointServer server = new StubAgentEndpointServer()) {
            DirectMessageHandler handler = new DirectMessageHandler(new HttpTransport(server.baseUrl(), 5));
            // The handler is started before any send.
            handler.start();

            Message reply = handler.send(add("b"));
            assertTrue(reply.isSuccess());
            assertEquals(3, reply.getResult());
            StubAgentEndpointServer.Received request = server.received().get(0);
            // The request path embeds the receiver id, and the sender id travels in a header.
            assertEquals("POST /agents/b/message h", request.method() + " " + request.path() + " " + request.agentIdHeader());
            assertTrue(request.body().contains("\"type\":\"DIRECT\"") && request.body().contains("\"action\":\"add\""));

            // Receiver "zzz" is not registered, so the server answers 500, and the transport's
            // exception is kept as the cause.
            HandlerException e = assertThrows(HandlerException.class, () -> handler.send(add("zzz")));
            assertEquals("HTTP request failed: 500", e.getCause().getMessage());
        }
    }
}
