/*
 * Counts tokens, tool calls, messages and checkpoints in atomic counters and measures time since
 * construction with paused spans left out. markPaused records when a pause starts, and markResumed
 * adds that span to the accumulated paused milliseconds. Elapsed time and the counters feed the
 * quota checks against ResourceQuota, the Snapshot record and toString.
 */
package com.zalsavan.thread;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks resource usage for a thread.
 *
 * <p>Counters are atomic so usage can be recorded from multiple threads.
 */
public final class ThreadUsage {

    /**
     * Set at construction even by the constructor that takes initial counts, so restored usage
     * starts its clock fresh.
     */
    private final Instant startTime;
    private final AtomicLong inputTokens = new AtomicLong(0);
    private final AtomicLong outputTokens = new AtomicLong(0);
    private final AtomicInteger toolCalls = new AtomicInteger(0);
    private final AtomicInteger messageCount = new AtomicInteger(0);
    private final AtomicInteger checkpointCount = new AtomicInteger(0);
    /**
     * Non-null only while a pause is open. pausedDuration holds the total of closed pauses in
     * milliseconds.
     */
    private volatile Instant pauseTime;
    private final AtomicLong pausedDuration = new AtomicLong(0); // in millis

    /**
     * Create empty usage tracker.
     */
    public ThreadUsage() {
        this.startTime = Instant.now();
    }

    /**
     * Create usage tracker with initial values.
     */
    public ThreadUsage(long inputTokens, long outputTokens, int toolCalls, int messageCount) {
        // The checkpoint count and paused time start at zero here.
        this.startTime = Instant.now();
        this.inputTokens.set(inputTokens);
        this.outputTokens.set(outputTokens);
        this.toolCalls.set(toolCalls);
        this.messageCount.set(messageCount);
    }

    // ========== Token Tracking ==========

    public void addInputTokens(long tokens) {
        // No sign check is made, so a negative argument lowers the count.
        inputTokens.addAndGet(tokens);
    }

    public void addOutputTokens(long tokens) {
        outputTokens.addAndGet(tokens);
    }

    public long getInputTokens() {
        return inputTokens.get();
    }

    public long getOutputTokens() {
        return outputTokens.get();
    }

    public long getTotalTokens() {
        // Two separate reads, so the sum can mix values from before and after a concurrent add.
        return inputTokens.get() + outputTokens.get();
    }

    // ========== Tool Call Tracking ==========

    public void incrementToolCalls() {
        toolCalls.incrementAndGet();
    }

    public void addToolCalls(int count) {
        toolCalls.addAndGet(count);
    }

    public int getToolCalls() {
        return toolCalls.get();
    }

    // ========== Message Tracking ==========

    public void incrementMessageCount() {
        messageCount.incrementAndGet();
    }

    public int getMessageCount() {
        return messageCount.get();
    }

    // ========== Checkpoint Tracking ==========

    public void incrementCheckpoints() {
        checkpointCount.incrementAndGet();
    }

    public int getCheckpointCount() {
        return checkpointCount.get();
    }

    // ========== Time Tracking ==========

    public Instant getStartTime() {
        return startTime;
    }

    /**
     * For example, started ten minutes ago with two minutes of closed pauses and a pause opened
     * one minute ago, the result is 10 - 2 - 1 = 7 minutes. pauseTime is copied to a local once,
     * so a concurrent resume that nulls it cannot cause a NullPointerException between the check
     * and its use.
     */
    public Duration getElapsedTime() {
        Duration total = Duration.between(startTime, Instant.now());
        long pausedMs = pausedDuration.get();
        Instant pausedAt = pauseTime;
        if (pausedAt != null) {
            pausedMs += Duration.between(pausedAt, Instant.now()).toMillis();
        }
        return total.minusMillis(pausedMs);
    }

    public Duration getTotalTime() {
        return Duration.between(startTime, Instant.now());
    }

    // ========== Pause/Resume Tracking ==========

    public void markPaused() {
        // Not synchronized. Calling it again while already paused moves the start forward, so the
        // time between the two calls is counted as elapsed time.
        pauseTime = Instant.now();
    }

    /**
     * Synchronized so two concurrent resumes cannot both add the same span. When not paused it
     * does nothing, and the span is truncated to whole milliseconds.
     */
    public synchronized void markResumed() {
        if (pauseTime != null) {
            pausedDuration.addAndGet(Duration.between(pauseTime, Instant.now()).toMillis());
            pauseTime = null;
        }
    }

    // ========== Quota Checking ==========

    /**
     * Check if all resources are within quota.
     */
    public boolean isWithinQuota(ResourceQuota quota) {
        // The checks short-circuit in the order tokens, tool calls, then duration.
        return !quota.isTokenLimitExceeded(getTotalTokens()) &&
               !quota.isToolCallLimitExceeded(getToolCalls()) &&
               !quota.isDurationExceeded(getElapsedTime());
    }

    /**
     * Get quota violation message if any.
     */
    public String getQuotaViolation(ResourceQuota quota) {
        // Reports only the first limit exceeded, in the same order as isWithinQuota, and returns
        // null when all three are within quota.
        if (quota.isTokenLimitExceeded(getTotalTokens())) {
            return "Token limit exceeded: " + getTotalTokens() + "/" + quota.getMaxTokens();
        }
        if (quota.isToolCallLimitExceeded(getToolCalls())) {
            return "Tool call limit exceeded: " + getToolCalls() + "/" + quota.getMaxToolCalls();
        }
        if (quota.isDurationExceeded(getElapsedTime())) {
            return "Duration limit exceeded: " + getElapsedTime() + "/" + quota.getMaxDuration();
        }
        return null;
    }

    // ========== Snapshot ==========

    /**
     * Create an immutable snapshot of current usage.
     */
    public Snapshot snapshot() {
        // Each counter is read separately, so the snapshot is not a single atomic view. Elapsed
        // time is stored in milliseconds, with paused time already subtracted.
        return new Snapshot(
                inputTokens.get(),
                outputTokens.get(),
                toolCalls.get(),
                messageCount.get(),
                checkpointCount.get(),
                getElapsedTime().toMillis()
        );
    }

    @Override
    public String toString() {
        // The atomic counters are concatenated directly, and their toString prints the current
        // value.
        return "ThreadUsage{" +
               "totalTokens=" + getTotalTokens() +
               ", toolCalls=" + toolCalls +
               ", messages=" + messageCount +
               ", elapsed=" + getElapsedTime() +
               '}';
    }

    /**
     * Immutable snapshot of usage.
     */
    public record Snapshot(
            long inputTokens,
            long outputTokens,
            int toolCalls,
            int messageCount,
            int checkpointCount,
            long elapsedMillis
    ) {}
}
