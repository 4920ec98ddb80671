package com.zalsavan.coordination.streaming;

import java.io.Closeable;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named, bounded streaming channel for real-time event delivery between
 * pipeline stages. Supports backpressure, subscription management,
 * transformation chaining, and metrics.
 *
 * <p>Channels follow a producer-consumer model:
 * <pre>{@code
 * StreamingChannel<String> channel = StreamingChannel.<String>builder()
 *     .id("agent-stream")
 *     .bufferSize(256)
 *     .backpressure(BackpressureStrategy.DROP_OLDEST)
 *     .build();
 *
 * // Producer
 * channel.emit("Diagnosis started");
 * channel.emit("Recommendation generated");
 *
 * // Consumer
 * channel.subscribe(item -> System.out.println("Received: " + item))
 *     .subscribe(item -> log.info("Received: {}", item));
 *
 * // Streaming pipeline
 * channel.map(String::toUpperCase).filter(s -> s.contains("WARNING"));
 * channel.close();
 * }</pre>
 *
 * @param <T> the element type
 */
public final class StreamingChannel<T> implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(StreamingChannel.class);

    private final String id;
    private final int bufferSize;
    private final BackpressureStrategy backpressure;
    private final Duration offerTimeout;
    private final LinkedBlockingDeque<T> buffer;
    private final List<Consumer<T>> subscribers;
    private final List<Consumer<Throwable>> errorHandlers;
    private final List<Runnable> completionHandlers;

    private final AtomicBoolean completed;
    private final AtomicBoolean closed;
    private final AtomicBoolean completionNotified;
    private final AtomicLong emittedCount;
    private final AtomicLong droppedCount;

    private final ExecutorService dispatcher;

    private StreamingChannel(Builder<T> builder) {
        this.id = builder.id;
        this.bufferSize = builder.bufferSize;
        this.backpressure = builder.backpressure;
        this.offerTimeout = builder.offerTimeout;
        this.buffer = new LinkedBlockingDeque<>(builder.bufferSize);
        this.subscribers = new CopyOnWriteArrayList<>();
        this.errorHandlers = new CopyOnWriteArrayList<>();
        this.completionHandlers = new CopyOnWriteArrayList<>();
        this.completed = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.completionNotified = new AtomicBoolean(false);
        this.emittedCount = new AtomicLong(0);
        this.droppedCount = new AtomicLong(0);
        this.dispatcher = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stream-channel-" + id);
            t.setDaemon(true);
            return t;
        });
        startDispatcher();
    }

    /**
     * Emit an item into the channel.
     *
     * @param value the item to emit
     * @return true if accepted, false if dropped due to backpressure
     * @throws IllegalStateException if channel is closed or completed
     */
    public boolean emit(T value) {
        Objects.requireNonNull(value, "value must not be null");
        if (closed.get() || completed.get()) {
            throw new IllegalStateException("Channel is " + (closed.get() ? "closed" : "completed"));
        }

        boolean accepted = applyBackpressure(value);
        if (accepted) {
            emittedCount.incrementAndGet();
        } else {
            droppedCount.incrementAndGet();
        }
        return accepted;
    }

    /**
     * Emit multiple items at once.
     *
     * @param values items to emit
     * @return count of items accepted
     */
    public int emitAll(Collection<T> values) {
        int accepted = 0;
        for (T value : values) {
            if (emit(value)) accepted++;
        }
        return accepted;
    }

    /**
     * Subscribe to receive items from this channel.
     *
     * @param consumer called for each item
     * @return this channel for chaining
     */
    public StreamingChannel<T> subscribe(Consumer<T> consumer) {
        Objects.requireNonNull(consumer);
        subscribers.add(consumer);
        return this;
    }

    /**
     * Subscribe to errors from this channel.
     *
     * @param handler called when an error occurs
     * @return this channel for chaining
     */
    public StreamingChannel<T> onError(Consumer<Throwable> handler) {
        Objects.requireNonNull(handler);
        errorHandlers.add(handler);
        return this;
    }

    /**
     * Subscribe to completion events.
     *
     * @param handler called once the channel is completed and its buffer drained, or once it is closed
     * @return this channel for chaining
     */
    public StreamingChannel<T> onComplete(Runnable handler) {
        Objects.requireNonNull(handler);
        completionHandlers.add(handler);
        return this;
    }

    /**
     * Mark the channel as completed. No more items will be accepted.
     * Buffered items will still be delivered to subscribers.
     */
    public void complete() {
        if (completed.compareAndSet(false, true)) {
            logger.debug("Channel '{}' marked as completed (emitted={}, dropped={})",
                    id, emittedCount.get(), droppedCount.get());
        }
    }

    /**
     * Transform items before delivery.
     *
     * @param mapper the transformation function
     * @param <R> the output type
     * @return a new channel with transformed items
     */
    @SuppressWarnings("unchecked")
    public <R> StreamingChannel<R> map(Function<T, R> mapper) {
        StreamingChannel<R> mapped = StreamingChannel.<R>builder()
                .id(this.id + "-mapped")
                .bufferSize(this.bufferSize)
                .backpressure(this.backpressure)
                .build();

        this.subscribe(value -> {
            try {
                mapped.emit(mapper.apply(value));
            } catch (Exception e) {
                logger.warn("Map transform failed on channel '{}': {}", id, e.getMessage());
            }
        });

        this.onComplete(mapped::complete);
        this.onError(t -> mapped.close());

        return mapped;
    }

    /**
     * Filter items before delivery.
     *
     * @param predicate item selector
     * @return a new channel with filtered items
     */
    public StreamingChannel<T> filter(Predicate<T> predicate) {
        StreamingChannel<T> filtered = StreamingChannel.<T>builder()
                .id(this.id + "-filtered")
                .bufferSize(this.bufferSize)
                .backpressure(this.backpressure)
                .build();

        this.subscribe(value -> {
            try {
                if (predicate.test(value)) {
                    filtered.emit(value);
                }
            } catch (Exception e) {
                logger.warn("Filter failed on channel '{}': {}", id, e.getMessage());
            }
        });

        this.onComplete(filtered::complete);
        this.onError(t -> filtered.close());

        return filtered;
    }

    /**
     * Get the channel ID.
     *
     * @return channel identifier
     */
    public String id() {
        return id;
    }

    /**
     * Get the current buffer size (number of unprocessed items).
     *
     * @return current buffer depth
     */
    public int bufferUsed() {
        return buffer.size();
    }

    /**
     * Get the buffer capacity.
     *
     * @return maximum buffer size
     */
    public int bufferCapacity() {
        return bufferSize;
    }

    /**
     * Check if the channel has been completed.
     *
     * @return true if completed
     */
    public boolean isCompleted() {
        return completed.get();
    }

    /**
     * Check if the channel has been closed.
     *
     * @return true if closed
     */
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Total items emitted.
     *
     * @return successful emission count
     */
    public long emittedCount() {
        return emittedCount.get();
    }

    /**
     * Total items dropped due to backpressure.
     *
     * @return dropped count
     */
    public long droppedCount() {
        return droppedCount.get();
    }

    /**
     * Get a metrics snapshot.
     *
     * @return channel metrics
     */
    public ChannelMetrics metrics() {
        return new ChannelMetrics(
                id,
                emittedCount.get(),
                droppedCount.get(),
                buffer.size(),
                bufferSize,
                subscribers.size(),
                completed.get()
        );
    }

    /**
     * Close the channel and release resources. Completion handlers not yet run are run now.
     */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            completed.set(true);
            dispatcher.shutdownNow();
            buffer.clear();
            notifyCompletion();
            logger.debug("Channel '{}' closed (emitted={}, dropped={})",
                    id, emittedCount.get(), droppedCount.get());
        }
    }

    /**
     * Channel metrics snapshot.
     */
    public record ChannelMetrics(String channelId, long emitted, long dropped,
                                  int bufferUsed, int bufferCapacity,
                                  int subscriberCount, boolean completed) {
        public double dropRate() {
            long total = emitted + dropped;
            return total == 0 ? 0 : (double) dropped / total * 100;
        }
    }

    /**
     * Exception thrown when buffer overflows with ERROR strategy.
     */
    public static class BufferOverflowException extends RuntimeException {
        public BufferOverflowException(String channelId) {
            super("Channel '" + channelId + "' buffer is full");
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private boolean applyBackpressure(T value) {
        return switch (backpressure) {
            case BLOCK -> offerBlocking(value);
            case DROP_OLDEST -> offerDropOldest(value);
            case DROP_NEWEST -> buffer.offer(value);
            case ERROR -> {
                if (!buffer.offer(value)) {
                    throw new BufferOverflowException(id);
                }
                yield true;
            }
        };
    }

    private boolean offerBlocking(T value) {
        try {
            return buffer.offer(value, offerTimeout.toMillis(),
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean offerDropOldest(T value) {
        if (!buffer.offer(value)) {
            // Buffer full — remove oldest, then retry
            buffer.pollFirst();
            droppedCount.incrementAndGet();
            return buffer.offer(value);
        }
        return true;
    }

    private void startDispatcher() {
        dispatcher.submit(() -> {
            try {
                while (!closed.get()) {
                    if (subscribers.isEmpty()) {
                        Thread.sleep(50);
                        if (completed.get() && buffer.isEmpty()) {
                            notifyCompletion();
                            break;
                        }
                        continue;
                    }

                    T item = buffer.poll(100, TimeUnit.MILLISECONDS);
                    if (item == null) {
                        if (completed.get() && buffer.isEmpty()) {
                            notifyCompletion();
                            break;
                        }
                        continue;
                    }

                    dispatch(item);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                dispatcher.shutdown();
            }
        });
    }

    private void dispatch(T item) {
        for (Consumer<T> subscriber : subscribers) {
            try {
                subscriber.accept(item);
            } catch (Exception e) {
                logger.warn("Subscriber error on channel '{}': {}", id, e.getMessage());
                notifyError(e);
            }
        }
    }

    private void notifyError(Throwable t) {
        for (Consumer<Throwable> handler : errorHandlers) {
            try {
                handler.accept(t);
            } catch (Exception e) {
                logger.warn("Error handler threw while being notified of upstream error", e);
            }
        }
    }

    private void notifyCompletion() {
        if (!completionNotified.compareAndSet(false, true)) return;
        for (Runnable handler : completionHandlers) {
            try {
                handler.run();
            } catch (Exception e) {
                logger.warn("Completion handler threw", e);
            }
        }
    }

    /**
     * Create a new channel builder.
     *
     * @param <T> the element type
     * @return a new builder
     */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Builder for configuring a streaming channel.
     *
     * @param <T> the element type
     */
    public static class Builder<T> {

        private String id = UUID.randomUUID().toString().substring(0, 8);
        private int bufferSize = 256;
        private BackpressureStrategy backpressure = BackpressureStrategy.DROP_OLDEST;
        private Duration offerTimeout = Duration.ofSeconds(5);

        Builder() {}

        /**
         * Set the channel identifier.
         *
         * @param id channel ID
         * @return this builder
         */
        public Builder<T> id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Set the buffer size.
         *
         * @param size buffer capacity
         * @return this builder
         */
        public Builder<T> bufferSize(int size) {
            this.bufferSize = size;
            return this;
        }

        /**
         * Set the backpressure strategy.
         *
         * @param strategy backpressure strategy
         * @return this builder
         */
        public Builder<T> backpressure(BackpressureStrategy strategy) {
            this.backpressure = strategy;
            return this;
        }

        /**
         * Set the offer timeout (for BLOCK strategy).
         *
         * @param timeout maximum time to wait for buffer space
         * @return this builder
         */
        public Builder<T> offerTimeout(Duration timeout) {
            this.offerTimeout = timeout;
            return this;
        }

        /**
         * Build the channel.
         *
         * @return the configured channel
         */
        public StreamingChannel<T> build() {
            Objects.requireNonNull(id);
            if (bufferSize <= 0) {
                throw new IllegalArgumentException("bufferSize must be > 0");
            }
            Objects.requireNonNull(backpressure);
            Objects.requireNonNull(offerTimeout);
            return new StreamingChannel<>(this);
        }
    }
}
