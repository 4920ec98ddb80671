/*
 * Keeps in-memory publish/subscribe for one group: each published event goes to the front of a
 * bounded, newest-first history and is then handed synchronously to every subscription whose
 * filter accepts it. Subscriptions live in a concurrent map keyed by random UUID strings. A
 * subscription may carry an agent id, so that unsubscribeAll can drop everything bound to that
 * agent. publishAsync runs the same publish on a cached pool of daemon threads. The running flag
 * set by start and stop is only read for a debug message in publish.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupEventBus;

import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of GroupEventBus.
 * Provides in-memory pub/sub with bounded history tracking.
 */
public class DefaultGroupEventBus implements GroupEventBus {

    private static final Logger logger = LoggerFactory.getLogger(DefaultGroupEventBus.class);
    private static final int DEFAULT_HISTORY_SIZE = 100;

    private final String groupId;
    private final Map<String, Subscription> subscriptions;
    /**
     * The newest event is at the head, and getRecentEvents reads from the head, so its results
     * come newest first.
     */
    private final Deque<GroupEvent> eventHistory;
    private final int maxHistorySize;
    private final AtomicBoolean running;
    /**
     * The threads are daemon threads named after the group, so pending async publishes do not keep
     * the JVM alive.
     */
    private final ExecutorService executor;

    public DefaultGroupEventBus(String groupId) {
        this(groupId, DEFAULT_HISTORY_SIZE);
    }

    public DefaultGroupEventBus(String groupId, int maxHistorySize) {
        this.groupId = groupId;
        this.subscriptions = new ConcurrentHashMap<>();
        this.eventHistory = new ConcurrentLinkedDeque<>();
        this.maxHistorySize = maxHistorySize;
        this.running = new AtomicBoolean(false);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GroupEventBus-" + groupId);
            t.setDaemon(true);
            return t;
        });
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public void publish(GroupEvent event) {
        // When the bus is not running, only the logging changes; the event is still stored and
        // delivered below.
        if (!running.get()) {
            logger.debug("Event bus not running, queuing event: {}", event.type());
        }

        // Add to history
        eventHistory.addFirst(event);
        // Trims from the tail, which is the oldest end; with maxHistorySize 100, the 101st event
        // evicts the first one. A size of zero or less leaves the history empty after each
        // publish.
        while (eventHistory.size() > maxHistorySize) {
            eventHistory.removeLast();
        }

        // Notify subscribers
        for (Subscription sub : subscriptions.values()) {
            if (sub.filter.test(event)) {
                // A throwing handler is logged by its message only and does not stop delivery to
                // the remaining subscribers.
                try {
                    sub.handler.accept(event);
                } catch (Exception e) {
                    logger.error("Error in event handler: {}", e.getMessage());
                }
            }
        }
    }

    public CompletableFuture<Void> publishAsync(GroupEvent event) {
        return CompletableFuture.runAsync(() -> publish(event), executor);
    }

    @Override
    public String subscribe(Consumer<GroupEvent> handler) {
        return subscribe(e -> true, handler);
    }

    public String subscribe(GroupEvent.Type type, Consumer<GroupEvent> handler) {
        // Matches by identity of the type value, so a null type matches only events whose type is
        // null.
        return subscribe(e -> e.type() == type, handler);
    }

    public String subscribe(Predicate<GroupEvent> filter, Consumer<GroupEvent> handler) {
        return subscribeBound(null, filter, handler);
    }

    /**
     * Subscribe to events targeted at a specific agent (where {@code targetAgentId} equals
     * {@code agentId}) or broadcast events. The subscription is bound to {@code agentId}.
     */
    public String subscribeFor(String agentId, Consumer<GroupEvent> handler) {
        Objects.requireNonNull(agentId, "agentId");
        // Calling equals on agentId tolerates a null targetAgentId, which fails the first test and
        // falls back to isBroadcast.
        return subscribeBound(agentId,
                e -> agentId.equals(e.targetAgentId()) || e.isBroadcast(), handler);
    }

    /** Subscribe to events originating from a specific agent (its {@code sourceAgentId}). */
    public String subscribeFrom(String agentId, Consumer<GroupEvent> handler) {
        Objects.requireNonNull(agentId, "agentId");
        return subscribeBound(agentId, e -> agentId.equals(e.sourceAgentId()), handler);
    }

    @Override
    public boolean unsubscribe(String subscriptionId) {
        return subscriptions.remove(subscriptionId) != null;
    }

    /**
     * Unsubscribe all subscriptions tied to the given agent.
     *
     * @return the number of subscriptions removed
     */
    public int unsubscribeAll(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Keys are gathered first and removed afterwards, so a subscription added for this agent
        // after the scan stays in place. Unbound subscriptions, whose agentId is null, never
        // match.
        List<String> toRemove = subscriptions.entrySet().stream()
                .filter(e -> agentId.equals(e.getValue().agentId()))
                .map(Map.Entry::getKey)
                .toList();
        toRemove.forEach(subscriptions::remove);
        return toRemove.size();
    }

    private String subscribeBound(String agentId, Predicate<GroupEvent> filter, Consumer<GroupEvent> handler) {
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(handler, "handler");
        // A random UUID keeps ids distinct across concurrent subscribers without any shared
        // counter.
        String subscriptionId = UUID.randomUUID().toString();
        subscriptions.put(subscriptionId, new Subscription(agentId, filter, handler));
        return subscriptionId;
    }

    public List<GroupEvent> getRecentEvents(int limit) {
        // A negative limit makes Stream.limit throw IllegalArgumentException.
        return eventHistory.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<GroupEvent> getRecentEvents(GroupEvent.Type type, int limit) {
        return eventHistory.stream()
                .filter(e -> e.type() == type)
                .limit(limit)
                .collect(Collectors.toList());
    }

    public int getSubscriptionCount() {
        return subscriptions.size();
    }

    /**
     * Start the event bus.
     */
    public void start() {
        running.set(true);
        logger.debug("Event bus started for group {}", groupId);
    }

    /**
     * Stop the event bus.
     */
    public void stop() {
        running.set(false);
        logger.debug("Event bus stopped for group {}", groupId);
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Clear all subscriptions and history.
     */
    public void clear() {
        // Leaves the running flag and the executor untouched.
        subscriptions.clear();
        eventHistory.clear();
    }

    /**
     * Internal subscription record, optionally bound to an agent for ownership-scoped unsubscribe.
     */
    private record Subscription(String agentId, Predicate<GroupEvent> filter, Consumer<GroupEvent> handler) {
    }
}
