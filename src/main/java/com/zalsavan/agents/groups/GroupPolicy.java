package com.zalsavan.agents.groups;

import java.time.Duration;

/**
 * The rules a group runs by.
 *
 * @param minMembers             members needed before the group is formed and may start
 * @param maxMembers             members the group holds at most
 * @param memberTimeout          how long a member may go without a heartbeat before it is dropped;
 *                               also the interval of the health check
 * @param scatterTimeout         how long {@code scatter(prompt)} waits for answers
 * @param allowDynamicMembership whether members may be added while the group is active
 * @param electionStrategy       how {@code electLeader()} chooses
 * @param selectionStrategy      how a task's assignee is chosen among the available members
 */
public record GroupPolicy(
        int minMembers,
        int maxMembers,
        Duration memberTimeout,
        Duration scatterTimeout,
        boolean allowDynamicMembership,
        LeaderElectionStrategy electionStrategy,
        SelectionStrategy selectionStrategy) {

    /**
     * One member or more, no upper bound, a day's member timeout, 30 s scatter timeout, dynamic membership,
     * lowest-id leader, round-robin assignment.
     */
    public static final GroupPolicy DEFAULT = new GroupPolicy(1, Integer.MAX_VALUE, Duration.ofDays(1),
            Duration.ofSeconds(30), true, LeaderElectionStrategy.lowestId(), SelectionStrategy.ROUND_ROBIN);

    /**
     * How a task's assignee is chosen.
     */
    public enum SelectionStrategy {
        /** Each member in turn. */
        ROUND_ROBIN,
        /** Any member at random. */
        RANDOM,
        /** The leader, or the first candidate without one. */
        LEADER_ONLY,
        /** The member of highest priority. */
        PRIORITY
    }

    /**
     * @return true if a group of {@code currentCount} members may take one more
     */
    public boolean canAddMember(int currentCount) {
        return currentCount < maxMembers;
    }

    public boolean hasMinimumMembers(int count) {
        return count >= minMembers;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a policy changed from another.
     */
    public static final class Builder {
        private final GroupPolicy base;
        private int minMembers;
        private int maxMembers;

        private Builder(GroupPolicy base) {
            this.base = base;
            this.minMembers = base.minMembers;
            this.maxMembers = base.maxMembers;
        }

        public Builder minMembers(int minMembers) {
            this.minMembers = minMembers;
            return this;
        }

        public Builder maxMembers(int maxMembers) {
            this.maxMembers = maxMembers;
            return this;
        }

        public GroupPolicy build() {
            return new GroupPolicy(minMembers, maxMembers, base.memberTimeout, base.scatterTimeout,
                    base.allowDynamicMembership, base.electionStrategy, base.selectionStrategy);
        }
    }
}
