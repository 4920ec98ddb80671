package com.zalsavan.coordination;

import java.time.Instant;

/**
 * A unit of work held in a {@link TaskQueue}: higher priority first, then older first.
 */
public class Task {

    private final String id;
    private final int priority;
    private final Instant createdAt;

    public Task(String id, int priority) {
        this(id, priority, Instant.now());
    }

    public Task(String id, int priority, Instant createdAt) {
        this.id = id;
        this.priority = priority;
        this.createdAt = createdAt;
    }

    public int getPriority() {
        return priority;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "Task{id='" + id + "', priority=" + priority + ", createdAt=" + createdAt + "}";
    }
}
