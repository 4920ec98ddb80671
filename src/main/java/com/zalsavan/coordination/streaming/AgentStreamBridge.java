package com.zalsavan.coordination.streaming;

import java.io.Closeable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator for named streaming channels, enabling real-time event
 * delivery between agents, pipelines, and external consumers.
 *
 * <p>Create a bridge, define channels, and emit/subscribe to events
 * from multiple agents simultaneously.
 *
 * <pre>{@code
 * AgentStreamBridge bridge = new AgentStreamBridge();
 *
 * // Create typed channels
 * StreamingChannel<String> logs = bridge.createChannel("logs", String.class, 512,
 *     BackpressureStrategy.DROP_OLDEST);
 * StreamingChannel<Metric> metrics = bridge.createChannel("metrics", Metric.class, 256,
 *     BackpressureStrategy.BLOCK);
 *
 * // Subscribe from an external consumer
 * bridge.subscribe("logs", String.class, log -> System.out.println("[LOG] " + log));
 *
 * // Emit from agents
 * diagnosisAgent.chat(prompt);
 * logs.emit("Diagnosis started");
 * metrics.emit(new Metric("latency", 120));
 *
 * bridge.close();
 * }</pre>
 */
public final class AgentStreamBridge implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(AgentStreamBridge.class);

    private final Map<String, StreamingChannel<?>> channels;
    private volatile boolean closed;

    /**
     * Create a new stream bridge.
     */
    public AgentStreamBridge() {
        this.channels = new ConcurrentHashMap<>();
        this.closed = false;
    }

    /**
     * Create a channel with default settings.
     *
     * @param name channel name
     * @param type element type
     * @param <T> the element type
     * @return the created channel
     */
    public <T> StreamingChannel<T> createChannel(String name, Class<T> type) {
        return createChannel(name, type, 256, BackpressureStrategy.DROP_OLDEST);
    }

    /**
     * Create a channel with custom settings.
     *
     * @param name      channel name
     * @param type      element type
     * @param bufferSize buffer capacity
     * @param backpressure backpressure strategy
     * @param <T> the element type
     * @return the created channel
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> StreamingChannel<T> createChannel(String name, Class<T> type,
                                                                int bufferSize,
                                                                BackpressureStrategy backpressure) {
        if (closed) {
            throw new IllegalStateException("Bridge is closed");
        }

        Objects.requireNonNull(name);
        Objects.requireNonNull(type);

        StreamingChannel<T> channel = StreamingChannel.<T>builder()
                .id(name)
                .bufferSize(bufferSize)
                .backpressure(backpressure)
                .build();

        StreamingChannel<?> existing = channels.putIfAbsent(name, channel);
        if (existing != null) {
            channel.close();
            throw new IllegalStateException("Channel '" + name + "' already exists");
        }

        logger.debug("Created streaming channel '{}'", name);
        return channel;
    }

    /**
     * Get a channel by name.
     *
     * @param name channel name
     * @param type expected element type (for type safety)
     * @param <T> the element type
     * @return the channel, or null if not found
     */
    @SuppressWarnings("unchecked")
    public <T> StreamingChannel<T> getChannel(String name, Class<T> type) {
        StreamingChannel<?> channel = channels.get(name);
        if (channel == null) {
            return null;
        }
        return (StreamingChannel<T>) channel;
    }

    /**
     * Subscribe to a channel by name.
     *
     * @param channelName the channel name
     * @param type        the expected element type
     * @param consumer    the subscriber
     * @param <T>         the element type
     */
    public <T> void subscribe(String channelName, Class<T> type, Consumer<T> consumer) {
        StreamingChannel<T> channel = getChannel(channelName, type);
        if (channel == null) {
            throw new IllegalStateException("Channel '" + channelName + "' not found");
        }
        channel.subscribe(consumer);
    }

    /**
     * Get all channel names.
     *
     * @return unmodifiable set of channel names
     */
    public Set<String> channelNames() {
        return Collections.unmodifiableSet(channels.keySet());
    }

    /**
     * Get the number of active channels.
     *
     * @return channel count
     */
    public int channelCount() {
        return channels.size();
    }

    /**
     * Remove and close a channel.
     *
     * @param name channel name
     */
    public void removeChannel(String name) {
        StreamingChannel<?> channel = channels.remove(name);
        if (channel != null) {
            channel.close();
            logger.debug("Removed streaming channel '{}'", name);
        }
    }

    /**
     * Close all channels and the bridge.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        channels.values().forEach(StreamingChannel::close);
        channels.clear();
        logger.debug("AgentStreamBridge closed");
    }

    /**
     * Check if the bridge is closed.
     *
     * @return true if closed
     */
    public boolean isClosed() {
        return closed;
    }
}
