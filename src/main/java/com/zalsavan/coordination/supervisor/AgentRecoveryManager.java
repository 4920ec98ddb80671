package com.zalsavan.coordination.supervisor;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages automatic recovery and health monitoring of agents within a group.
 * Runs periodic health checks, detects unhealthy agents, and executes
 * configurable recovery strategies including restart, replacement, and escalation.
 * Tracks retry counts per agent and applies a fixed cooldown between attempts.
 */
public final class AgentRecoveryManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentRecoveryManager.class);

    /**
     * Enum of possible recovery actions to take on unhealthy agents.
     */
    public enum RecoveryAction {
        RESTART,           // Restart the agent process/session
        RESTART_CLEAN,     // Full restart with memory clear
        EJECT,             // Remove from group
        ESCALATE,          // Notify supervisor agent for intervention
        REPLACE            // Remove the agent so it can be replaced
    }

    /**
     * Result of a recovery attempt.
     */
    public record RecoveryResult(
            String agentId,
            RecoveryAction actionTaken,
            boolean success,
            String detail,
            Instant timestamp
    ) {
        public RecoveryResult {
            Objects.requireNonNull(agentId, "agentId required");
            Objects.requireNonNull(actionTaken, "actionTaken required");
            Objects.requireNonNull(detail, "detail required");
            Objects.requireNonNull(timestamp, "timestamp required");
        }

        public static RecoveryResult success(String agentId, RecoveryAction action, String detail) {
            return new RecoveryResult(agentId, action, true, detail, Instant.now());
        }

        public static RecoveryResult failure(String agentId, RecoveryAction action, String detail) {
            return new RecoveryResult(agentId, action, false, detail, Instant.now());
        }
    }

    /**
     * Status of an agent's health check.
     */
    public record HealthStatus(
            String agentId,
            boolean healthy,
            String reason,
            Instant checkedAt
    ) {
        public HealthStatus {
            Objects.requireNonNull(agentId, "agentId required");
            Objects.requireNonNull(reason, "reason required");
            Objects.requireNonNull(checkedAt, "checkedAt required");
        }
    }

    /**
     * Configuration policy for recovery behavior.
     */
    public static final class RecoveryPolicy {
        private final int maxRetries;
        private final Duration cooldown;
        private final int escalateAfter;
        private final RecoveryAction defaultAction;

        private RecoveryPolicy(int maxRetries, Duration cooldown, int escalateAfter, RecoveryAction defaultAction) {
            this.maxRetries = maxRetries;
            this.cooldown = cooldown;
            this.escalateAfter = escalateAfter;
            this.defaultAction = defaultAction;
        }

        public int maxRetries() { return maxRetries; }
        public Duration cooldown() { return cooldown; }
        public int escalateAfter() { return escalateAfter; }
        public RecoveryAction defaultAction() { return defaultAction; }

        /**
         * Creates a new builder with sensible defaults.
         */
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private int maxRetries = 3;
            private Duration cooldown = Duration.ofSeconds(5);
            private int escalateAfter = 3;
            private RecoveryAction defaultAction = RecoveryAction.RESTART;

            private Builder() {}

            /**
             * Sets the number of recovery attempts after which the agent is ejected
             * (one attempt later where it equals {@code escalateAfter}, so that escalation comes first).
             *
             * @param maxRetries maximum retries (must be non-negative)
             * @return this builder
             */
            public Builder maxRetries(int maxRetries) {
                if (maxRetries < 0) {
                    throw new IllegalArgumentException("maxRetries must be >= 0");
                }
                this.maxRetries = maxRetries;
                return this;
            }

            /**
             * Sets the cooldown duration between recovery attempts.
             *
             * @param cooldown non-null cooldown duration
             * @return this builder
             */
            public Builder cooldown(Duration cooldown) {
                Objects.requireNonNull(cooldown, "cooldown required");
                this.cooldown = cooldown;
                return this;
            }

            /**
             * Sets the number of failed retries before escalating to the supervisor.
             *
             * @param escalateAfter number of failures before escalation (must be >= 1)
             * @return this builder
             */
            public Builder escalateAfter(int escalateAfter) {
                if (escalateAfter < 1) {
                    throw new IllegalArgumentException("escalateAfter must be >= 1");
                }
                this.escalateAfter = escalateAfter;
                return this;
            }

            /**
             * Sets the default recovery action.
             *
             * @param defaultAction non-null recovery action
             * @return this builder
             */
            public Builder defaultAction(RecoveryAction defaultAction) {
                Objects.requireNonNull(defaultAction, "defaultAction required");
                this.defaultAction = defaultAction;
                return this;
            }

            /**
             * Builds the RecoveryPolicy.
             *
             * @return constructed RecoveryPolicy
             */
            public RecoveryPolicy build() {
                return new RecoveryPolicy(maxRetries, cooldown, escalateAfter, defaultAction);
            }
        }
    }

    /**
     * Functional interface for agent health checks.
     */
    @FunctionalInterface
    public interface HealthCheck {
        /**
         * Checks whether the given agent is healthy.
         *
         * @param agent the agent to check
         * @return true if the agent is healthy, false otherwise
         */
        boolean isHealthy(Agent agent);
    }

    /**
     * Listener for recovery events.
     */
    public interface RecoveryListener {
        /** Called when a health check fails for an agent. */
        void onHealthCheckFailed(HealthStatus status);

        /** Called when a recovery attempt is made. */
        void onRecoveryAttempt(RecoveryResult result);

        /** Called when escalation to supervisor is triggered. */
        void onEscalation(String agentId, int failedAttempts);
    }

    private final SupervisorAgent supervisor;
    private final RecoveryPolicy policy;
    private final ConcurrentHashMap<String, HealthCheck> healthChecks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> retryCounters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Instant> lastRecoveryAttempt = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<RecoveryResult> recoveryHistory = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RecoveryListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile ScheduledExecutorService scheduler;

    /**
     * Creates an AgentRecoveryManager with the given supervisor and policy.
     *
     * @param supervisor non-null supervisor agent managing the group
     * @param policy     non-null recovery policy
     */
    public AgentRecoveryManager(SupervisorAgent supervisor, RecoveryPolicy policy) {
        this.supervisor = Objects.requireNonNull(supervisor, "supervisor required");
        this.policy = Objects.requireNonNull(policy, "policy required");
    }

    /**
     * Adds a health check for the specified agent.
     *
     * @param agentId the agent identifier
     * @param check   non-null health check function
     */
    public void addHealthCheck(String agentId, HealthCheck check) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(check, "check required");
        healthChecks.put(agentId, check);
    }

    /**
     * Removes the health check for the specified agent.
     *
     * @param agentId the agent identifier
     */
    public void removeHealthCheck(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");
        healthChecks.remove(agentId);
    }

    /**
     * Starts periodic health checking at the given interval.
     *
     * @param checkInterval non-null interval between health checks
     * @throws IllegalStateException if already running
     */
    public void start(Duration checkInterval) {
        Objects.requireNonNull(checkInterval, "checkInterval required");
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Already running");
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-recovery-monitor");
            t.setDaemon(true);
            return t;
        });

        scheduler.scheduleAtFixedRate(
                this::runHealthChecks,
                checkInterval.toMillis(),
                checkInterval.toMillis(),
                TimeUnit.MILLISECONDS
        );

        logger.info("AgentRecoveryManager started with {}ms check interval",
                checkInterval.toMillis());
    }

    /**
     * Stops the periodic health checking.
     * Shuts down the scheduler and marks as not running.
     */
    public void stop() {
        if (running.compareAndSet(true, false)) {
            if (scheduler != null) {
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("AgentRecoveryManager stopped");
        }
    }

    /**
     * Checks if the recovery manager is currently running.
     *
     * @return true if health checks are being performed
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Runs health checks on all registered agents.
     * Returns health status results for each checked agent.
     *
     * @return list of health status results
     */
    public List<HealthStatus> runHealthChecks() {
        List<HealthStatus> statuses = new ArrayList<>();
        AgentGroup group = supervisor.getGroup();

        for (Map.Entry<String, HealthCheck> entry : healthChecks.entrySet()) {
            String agentId = entry.getKey();
            HealthCheck check = entry.getValue();

            Optional<Agent> memberOpt = group.getMember(agentId);
            if (memberOpt.isEmpty()) {
                logger.debug("Agent {} no longer in group, skipping health check", agentId);
                continue;
            }

            Agent agent = memberOpt.get();
            boolean healthy;
            String reason;

            try {
                healthy = check.isHealthy(agent);
                reason = healthy ? "OK" : "Health check returned false";
            } catch (Exception e) {
                healthy = false;
                reason = "Health check threw: " + e.getMessage();
                logger.warn("Health check for agent {} threw exception", agentId, e);
            }

            HealthStatus status = new HealthStatus(agentId, healthy, reason, Instant.now());
            statuses.add(status);

            if (!healthy) {
                logger.warn("Agent {} is unhealthy: {}", agentId, reason);
                notifyHealthCheckFailed(status);
                handleUnhealthyAgent(agentId, reason);
            }
        }

        return statuses;
    }

    /**
     * Manually triggers a recovery attempt for an agent.
     *
     * @param agentId the agent identifier
     * @param reason  non-null reason for the recovery
     * @return non-null recovery result
     */
    public RecoveryResult triggerRecovery(String agentId, String reason) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(reason, "reason required");

        return handleUnhealthyAgent(agentId, reason);
    }

    /**
     * Handles an unhealthy agent according to the recovery policy.
     * Checks cooldown, determines recovery action, executes it, and logs the result.
     *
     * @param agentId the agent identifier
     * @param reason  reason for the unhealthy state
     * @return recovery result
     */
    private synchronized RecoveryResult handleUnhealthyAgent(String agentId, String reason) {
        var lastAttempt = lastRecoveryAttempt.get(agentId);
        if (lastAttempt != null && Instant.now().isBefore(lastAttempt.plus(policy.cooldown()))) {
            logger.debug("Agent {} recovery is in cooldown", agentId);
            return RecoveryResult.failure(agentId, policy.defaultAction(),
                    "Recovery in cooldown until " + lastAttempt.plus(policy.cooldown()));
        }

        int retries = retryCounters.getOrDefault(agentId, 0);

        // Determine action based on retry count; where both limits fall on the
        // same retry, escalation comes first and ejection on the next attempt
        RecoveryAction action;
        if (retries >= policy.maxRetries() && retries != policy.escalateAfter()) {
            action = RecoveryAction.EJECT;
        } else if (retries >= policy.escalateAfter()) {
            action = RecoveryAction.ESCALATE;
        } else {
            action = policy.defaultAction();
        }

        lastRecoveryAttempt.put(agentId, Instant.now());
        retryCounters.put(agentId, retries + 1);

        RecoveryResult result = executeRecoveryAction(agentId, action, reason);
        recoveryHistory.add(result);
        notifyRecoveryAttempt(result);

        if (action == RecoveryAction.ESCALATE) {
            notifyEscalation(agentId, retries + 1);
        }

        return result;
    }

    /**
     * Executes the given recovery action for an agent.
     * The actual restart mechanism is delegated elsewhere.
     * This method handles the group-level bookkeeping.
     *
     * @param agentId the agent identifier
     * @param action  the recovery action
     * @param reason  why recovery is needed
     * @return recovery result
     */
    private RecoveryResult executeRecoveryAction(String agentId, RecoveryAction action, String reason) {
        logger.info("Executing recovery action {} for agent {} (reason: {})", action, agentId, reason);

        try {
            return switch (action) {
                case RESTART -> {
                    // Agent process restart is handled externally
                    // Here we only record the intent
                    yield RecoveryResult.success(agentId, action,
                            "Agent restart requested: " + reason);
                }
                case RESTART_CLEAN -> {
                    // Clean restart - agent should clear memory before restarting
                    yield RecoveryResult.success(agentId, action,
                            "Clean restart requested: " + reason);
                }
                case EJECT -> {
                    boolean removed = supervisor.getGroup().removeMember(agentId);
                    if (removed) {
                        healthChecks.remove(agentId);
                        retryCounters.remove(agentId);
                        yield RecoveryResult.success(agentId, action,
                                "Agent ejected from group: " + reason);
                    }
                    yield RecoveryResult.failure(agentId, action,
                            "Failed to eject agent (not a member?): " + reason);
                }
                case ESCALATE -> {
                    // Escalation is handled by listeners - we just report it
                    yield RecoveryResult.success(agentId, action,
                            "Escalated to supervisor: " + reason);
                }
                case REPLACE -> {
                    // Replacement involves eject + spawn new - we handle the eject part
                    // and signal that replacement is needed
                    boolean removed = supervisor.getGroup().removeMember(agentId);
                    healthChecks.remove(agentId);
                    retryCounters.remove(agentId);
                    yield RecoveryResult.success(agentId, action,
                            "Agent removed for replacement (removed=" + removed + "): " + reason);
                }
                default -> RecoveryResult.failure(agentId, action,
                        "Unknown recovery action: " + action);
            };
        } catch (Exception e) {
            logger.error("Recovery action {} failed for agent {}", action, agentId, e);
            return RecoveryResult.failure(agentId, action,
                    "Recovery failed: " + e.getMessage());
        }
    }

    /**
     * Registers a listener for recovery events.
     *
     * @param listener non-null recovery listener
     */
    public void addListener(RecoveryListener listener) {
        Objects.requireNonNull(listener, "listener required");
        listeners.add(listener);
    }

    /**
     * Removes a previously registered recovery listener.
     *
     * @param listener listener to remove
     */
    public void removeListener(RecoveryListener listener) {
        listeners.remove(listener);
    }

    private void notifyHealthCheckFailed(HealthStatus status) {
        for (RecoveryListener listener : listeners) {
            try {
                listener.onHealthCheckFailed(status);
            } catch (Exception e) {
                logger.warn("RecoveryListener.onHealthCheckFailed threw: {}", e.getMessage());
            }
        }
    }

    private void notifyRecoveryAttempt(RecoveryResult result) {
        for (RecoveryListener listener : listeners) {
            try {
                listener.onRecoveryAttempt(result);
            } catch (Exception e) {
                logger.warn("RecoveryListener.onRecoveryAttempt threw: {}", e.getMessage());
            }
        }
    }

    private void notifyEscalation(String agentId, int failedAttempts) {
        for (RecoveryListener listener : listeners) {
            try {
                listener.onEscalation(agentId, failedAttempts);
            } catch (Exception e) {
                logger.warn("RecoveryListener.onEscalation threw: {}", e.getMessage());
            }
        }
    }

    /**
     * Returns the recovery history (immutable snapshot).
     *
     * @return immutable list of recovery results
     */
    public List<RecoveryResult> getRecoveryHistory() {
        return List.copyOf(recoveryHistory);
    }

    /**
     * Returns the current retry count for an agent.
     *
     * @param agentId the agent identifier
     * @return number of recovery attempts so far
     */
    public int getRetryCount(String agentId) {
        return retryCounters.getOrDefault(agentId, 0);
    }

    /**
     * Resets the retry counter for an agent.
     *
     * @param agentId the agent identifier
     */
    public void resetRetryCounter(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");
        retryCounters.remove(agentId);
        lastRecoveryAttempt.remove(agentId);
    }

    /**
     * Returns the recovery policy.
     *
     * @return the recovery policy
     */
    public RecoveryPolicy getPolicy() {
        return policy;
    }
}
