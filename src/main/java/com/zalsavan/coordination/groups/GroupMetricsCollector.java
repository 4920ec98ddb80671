/*
 * Accumulates group counters in atomic fields, so recorders on any thread can update them without
 * locks, and turns them into a GroupMetrics snapshot on collect. Uptime is measured from the last
 * recordStart. The average response time is the total of the accepted samples divided by their
 * count.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.agents.groups.GroupMetrics;
import com.zalsavan.agents.groups.MembershipManager;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Collects runtime metrics for a group lifecycle.
 */
final class GroupMetricsCollector {

    /**
     * Null until recordStart is called, so collect reports zero uptime before then; a later
     * recordStart restarts the clock.
     */
    private final AtomicReference<Instant> startedAt = new AtomicReference<>();
    private final AtomicInteger tasksCompleted = new AtomicInteger(0);
    private final AtomicInteger tasksFailed = new AtomicInteger(0);
    private final AtomicInteger messagesExchanged = new AtomicInteger(0);
    private final AtomicInteger leaderElections = new AtomicInteger(0);
    /**
     * A long, because summed nanoseconds pass the int range after about 2.1 seconds.
     */
    private final AtomicLong totalResponseTimeNanos = new AtomicLong(0);
    private final AtomicInteger responseTimeSamples = new AtomicInteger(0);

    void recordStart() {
        startedAt.set(Instant.now());
    }

    void recordTaskCompleted() {
        tasksCompleted.incrementAndGet();
    }

    /**
     * Every call counts a completion, but only a positive duration becomes a sample; null, zero or
     * negative times leave the average unchanged.
     */
    void recordTaskCompleted(Duration responseTime) {
        tasksCompleted.incrementAndGet();
        if (responseTime != null && !responseTime.isZero() && !responseTime.isNegative()) {
            totalResponseTimeNanos.addAndGet(responseTime.toNanos());
            responseTimeSamples.incrementAndGet();
        }
    }

    void recordTaskFailed() {
        tasksFailed.incrementAndGet();
    }

    void recordMessageExchanged() {
        messagesExchanged.incrementAndGet();
    }

    void recordMessagesExchanged(int count) {
        messagesExchanged.addAndGet(count);
    }

    void recordLeaderElection() {
        leaderElections.incrementAndGet();
    }

    GroupMetrics collect(String groupId, int memberCount, GroupLifecycle lifecycle,
                         MembershipManager membershipManager) {
        Instant started = startedAt.get();
        Duration uptime = started != null
                ? Duration.between(started, Instant.now())
                : Duration.ZERO;

        // The healthy count comes from the manager's current members, while memberCount is
        // whatever the caller passes, so the two come from separate reads.
        int healthyCount = (int) membershipManager.getMembers().stream()
                .filter(MembershipManager.MemberInfo::isHealthy)
                .count();

        int samples = responseTimeSamples.get();
        // Integer division in whole nanoseconds: samples of 100 ms and 300 ms give 400,000,000 /
        // 2, which is 200 ms. With no samples, the average is zero instead of a division by zero.
        Duration avgResponseTime = samples == 0
                ? Duration.ZERO
                : Duration.ofNanos(totalResponseTimeNanos.get() / samples);

        return new GroupMetrics(
                groupId,
                memberCount,
                healthyCount,
                lifecycle,
                tasksCompleted.get(),
                tasksFailed.get(),
                messagesExchanged.get(),
                avgResponseTime,
                uptime,
                leaderElections.get(),
                Instant.now()
        );
    }
}
