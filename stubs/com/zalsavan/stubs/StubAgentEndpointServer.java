/*
 * STAND-IN: stands in for a remote agent endpoint, the agent runtime that answers
 * POST {baseUrl}/agents/{receiverId}/message, which this library does not ship.
 * It serves on 127.0.0.1 at an ephemeral port, reads the posted Message, hands it to
 * the project's own InternalTransport for an agent registered in this JVM and writes
 * the reply back as JSON (an empty body when there is none, status 500 when delivery fails).
 */
package com.zalsavan.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.InternalTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP endpoint that delivers posted messages to in-JVM agents.
 */
public class StubAgentEndpointServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** A request as it arrived. */
    public record Received(String method, String path, String agentIdHeader, String body) {
    }

    private final HttpServer server;
    private final InternalTransport transport = new InternalTransport();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public StubAgentEndpointServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/agents/", this::handle);
        transport.start();
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("X-Agent-Id"), body));
        int status = 200;
        byte[] out;
        try {
            Message reply = transport.send(MAPPER.readValue(body, Message.class));
            out = reply == null ? new byte[0] : MAPPER.writeValueAsBytes(reply);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        transport.stop();
    }
}
