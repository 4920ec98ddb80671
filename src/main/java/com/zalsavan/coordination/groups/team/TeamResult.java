package com.zalsavan.coordination.groups.team;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable result of a team task execution.
 *
 * @param taskId Task ID
 * @param success Whether execution succeeded
 * @param output Final output from the team
 * @param memberOutputs Individual member outputs
 * @param formation Formation used
 * @param startedAt When execution started
 * @param completedAt When execution completed
 * @param error Error message if failed
 * @param metadata Additional metadata
 */
public record TeamResult(
        String taskId,
        boolean success,
        String output,
        Map<String, MemberOutput> memberOutputs,
        TeamFormation formation,
        Instant startedAt,
        Instant completedAt,
        String error,
        Map<String, Object> metadata
) {

    /**
     * Creates a successful result.
     */
    public static TeamResult success(
            String taskId,
            String output,
            Map<String, MemberOutput> memberOutputs,
            TeamFormation formation,
            Instant startedAt) {
        return new TeamResult(
                taskId, true, output, memberOutputs, formation,
                startedAt, Instant.now(), null, Map.of());
    }

    /**
     * Creates a failure result.
     */
    public static TeamResult failure(
            String taskId,
            String error,
            Map<String, MemberOutput> memberOutputs,
            TeamFormation formation,
            Instant startedAt) {
        return new TeamResult(
                taskId, false, null, memberOutputs, formation,
                startedAt, Instant.now(), error, Map.of());
    }

    /**
     * Returns the execution duration.
     */
    public Duration getDuration() {
        return Duration.between(startedAt, completedAt);
    }

    /**
     * Returns the count of successful member executions.
     */
    public long getSuccessCount() {
        return memberOutputs.values().stream()
                .filter(MemberOutput::success)
                .count();
    }

    /**
     * Returns the count of failed member executions.
     */
    public long getFailureCount() {
        return memberOutputs.values().stream()
                .filter(mo -> !mo.success())
                .count();
    }

    /**
     * Gets output from a specific member.
     */
    public Optional<MemberOutput> getMemberOutput(String agentId) {
        return Optional.ofNullable(memberOutputs.get(agentId));
    }

    /**
     * Record representing a member's output.
     *
     * @param agentId Agent ID
     * @param role Member's role
     * @param output Output content
     * @param success Whether this member's execution succeeded
     * @param durationMs Execution time in milliseconds
     * @param error Error message if failed
     */
    public record MemberOutput(
            String agentId,
            TeamRole role,
            String output,
            boolean success,
            long durationMs,
            String error
    ) {
        /**
         * Creates a successful member output.
         */
        public static MemberOutput success(
                String agentId,
                TeamRole role,
                String output,
                long durationMs) {
            return new MemberOutput(agentId, role, output, true, durationMs, null);
        }

        /**
         * Creates a failed member output.
         */
        public static MemberOutput failure(
                String agentId,
                TeamRole role,
                String error,
                long durationMs) {
            return new MemberOutput(agentId, role, null, false, durationMs, error);
        }
    }
}
