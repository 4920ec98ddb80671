package com.zalsavan.protocols.transport;

import java.io.IOException;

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

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(HttpTransport.class);
    private static final okhttp3.MediaType JSON = okhttp3.MediaType.get("application/json; charset=utf-8");
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .registerModule(new com.fasterxml.jackson.datatype.jsr310.JavaTimeModule())
            .registerModule(new com.fasterxml.jackson.datatype.jdk8.Jdk8Module())
            .disable(com.fasterxml.jackson.databind.SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final okhttp3.OkHttpClient client;
    private final String baseUrl;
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
            this.client = com.zalsavan.utils.HttpClientFactory.getSharedClient();
        } else {
            this.client = com.zalsavan.utils.HttpClientFactory.withTimeout(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Override
    public com.zalsavan.protocols.models.Message send(com.zalsavan.protocols.models.Message message) throws TransportException {
        if (!running) {
            throw new TransportException("HTTP transport not started");
        }

        try {
            okhttp3.Request request = buildRequest(message);
            logger.debug("Sending HTTP request to {}", request.url());

            // Synchronous request/reply for HTTP
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new TransportException("HTTP request failed: " + response.code());
                }

                okhttp3.ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }

                String responseJson = body.string();
                if (responseJson == null || responseJson.isBlank()) {
                    return null;
                }

                return MAPPER.readValue(responseJson, com.zalsavan.protocols.models.Message.class);
            }

        } catch (IOException e) {
            logger.error("HTTP transport error", e);
            throw new TransportException("HTTP send failed", e);
        }
    }

    @Override
    public void sendAsync(com.zalsavan.protocols.models.Message message, com.zalsavan.protocols.transport.Transport.TransportCallback callback) {
        try {
            okhttp3.Request request = buildRequest(message);

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    logger.error("Async HTTP request failed", e);
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    try {
                        if (!response.isSuccessful()) {
                            callback.onFailure(new TransportException("HTTP " + response.code()));
                            return;
                        }

                        okhttp3.ResponseBody body = response.body();
                        if (body == null) {
                            callback.onSuccess(null);
                            return;
                        }

                        String responseJson = body.string();
                        if (responseJson == null || responseJson.isBlank()) {
                            callback.onSuccess(null);
                            return;
                        }

                        com.zalsavan.protocols.models.Message responseMessage =
                                MAPPER.readValue(responseJson, com.zalsavan.protocols.models.Message.class);
                        callback.onSuccess(responseMessage);

                    } catch (Exception e) {
                        callback.onFailure(e);
                    } finally {
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private okhttp3.Request buildRequest(com.zalsavan.protocols.models.Message message) throws IOException {
        String json = MAPPER.writeValueAsString(message);
        String url = buildUrl(message);

        return new okhttp3.Request.Builder()
                .url(url)
                .post(okhttp3.RequestBody.create(json, JSON))
                .header("Content-Type", "application/json")
                .header("X-Agent-Id", message.getSender().getAgentId())
                .build();
    }

    private String buildUrl(com.zalsavan.protocols.models.Message message) {
        String receiverId = message.getReceiver().getAgentId();
        return baseUrl + "/agents/" + receiverId + "/message";
    }

    @Override
    public com.zalsavan.protocols.transport.TransportMode getMode() {
        return com.zalsavan.protocols.transport.TransportMode.HTTP;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public void start() throws TransportException {
        logger.info("Starting HTTP transport for {}", baseUrl);
        running = true;
    }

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
