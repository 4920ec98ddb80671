package com.zalsavan.agents.groups;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of a group's members: what they can do, their health and their load.
 */
public interface MembershipManager {

    /**
     * @return a snapshot of every member's info
     */
    List<MemberInfo> getMembers();

    /**
     * What the group knows of one member.
     *
     * @param capabilities       the action names of the member's roles
     * @param activeTasks        group tasks the member is running now
     * @param maxConcurrentTasks group tasks it may run at once
     */
    record MemberInfo(
            String agentId,
            String agentName,
            List<String> capabilities,
            Instant joinedAt,
            Instant lastHeartbeat,
            MemberHealth health,
            Map<String, Object> metadata,
            int priority,
            int maxConcurrentTasks,
            int activeTasks,
            String role) {

        public MemberInfo withHeartbeat(Instant heartbeat) {
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, heartbeat, health, metadata,
                    priority, maxConcurrentTasks, activeTasks, role);
        }

        public MemberInfo withTaskStarted() {
            return withActiveTasks(activeTasks + 1);
        }

        public MemberInfo withTaskCompleted() {
            return withActiveTasks(Math.max(0, activeTasks - 1));
        }

        private MemberInfo withActiveTasks(int count) {
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, lastHeartbeat, health, metadata,
                    priority, maxConcurrentTasks, count, role);
        }

        public boolean isHealthy() {
            return health == MemberHealth.HEALTHY;
        }

        public boolean canAcceptTask() {
            return activeTasks < maxConcurrentTasks;
        }

        public Duration getMembershipDuration() {
            return Duration.between(joinedAt, Instant.now());
        }
    }

    /**
     * Whether an agent may join, and why not.
     */
    record MembershipValidation(boolean valid, String reason) {

        public static MembershipValidation success() {
            return new MembershipValidation(true, null);
        }

        public static MembershipValidation failure(String reason) {
            return new MembershipValidation(false, reason);
        }
    }

    enum MemberHealth {
        HEALTHY,
        UNHEALTHY
    }

    enum MembershipAction {
        JOINED,
        LEFT,
        REMOVED_UNHEALTHY
    }

    /**
     * One change of membership.
     */
    record MembershipHistoryEntry(String agentId, String agentName, MembershipAction action, String reason,
                                  Instant timestamp) {
    }

    /**
     * Membership figures.
     *
     * @param oldestMemberJoinedAt when the longest-standing member joined, or null without members
     */
    record MembershipStats(int totalMembers, int totalJoined, int totalLeft, int healthyCount, int unhealthyCount,
                           Duration averageMembershipDuration, Instant oldestMemberJoinedAt) {
    }
}
