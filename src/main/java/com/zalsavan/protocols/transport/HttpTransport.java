/*
 * Carries messages to agents over HTTP by POSTing each one as JSON to a per-receiver URL and
 * parsing the JSON response body back into a reply message. send blocks on the call and throws on
 * failure. sendAsync enqueues the call and reports every outcome, request-building errors
 * included, through the callback. A running flag toggled by start and stop gates send, and the
 * constructor picks either the shared client or a dedicated one according to the timeout.
 */
package com.zalsavan.protocols.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.utils.HttpClientFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport implementation using HTTP POST.
 * Supports synchronous request/reply and asynchronous calls with callbacks.
 * Serializes messages to JSON for HTTP communication.
 *
 * Features:
 * - Shared OkHttpClient for the default timeout, separate client for custom timeouts
 * - Centralized Jackson ObjectMapper with JavaTimeModule and Jdk8Module
 */
public final class HttpTransport implements Transport {

    private static final Logger logger = LoggerFactory.getLogger(HttpTransport.class);
    /**
     * The charset makes OkHttp encode the JSON string as UTF-8 when building the request body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One mapper shared by all instances; java.time values are written as ISO-8601 strings instead
     * of numeric timestamps, and the Jdk8 module adds support for types such as Optional.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Only this exact value selects the shared client; any other, such as 10 or 60, makes the
     * constructor build a client of its own.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final OkHttpClient client;
    private final String baseUrl;
    /**
     * Starts false, so send fails until start is called; volatile so a stop on one thread is seen
     * by senders on others.
     */
    private volatile boolean running = false;

    /**
     * Creates HTTP transport using the shared configured HTTP client.
     *
     * @param baseUrl the base URL for agent endpoints
     */
    public HttpTransport(String baseUrl) {
        this(baseUrl, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Creates HTTP transport with specific timeout. The shared client is used for the
     * default timeout, otherwise a client with the given timeout is created.
     *
     * @param baseUrl the base URL for agent endpoints
     * @param timeoutSeconds request timeout in seconds
     */
    public HttpTransport(String baseUrl, int timeoutSeconds) {
        this.baseUrl = baseUrl;

        // Use shared configured client for default timeout, create new one for custom timeouts
        if (timeoutSeconds == DEFAULT_TIMEOUT_SECONDS) {
            this.client = HttpClientFactory.getSharedClient();
        } else {
            this.client = HttpClientFactory.withTimeout(timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public Message send(Message message) throws TransportException {
        if (!running) {
            throw new TransportException("HTTP transport not started");
        }

        try {
            Request request = buildRequest(message);
            logger.debug("Sending HTTP request to {}", request.url());

            // Synchronous request/reply for HTTP
            try (Response response = client.newCall(request).execute()) {
                // Any status outside 200 to 299 becomes a TransportException carrying only the
                // code, for example 'HTTP request failed: 404'; the body is not read and
                // try-with-resources still closes the response.
                if (!response.isSuccessful()) {
                    throw new TransportException("HTTP request failed: " + response.code());
                }

                ResponseBody body = response.body();
                // A missing or blank body yields a null reply rather than an error, so an empty
                // successful response reads as no reply.
                if (body == null) {
                    return null;
                }

                String responseJson = body.string();
                if (responseJson == null || responseJson.isBlank()) {
                    return null;
                }

                // Jackson parse errors are IOException subclasses, so a malformed reply is
                // reported as 'HTTP send failed'.
                return MAPPER.readValue(responseJson, Message.class);
            }

        } catch (IOException e) {
            logger.error("HTTP transport error", e);
            throw new TransportException("HTTP send failed", e);
        }
    }

    @Override
    public void sendAsync(Message message, TransportCallback callback) {
        try {
            Request request = buildRequest(message);

            // enqueue returns at once; OkHttp later calls exactly one of the two methods below on
            // one of its own threads.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger.error("Async HTTP request failed", e);
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Applies the same status and body rules as send, but every outcome goes to
                    // the callback instead of being thrown or returned.
                    try {
                        if (!response.isSuccessful()) {
                            callback.onFailure(new TransportException("HTTP " + response.code()));
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            callback.onSuccess(null);
                            return;
                        }

                        String responseJson = body.string();
                        if (responseJson == null || responseJson.isBlank()) {
                            callback.onSuccess(null);
                            return;
                        }

                        Message responseMessage =
                                MAPPER.readValue(responseJson, Message.class);
                        callback.onSuccess(responseMessage);

                    } catch (Exception e) {
                        callback.onFailure(e);
                    } finally {
                        // Closed explicitly because there is no try-with-resources here, and
                        // OkHttp cannot reuse the connection of an unclosed response.
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures that happen before the call is queued, such as serialization errors
            // in buildRequest, so they arrive through onFailure.
            callback.onFailure(e);
        }
    }

    /**
     * Serializes the whole message as the body and sends the sender id in an X-Agent-Id header;
     * the sender, and in buildUrl the receiver, must be non-null.
     */
    private Request buildRequest(Message message) throws IOException {
        String json = MAPPER.writeValueAsString(message);
        String url = buildUrl(message);

        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, JSON))
                .header("Content-Type", "application/json")
                .header("X-Agent-Id", message.getSender().getAgentId())
                .build();
    }

    /**
     * For receiver id planner the URL is baseUrl followed by /agents/planner/message; the id is
     * concatenated without URL encoding.
     */
    private String buildUrl(Message message) {
        String receiverId = message.getReceiver().getAgentId();
        return baseUrl + "/agents/" + receiverId + "/message";
    }

    @Override
    public TransportMode getMode() {
        return TransportMode.HTTP;
    }

    /**
     * True because send waits for the HTTP response, which makes RequestReplyHandler return the
     * reply directly.
     */
    @Override
    public boolean isSynchronous() {
        return true;
    }

    /**
     * Only sets the flag; the client already exists from the constructor, so this allocates
     * nothing and does not throw.
     */
    @Override
    public void start() throws TransportException {
        logger.info("Starting HTTP transport for {}", baseUrl);
        running = true;
    }

    /**
     * Leaves the client and any enqueued calls untouched; it only makes later send calls fail.
     */
    @Override
    public void stop() {
        logger.info("Stopping HTTP transport");
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
