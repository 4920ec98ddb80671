/*
 * Holds the outcome of one goal attempt: success flag, combined output, per-member contributions,
 * rewards, value, timing and extra metadata. The two factories set completedAt to the current
 * time. A failure keeps its error text only in metadata and has no output, no contributions, no
 * rewards, zero value and a null distribution. The instance methods derive duration, counts,
 * per-agent lookups, the error and the total score from the stored fields without changing them.
 */
package com.zalsavan.coordination.groups.coalition;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Result from coalition goal achievement
 */
public record CoalitionResult(
        String coalitionId,
        String goal,
        boolean success,
        String output,
        List<MemberContribution> contributions,
        Map<String, Double> rewards,
        double totalValue,
        CoalitionFormation formation,
        RewardDistribution distribution,
        Instant startedAt,
        Instant completedAt,
        Map<String, Object> metadata
) {
    /**
     * Create a successful result
     */
    public static CoalitionResult success(
            String coalitionId,
            String goal,
            String output,
            List<MemberContribution> contributions,
            Map<String, Double> rewards,
            double totalValue,
            CoalitionFormation formation,
            RewardDistribution distribution,
            Instant startedAt
    ) {
        // The metadata is empty, so getError() on a successful result returns null.
        return new CoalitionResult(
                coalitionId, goal, true, output, contributions, rewards,
                totalValue, formation, distribution, startedAt, Instant.now(),
                Map.of()
        );
    }

    /**
     * Create a failed result
     */
    public static CoalitionResult failure(
            String coalitionId,
            String goal,
            String error,
            CoalitionFormation formation,
            Instant startedAt
    ) {
        // Map.of rejects null values, so a null error gives empty metadata rather than an "error"
        // entry, and getError() then returns null.
        return new CoalitionResult(
                coalitionId, goal, false, null, List.of(), Map.of(),
                0, formation, null, startedAt, Instant.now(),
                error != null ? Map.of("error", error) : Map.of()
        );
    }

    /**
     * Get execution duration
     */
    public Duration getDuration() {
        // Results built through the factories end at creation time; DefaultCoalition's not-formed
        // path passes Instant.now() as the start, so that duration is close to zero.
        return Duration.between(startedAt, completedAt);
    }

    /**
     * Get number of contributors
     */
    public int getContributorCount() {
        // Failed members are included, because every response gets an entry whether it succeeded
        // or not.
        return contributions.size();
    }

    /**
     * Get successful contributors count
     */
    public long getSuccessfulContributions() {
        return contributions.stream()
                .filter(MemberContribution::success)
                .count();
    }

    /**
     * Get reward for a specific agent
     */
    public Optional<Double> getRewardFor(String agentId) {
        // Empty when the agent has no reward entry, which includes every failure result, since
        // those carry an empty map.
        return Optional.ofNullable(rewards.get(agentId));
    }

    /**
     * Get contribution for a specific agent
     */
    public Optional<MemberContribution> getContributionFor(String agentId) {
        // If an agent id appears more than once, only its first entry in list order is returned.
        return contributions.stream()
                .filter(c -> c.agentId().equals(agentId))
                .findFirst();
    }

    /**
     * Get error message
     */
    public String getError() {
        // Reads the key written by failure(); any other metadata is ignored here.
        Object error = metadata.get("error");
        return error != null ? error.toString() : null;
    }

    /**
     * Total contribution score
     */
    public double getTotalContribution() {
        // Failed entries carry a score of 0, so the sum equals the total of the successful scores.
        return contributions.stream()
                .mapToDouble(MemberContribution::contributionScore)
                .sum();
    }

    /**
     * Individual member's contribution
     */
    public record MemberContribution(
            String agentId,
            String agentName,
            String output,
            boolean success,
            double contributionScore,
            long durationMs,
            boolean committed
    ) {
        /**
         * A successful contribution is always marked as committed.
         */
        public static MemberContribution success(
                String agentId,
                String agentName,
                String output,
                double contributionScore,
                long durationMs
        ) {
            return new MemberContribution(
                    agentId, agentName, output, true,
                    contributionScore, durationMs, true
            );
        }

        /**
         * The error text goes into the output field and the score is fixed at 0.
         */
        public static MemberContribution failure(
                String agentId,
                String agentName,
                String error,
                long durationMs,
                boolean committed
        ) {
            return new MemberContribution(
                    agentId, agentName, error, false,
                    0, durationMs, committed
            );
        }
    }
}
