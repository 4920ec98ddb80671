package com.zalsavan.coordination.lifecycle;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for performing graceful shutdown of groups, honoring timeouts.
 *
 * <p>Graceful shutdown removes group members, then stops the group if it
 * is active. If the timeout is exceeded during member removal,
 * remaining members are left in the group.
 */
public final class GracefulShutdown {

    private static final Logger logger = LoggerFactory.getLogger(GracefulShutdown.class);

    private GracefulShutdown() {
        // Utility class
    }

    /**
     * Result of a shutdown operation.
     *
     * @param groupId       the group that was shut down
     * @param duration      time taken for shutdown
     * @param membersRemoved number of members removed
     * @param graceful      whether shutdown completed within timeout
     * @param reason        description of the outcome
     */
    public record ShutdownResult(
            String groupId,
            Duration duration,
            int membersRemoved,
            boolean graceful,
            String reason
    ) {
        public ShutdownResult {
            Objects.requireNonNull(groupId, "groupId required");
            Objects.requireNonNull(duration, "duration required");
            if (reason == null) {
                reason = graceful ? "Graceful shutdown completed" : "Shutdown completed with issues";
            }
        }
    }

    /**
     * Perform a graceful shutdown of a group.
     *
     * <p>Removes all members, then stops the group if it is in the active
     * lifecycle state. Respects the timeout: if the timeout is reached
     * during member removal, remaining members are left.
     *
     * @param group   the group to shut down
     * @param timeout maximum duration for the entire shutdown
     * @return shutdown result with statistics
     * @throws NullPointerException if group or timeout is null
     */
    public static ShutdownResult shutdown(DefaultAgentGroup group, Duration timeout) {
        Objects.requireNonNull(group, "group required");
        Objects.requireNonNull(timeout, "timeout required");

        Instant startTime = Instant.now();
        String groupId = group.getId();
        int membersRemoved = 0;

        logger.info("Starting graceful shutdown of group {} (timeout={})", group.getName(), timeout);

        try {
            // Collect member IDs first (to avoid concurrent modification)
            List<String> memberIds = new ArrayList<>();
            for (Agent agent : group.getMembers()) {
                memberIds.add(agent.getId());
            }

            // Remove members one by one, checking timeout
            for (String memberId : memberIds) {
                Duration elapsed = Duration.between(startTime, Instant.now());
                if (elapsed.compareTo(timeout) >= 0) {
                    logger.warn("Timeout reached during member removal in group {}", groupId);
                    return new ShutdownResult(
                            groupId,
                            elapsed,
                            membersRemoved,
                            false,
                            "Timeout during member removal"
                    );
                }

                boolean removed = group.removeMember(memberId);
                if (removed) {
                    membersRemoved++;
                }
            }

            // Stop the group if it is active
            GroupLifecycle lifecycle = group.getLifecycle();
            if (lifecycle == GroupLifecycle.ACTIVE) {
                group.stop();
            }

            Duration elapsed = Duration.between(startTime, Instant.now());
            boolean withinTimeout = elapsed.compareTo(timeout) < 0;

            String reason = withinTimeout
                    ? "Graceful shutdown completed"
                    : "Shutdown completed but exceeded timeout";

            logger.info("Group {} shutdown complete: removed={}, duration={}, graceful={}",
                    group.getName(), membersRemoved, elapsed, withinTimeout);

            return new ShutdownResult(groupId, elapsed, membersRemoved, withinTimeout, reason);

        } catch (Exception e) {
            Duration elapsed = Duration.between(startTime, Instant.now());
            logger.error("Error during graceful shutdown of group {}: {}", groupId, e.getMessage());
            return new ShutdownResult(
                    groupId,
                    elapsed,
                    membersRemoved,
                    false,
                    "Error during shutdown: " + e.getMessage()
            );
        }
    }

    /**
     * Perform asynchronous graceful shutdown.
     *
     * @param group   the group to shut down
     * @param timeout maximum duration for the entire shutdown
     * @return a future that completes with the shutdown result
     * @throws NullPointerException if group or timeout is null
     */
    public static CompletableFuture<ShutdownResult> shutdownAsync(DefaultAgentGroup group, Duration timeout) {
        Objects.requireNonNull(group, "group required");
        Objects.requireNonNull(timeout, "timeout required");
        return CompletableFuture.supplyAsync(() -> shutdown(group, timeout));
    }
}
