package com.zalsavan.coordination.supervisor;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides sandboxed execution of agent tasks.
 * Wraps agent operations with timeout enforcement and an optional read-only marker.
 */
public final class SandboxedExecution {

    private static final Logger logger = LoggerFactory.getLogger(SandboxedExecution.class);

    private SandboxedExecution() {
        // Static utility class
    }

    /**
     * Configuration for sandboxed execution.
     *
     * @param timeout         max time allowed for execution
     * @param maxMemoryBytes  memory limit in bytes (must be non-negative; not enforced by {@link #execute})
     * @param allowedActions  actions the sandboxed execution can perform (not enforced by {@link #execute})
     * @param readOnly        if true, execution runs in read-only mode
     */
    public record SandboxConfig(
            Duration timeout,
            long maxMemoryBytes,
            Set<String> allowedActions,
            boolean readOnly) {

        public SandboxConfig {
            Objects.requireNonNull(timeout, "timeout required");
            if (maxMemoryBytes < 0) {
                throw new IllegalArgumentException("maxMemoryBytes must be non-negative");
            }
            allowedActions = allowedActions != null ? Set.copyOf(allowedActions) : Set.of();
        }

        /**
         * Creates a default sandbox config with 30-second timeout and a memory limit of 0.
         *
         * @return default configuration
         */
        public static SandboxConfig defaults() {
            return new SandboxConfig(Duration.ofSeconds(30), 0, Set.of(), false);
        }
    }

    /**
     * Result of a sandboxed execution.
     *
     * @param result   the string result from the agent, or null if failed
     * @param completed whether execution finished within timeout
     * @param duration  how long the execution took
     * @param error    error message if execution failed, null otherwise
     */
    public record SandboxResult(
            String result,
            boolean completed,
            Duration duration,
            String error) {

        public SandboxResult {
            Objects.requireNonNull(duration, "duration required");
        }

        /**
         * Creates a successful sandbox result.
         *
         * @param result   the execution result
         * @param duration execution duration
         * @return success result
         */
        public static SandboxResult success(String result, Duration duration) {
            return new SandboxResult(result, true, duration, null);
        }

        /**
         * Creates a failed sandbox result.
         *
         * @param error    error description
         * @param duration execution duration
         * @return failure result
         */
        public static SandboxResult failure(String error, Duration duration) {
            return new SandboxResult(null, false, duration, error);
        }
    }

    /**
     * Executes an agent task within sandboxed constraints.
     *
     * @param agent  the agent to execute within the sandbox
     * @param task   the task to execute
     * @param config sandbox configuration
     * @return sandbox execution result
     */
    public static SandboxResult execute(Agent agent, String task, SandboxConfig config) {
        Objects.requireNonNull(agent, "agent required");
        Objects.requireNonNull(task, "task required");
        Objects.requireNonNull(config, "config required");

        Instant startTime = Instant.now();
        String agentId = agent.getId();

        logger.debug("Starting sandboxed execution for agent {} (timeout={}, readOnly={})",
            agentId, config.timeout(), config.readOnly());

        // If read-only mode, prepend a read-only instruction
        String sandboxedTask = config.readOnly() ? "[READ-ONLY MODE] " + task : task;

        // Execute with timeout
        ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "sandbox-" + agentId);
                t.setDaemon(true);
                return t;
            });

        try {
            Callable<String> callable = () -> agent.chat(sandboxedTask);
            Future<String> future = executor.submit(callable);

            String result = future.get(config.timeout().toMillis(), TimeUnit.MILLISECONDS);

            Duration duration = Duration.between(startTime, Instant.now());
            logger.debug("Sandboxed execution for agent {} completed in {}", agentId, duration);

            return SandboxResult.success(result, duration);

        } catch (TimeoutException e) {
            Duration duration = Duration.between(startTime, Instant.now());
            logger.warn("Sandboxed execution for agent {} timed out after {}", agentId, duration);
            return SandboxResult.failure("Execution timed out after " + config.timeout(), duration);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Duration duration = Duration.between(startTime, Instant.now());
            return SandboxResult.failure("Execution interrupted", duration);

        } catch (ExecutionException e) {
            Duration duration = Duration.between(startTime, Instant.now());
            String errorMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            logger.error("Sandboxed execution for agent {} failed: {}", agentId, errorMsg);
            return SandboxResult.failure("Execution error: " + errorMsg, duration);

        } finally {
            executor.shutdownNow();
        }
    }
}
