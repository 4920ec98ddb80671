/*
 * Defines the lifecycle events that AgentThread sends to its listeners, as a sealed interface with
 * exactly ten permitted record types. Each record supplies the threadId and timestamp accessors
 * through its components, and each fixes its type() to a matching EventType constant. The static
 * factories take a thread, read its id and stamp the current time, so an event's timestamp is the
 * moment it was built, not the moment it was delivered. Because the interface is sealed, a
 * pattern-matching switch over the records can be exhaustive without a default branch.
 */
package com.zalsavan.thread;

import java.time.Instant;

/**
 * Events emitted during agent thread lifecycle.
 * 
 * <p>Use these events for monitoring, logging, and tracking thread execution.</p>
 * 
 */
public sealed interface ThreadEvent 
    permits ThreadEvent.Started, ThreadEvent.Paused, ThreadEvent.Resumed,
            ThreadEvent.Completed, ThreadEvent.Failed, ThreadEvent.Cancelled,
            ThreadEvent.MessageProcessed, ThreadEvent.CheckpointCreated,
            ThreadEvent.QuotaExceeded, ThreadEvent.ChildCreated {
    
    /**
     * Event type enum for filtering.
     */
    enum EventType {
        /**
         * There is one constant per permitted record, so listeners can filter with type() instead
         * of instanceof.
         */
        STARTED, PAUSED, RESUMED, COMPLETED, FAILED, CANCELLED,
        MESSAGE_PROCESSED, CHECKPOINT_CREATED, QUOTA_EXCEEDED, CHILD_CREATED
    }
    
    /**
     * Get the thread ID this event relates to.
     */
    String threadId();
    
    /**
     * Get the event timestamp.
     */
    Instant timestamp();
    
    /**
     * Get the event type.
     */
    EventType type();
    
    // Factory methods
    
    static ThreadEvent started(AgentThread thread) {
        // Each factory calls Instant.now() separately, so events fired in sequence carry distinct,
        // non-decreasing times from the system clock.
        return new Started(thread.getThreadId(), Instant.now());
    }
    
    static ThreadEvent paused(AgentThread thread) {
        return new Paused(thread.getThreadId(), Instant.now());
    }
    
    static ThreadEvent resumed(AgentThread thread) {
        return new Resumed(thread.getThreadId(), Instant.now());
    }
    
    static ThreadEvent completed(AgentThread thread) {
        return new Completed(thread.getThreadId(), Instant.now());
    }
    
    static ThreadEvent failed(AgentThread thread, Throwable error) {
        // Carries the original exception, not the ThreadException that execute rethrows.
        return new Failed(thread.getThreadId(), Instant.now(), error);
    }
    
    static ThreadEvent cancelled(AgentThread thread) {
        return new Cancelled(thread.getThreadId(), Instant.now());
    }
    
    static ThreadEvent messageProcessed(AgentThread thread, String input, String output) {
        return new MessageProcessed(thread.getThreadId(), Instant.now(), input, output);
    }
    
    static ThreadEvent checkpointCreated(AgentThread thread, String checkpointId) {
        return new CheckpointCreated(thread.getThreadId(), Instant.now(), checkpointId);
    }
    
    static ThreadEvent quotaExceeded(AgentThread thread, String violation) {
        return new QuotaExceeded(thread.getThreadId(), Instant.now(), violation);
    }
    
    static ThreadEvent childCreated(AgentThread parent, AgentThread child) {
        // threadId holds the parent's id, because the parent fires this event; the new thread's id
        // goes in childThreadId.
        return new ChildCreated(parent.getThreadId(), Instant.now(), child.getThreadId());
    }
    
    // Record implementations
    
    record Started(String threadId, Instant timestamp) implements ThreadEvent {
        @Override public EventType type() { return EventType.STARTED; }
    }
    
    record Paused(String threadId, Instant timestamp) implements ThreadEvent {
        @Override public EventType type() { return EventType.PAUSED; }
    }
    
    record Resumed(String threadId, Instant timestamp) implements ThreadEvent {
        @Override public EventType type() { return EventType.RESUMED; }
    }
    
    record Completed(String threadId, Instant timestamp) implements ThreadEvent {
        @Override public EventType type() { return EventType.COMPLETED; }
    }
    
    record Failed(String threadId, Instant timestamp, Throwable error) implements ThreadEvent {
        @Override public EventType type() { return EventType.FAILED; }
    }
    
    record Cancelled(String threadId, Instant timestamp) implements ThreadEvent {
        @Override public EventType type() { return EventType.CANCELLED; }
    }
    
    /**
     * Carries the full input and output text, so a listener that stores these events also stores
     * every message.
     */
    record MessageProcessed(String threadId, Instant timestamp, String input, String output) implements ThreadEvent {
        @Override public EventType type() { return EventType.MESSAGE_PROCESSED; }
    }
    
    record CheckpointCreated(String threadId, Instant timestamp, String checkpointId) implements ThreadEvent {
        @Override public EventType type() { return EventType.CHECKPOINT_CREATED; }
    }
    
    record QuotaExceeded(String threadId, Instant timestamp, String violation) implements ThreadEvent {
        @Override public EventType type() { return EventType.QUOTA_EXCEEDED; }
    }
    
    record ChildCreated(String threadId, Instant timestamp, String childThreadId) implements ThreadEvent {
        @Override public EventType type() { return EventType.CHILD_CREATED; }
    }
}
