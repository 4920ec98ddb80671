package com.zalsavan.coordination.choreography;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory event bus for choreography mode.
 * <p>
 * Agents publish events tagged with event names and payloads.
 * Subscribers register handlers for specific event names.
 * When an event is published, all matching handlers are notified in registration order.
 * <p>
 * Thread-safe: uses {@link ConcurrentHashMap} for subscriptions
 * and {@link CopyOnWriteArrayList} per event name for concurrent handler access.
 */
public final class ChoreographyEventBus {
    
    private static final Logger logger = LoggerFactory.getLogger(ChoreographyEventBus.class);
    
    private final Map<String, List<BiConsumer<String, ChoreographyEvent>>> subscribers;
    private final ConcurrentLinkedDeque<ChoreographyEvent> eventHistory;
    private final int maxHistory;
    private volatile boolean closed;
    
    /**
     * An event published on the bus.
     *
     * @param eventName the event name
     * @param sourceAgent the agent that published it
     * @param payload event data
     * @param timestamp when the event was created
     */
    public record ChoreographyEvent(
        String eventName,
        String sourceAgent,
        String payload,
        long timestamp
    ) {
        public ChoreographyEvent {
            Objects.requireNonNull(eventName, "eventName required");
        }
        
        /** Convenience factory with current timestamp. */
        public static ChoreographyEvent of(String eventName, String sourceAgent, String payload) {
            return new ChoreographyEvent(eventName, sourceAgent, payload, System.currentTimeMillis());
        }
    }
    
    /**
     * Create an event bus retaining up to 1000 events of history.
     */
    public ChoreographyEventBus() {
        this(1000);
    }
    
    /**
     * Create an event bus with bounded event history.
     *
     * @param maxHistory maximum number of events to retain (must be &gt; 0)
     */
    public ChoreographyEventBus(int maxHistory) {
        if (maxHistory <= 0) throw new IllegalArgumentException("maxHistory must be > 0");
        this.subscribers = new ConcurrentHashMap<>();
        this.eventHistory = new ConcurrentLinkedDeque<>();
        this.maxHistory = maxHistory;
        this.closed = false;
    }
    
    /**
     * Subscribe to events matching the given event name.
     *
     * @param eventName the event name to listen for
     * @param handler callback invoked with (eventName, event) when matched
     */
    public void subscribe(String eventName, BiConsumer<String, ChoreographyEvent> handler) {
        Objects.requireNonNull(eventName);
        Objects.requireNonNull(handler);
        subscribers.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>())
            .add(handler);
        logger.debug("Subscribed to event: {}", eventName);
    }
    
    /**
     * Publish an event to all matching subscribers.
     * <p>
     * If the event name has no subscribers, the event is recorded in history
     * but no handlers are invoked.
     *
     * @param event the event to publish
     * @throws IllegalStateException if the bus is closed
     */
    public void publish(ChoreographyEvent event) {
        if (closed) throw new IllegalStateException("EventBus is closed");
        Objects.requireNonNull(event);
        
        // Add to history
        eventHistory.addLast(event);
        while (eventHistory.size() > maxHistory) {
            eventHistory.pollFirst();
        }
        
        List<BiConsumer<String, ChoreographyEvent>> handlers = subscribers.get(event.eventName());
        if (handlers != null && !handlers.isEmpty()) {
            logger.debug("Publishing event '{}' to {} subscriber(s)", event.eventName(), handlers.size());
            for (var handler : handlers) {
                try {
                    handler.accept(event.eventName(), event);
                } catch (Exception e) {
                    logger.warn("Handler failed for event '{}': {}", event.eventName(), e.getMessage());
                }
            }
        } else {
            logger.debug("No subscribers for event: {}", event.eventName());
        }
    }
    
    /**
     * @return an immutable snapshot of the retained event history
     */
    public List<ChoreographyEvent> history() {
        return List.copyOf(eventHistory);
    }
    
    /**
     * @return number of events currently retained in history
     */
    public int eventCount() {
        return eventHistory.size();
    }
    
    /**
     * Check whether a specific event name is present in the retained history.
     */
    public boolean hasEvent(String eventName) {
        return eventHistory.stream().anyMatch(e -> e.eventName().equals(eventName));
    }
    
    /**
     * Get all retained events matching the given name.
     */
    public List<ChoreographyEvent> eventsOf(String eventName) {
        return eventHistory.stream()
            .filter(e -> e.eventName().equals(eventName))
            .toList();
    }
    
    /**
     * Clear all published events and subscriptions.
     */
    public void clear() {
        subscribers.clear();
        eventHistory.clear();
    }
    
    /**
     * Mark the bus as closed and clear it. Further publish calls throw {@link IllegalStateException}.
     */
    public void close() {
        this.closed = true;
        clear();
    }
    
    /**
     * @return true if the bus has been closed
     */
    public boolean isClosed() {
        return closed;
    }
}
