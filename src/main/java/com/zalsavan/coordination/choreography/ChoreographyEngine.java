package com.zalsavan.coordination.choreography;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a choreography specification using registered agents.
 * <p>
 * Each interaction in the spec is executed asynchronously: the engine subscribes
 * to trigger events, finds the target agent, delegates the task, wraps the
 * result in a {@link StepResult}, and emits the optional result event.
 * <p>
 * Runs a {@link DeadlockDetector} check before execution (logging a warning
 * on potential deadlocks) and uses a configurable timeout to prevent indefinite blocking.
 */
public final class ChoreographyEngine {
    
    private static final Logger logger = LoggerFactory.getLogger(ChoreographyEngine.class);
    
    private final ChoreographySpec spec;
    private final Map<String, Agent> agents;
    private final Duration timeout;
    private final ChoreographyEventBus eventBus;
    
    /**
     * Result of a single interaction step execution.
     *
     * @param interactionId the executed interaction's ID
     * @param agentId the agent that processed it
     * @param output the task result text
     * @param durationMs execution time in milliseconds
     * @param success whether the step completed normally
     * @param error error message if failed, null otherwise
     */
    public record StepResult(
        String interactionId,
        String agentId,
        String output,
        long durationMs,
        boolean success,
        String error
    ) {
        public static StepResult success(String interactionId, String agentId, String output, long durationMs) {
            return new StepResult(interactionId, agentId, output, durationMs, true, null);
        }
        
        public static StepResult failure(String interactionId, String agentId, long durationMs, String error) {
            return new StepResult(interactionId, agentId, null, durationMs, false, error);
        }
    }
    
    /**
     * Result of a full choreography execution.
     *
     * @param success whether all steps completed successfully
     * @param stepResults results for each executed interaction
     * @param totalDurationMs total execution time
     * @param completedCount number of completed steps
     * @param failedCount number of failed steps
     */
    public record ChoreographyResult(
        boolean success,
        List<StepResult> stepResults,
        long totalDurationMs,
        int completedCount,
        int failedCount
    ) {
        public static ChoreographyResult of(List<StepResult> results, long durationMs) {
            int completed = (int) results.stream().filter(StepResult::success).count();
            int failed = results.size() - completed;
            return new ChoreographyResult(failed == 0, List.copyOf(results), durationMs, completed, failed);
        }
    }
    
    private ChoreographyEngine(Builder builder) {
        this.spec = builder.spec;
        this.agents = Map.copyOf(builder.agents);
        this.timeout = builder.timeout;
        this.eventBus = new ChoreographyEventBus();
    }
    
    /**
     * Execute the full choreography.
     * <p>
     * Validates for deadlocks, subscribes to trigger events, emits initial
     * events, and waits for all interactions to complete or the timeout to expire.
     *
     * @return the choreography execution result
     */
    public ChoreographyResult execute() {
        // Pre-flight deadlock check
        var deadlockCheck = DeadlockDetector.detect(spec);
        if (deadlockCheck.hasDeadlock()) {
            logger.warn("Potential deadlock detected in choreography '{}': {}", 
                spec.name(), deadlockCheck.cycles());
        }
        
        long startTime = System.nanoTime();
        List<StepResult> results = new CopyOnWriteArrayList<>();
        CountDownLatch completionLatch = new CountDownLatch(spec.interactions().size());
        
        ExecutorService executor = Executors.newCachedThreadPool();
        
        try {
            // Subscribe to all trigger events
            for (ChoreographySpec.Interaction interaction : spec.interactions()) {
                eventBus.subscribe(interaction.triggerEvent(), (eventName, event) -> {
                    executor.submit(() -> executeInteraction(interaction, event, results, completionLatch));
                });
            }
            
            // Emit initial events to start the choreography
            for (String initialEvent : spec.initialEvents()) {
                eventBus.publish(ChoreographyEventBus.ChoreographyEvent.of(initialEvent, "system", ""));
            }
            
            // Wait for all interactions to complete or timeout
            boolean completed = completionLatch.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!completed) {
                logger.warn("Choreography '{}' timed out after {}ms", spec.name(), timeout.toMillis());
            }
            
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            return ChoreographyResult.of(results, durationMs);
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            return ChoreographyResult.of(results, durationMs);
        } finally {
            executor.shutdownNow();
            eventBus.clear();
        }
    }
    
    /**
     * Execute the choreography asynchronously.
     *
     * @return future resolving to the execution result
     */
    public CompletableFuture<ChoreographyResult> executeAsync() {
        return CompletableFuture.supplyAsync(this::execute);
    }
    
    private void executeInteraction(
        ChoreographySpec.Interaction interaction,
        ChoreographyEventBus.ChoreographyEvent triggerEvent,
        List<StepResult> results,
        CountDownLatch latch
    ) {
        long stepStart = System.nanoTime();
        Agent agent = agents.get(interaction.targetAgent());
        
        if (agent == null) {
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStart);
            results.add(StepResult.failure(
                interaction.id(),
                interaction.targetAgent(),
                durationMs,
                "Agent not found: " + interaction.targetAgent()
            ));
            latch.countDown();
            return;
        }
        
        try {
            // Build the task prompt with context from trigger event
            String prompt = interaction.taskDescription();
            if (triggerEvent.payload() != null && !triggerEvent.payload().isEmpty()) {
                prompt += "\n\nContext: " + triggerEvent.payload();
            }
            
            logger.debug("Executing interaction '{}': agent '{}' processing task", 
                interaction.id(), interaction.targetAgent());
            
            // Execute the agent's chat method
            String output = agent.chat(prompt);
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStart);
            
            results.add(StepResult.success(interaction.id(), interaction.targetAgent(), output, durationMs));
            
            // Emit the result event if specified
            if (interaction.emitEvent() != null) {
                try {
                    eventBus.publish(ChoreographyEventBus.ChoreographyEvent.of(
                        interaction.emitEvent(),
                        interaction.targetAgent(),
                        output
                    ));
                } catch (IllegalStateException e) {
                    // Bus already closed
                }
            }
            
        } catch (Exception e) {
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStart);
            logger.warn("Interaction '{}' failed for agent '{}': {}", 
                interaction.id(), interaction.targetAgent(), e.getMessage());
            results.add(StepResult.failure(interaction.id(), interaction.targetAgent(), durationMs, e.getMessage()));
        } finally {
            latch.countDown();
        }
    }
    
    /**
     * Get the event bus for external event publishing.
     */
    public ChoreographyEventBus eventBus() {
        return eventBus;
    }
    
    /** Create a builder for this engine. */
    public static Builder builder() {
        return new Builder();
    }
    
    /** Builder for {@link ChoreographyEngine}. */
    public static class Builder {
        private ChoreographySpec spec;
        private final Map<String, Agent> agents = new LinkedHashMap<>();
        private Duration timeout = Duration.ofMinutes(5);
        
        Builder() {}
        
        /** Set the choreography spec to execute. */
        public Builder spec(ChoreographySpec spec) {
            this.spec = spec;
            return this;
        }
        
        /** Register an agent for the choreography. */
        public Builder agent(String id, Agent agent) {
            agents.put(id, agent);
            return this;
        }
        
        /** Register multiple agents at once. */
        public Builder agents(Map<String, Agent> agents) {
            this.agents.putAll(agents);
            return this;
        }
        
        /** Set execution timeout. Default: 5 minutes. */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public ChoreographyEngine build() {
            Objects.requireNonNull(spec, "ChoreographySpec is required");
            if (agents.isEmpty()) {
                throw new IllegalArgumentException("At least one agent is required");
            }
            Objects.requireNonNull(timeout, "timeout required");
            return new ChoreographyEngine(this);
        }
    }
}
