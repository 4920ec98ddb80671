package com.zalsavan.agents.groups;

import java.time.Duration;
import java.time.Instant;

/**
 * A snapshot of a group's runtime figures.
 */
public record GroupMetrics(
        String groupId,
        int memberCount,
        int healthyMemberCount,
        GroupLifecycle lifecycle,
        int tasksCompleted,
        int tasksFailed,
        int messagesExchanged,
        Duration averageResponseTime,
        Duration uptime,
        int leaderElections,
        Instant collectedAt) {
}
