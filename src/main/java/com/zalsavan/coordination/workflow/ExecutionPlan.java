/*
 * Runs a fixed list of workflow steps one at a time on a background task, and lets other threads
 * pause, resume or cancel the run between steps. The state reference is the shared switch. start
 * moves it from CREATED to RUNNING, pause and resume flip between RUNNING and PAUSED, and cancel
 * forces CANCELLED. The worker loop reads it before each step. Each step's prompt is built from
 * the context data, which receives earlier successful outputs, and each result is stored both in
 * completedSteps and in the context. start succeeds at most once per plan.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pausable, resumable workflow execution plan.
 * <p>
 * Similar to PipelineExecutor but adds:
 * - Pause/resume capability for long-running workflows
 * - Step-by-step execution control
 */
public final class ExecutionPlan {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionPlan.class);

    private final String id;
    private final List<WorkflowStep> steps;
    /**
     * Shared by the worker thread and by callers of pause, resume and cancel; compareAndSet makes
     * each of those transitions happen only from the expected state.
     */
    private final AtomicReference<State> state;
    private final CountDownLatch pauseLatch;
    /**
     * Concurrent map because the worker writes it while completedSteps() may copy it from another
     * thread; keyed by step id, so a repeated id replaces the earlier entry.
     */
    private final Map<String, WorkflowContext.StepResult> completedSteps;
    /**
     * Volatile so other threads read the index the worker has reached; it names the step about to
     * be checked, even one its condition then skips.
     */
    private volatile int currentStepIndex;

    public enum State {
        CREATED,    // Plan created, not started
        RUNNING,    // Currently executing
        PAUSED,     // Paused
        CANCELLED,  // Cancelled
        COMPLETED,  // Finished successfully
        FAILED      // Execution failed
    }

    private ExecutionPlan(String id, List<WorkflowStep> steps) {
        this.id = Objects.requireNonNull(id);
        this.steps = List.copyOf(steps);
        this.state = new AtomicReference<>(State.CREATED);
        this.pauseLatch = new CountDownLatch(1);
        this.completedSteps = new ConcurrentHashMap<>();
        this.currentStepIndex = 0;
    }

    public String id() {
        return id;
    }

    public State state() {
        return state.get();
    }

    /**
     * Returns a snapshot, so steps finished later do not appear in a map already handed out.
     */
    public Map<String, WorkflowContext.StepResult> completedSteps() {
        return Collections.unmodifiableMap(new HashMap<>(completedSteps));
    }

    public int totalSteps() {
        return steps.size();
    }

    public int currentStepIndex() {
        return currentStepIndex;
    }

    /**
     * Start executing the plan.
     *
     * @param context workflow context (mutable, persists across pause/resume)
     * @return future that completes when execution finishes
     */
    public CompletableFuture<WorkflowResult> start(WorkflowContext context) {
        // A second start, or a start after cancel, fails here instead of launching another worker.
        if (!state.compareAndSet(State.CREATED, State.RUNNING)) {
            throw new IllegalStateException("Plan already started (state=" + state.get() + ")");
        }

        logger.info("ExecutionPlan {} started with {} steps", id, steps.size());

        // Step failures and cancellation come back as a WorkflowResult with success false, not as
        // an exceptional completion, because executeStep catches the agent's exceptions.
        return CompletableFuture.supplyAsync(() -> executeSteps(context));
    }

    /**
     * Pause execution at the next step boundary.
     */
    public void pause() {
        // The worker only notices PAUSED at its next step boundary, so a step already calling its
        // agent runs to the end.
        if (state.compareAndSet(State.RUNNING, State.PAUSED)) {
            logger.info("ExecutionPlan {} paused at step {}/{}",
                id, currentStepIndex, steps.size());
        }
    }

    /**
     * Resume execution from paused state.
     */
    public void resume() {
        if (state.compareAndSet(State.PAUSED, State.RUNNING)) {
            logger.info("ExecutionPlan {} resumed at step {}/{}",
                id, currentStepIndex, steps.size());
            // Wakes a waiting worker at once; notifyAll needs this monitor, which is the one the
            // worker waits on.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Cancel execution.
     */
    public void cancel() {
        // Unlike pause and resume this is unconditional, so it also works from PAUSED; the wake-up
        // lets a paused worker leave its wait loop and return the cancelled result.
        var prev = state.getAndSet(State.CANCELLED);
        if (prev == State.RUNNING || prev == State.PAUSED) {
            logger.info("ExecutionPlan {} cancelled at step {}/{}",
                id, currentStepIndex, steps.size());
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private WorkflowResult executeSteps(WorkflowContext context) {
        var startTime = System.currentTimeMillis();
        List<WorkflowContext.StepResult> results = new ArrayList<>();

        for (int i = 0; i < steps.size(); i++) {
            // Published before the pause check so pause and cancel log the step at which the
            // worker stopped.
            currentStepIndex = i;

            // Check for pause
            while (state.get() == State.PAUSED) {
                synchronized (this) {
                    try {
                        // The timed wait bounds the delay to about 100 ms if a notifyAll lands
                        // before the worker starts waiting.
                        wait(100); // Check every 100ms
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt while paused ends the run as FAILED with the message
                        // Interrupted, and the interrupt flag is set again for the pool thread.
                        return buildResult(context, results, startTime, "Interrupted");
                    }
                }
            }

            // Check for cancellation
            if (state.get() == State.CANCELLED) {
                // The state stays CANCELLED; for example, a cancel during step index 2 of 5 is
                // seen here at i = 3, giving "Cancelled at step 3/5".
                var duration = System.currentTimeMillis() - startTime;
                logger.info("ExecutionPlan {} cancelled after {} steps",
                    id, results.size());
                return WorkflowResult.failure(id, results, duration, "Cancelled at step " + i + "/" + steps.size());
            }

            var step = steps.get(i);

            // Check condition
            if (step.condition().isPresent()) {
                // A false condition skips the step with no result entry, so results can hold fewer
                // entries than there are steps.
                if (!step.condition().get().test(context)) {
                    logger.debug("ExecutionPlan step {} skipped (condition not met)", step.id());
                    continue;
                }
            }

            // Execute step
            var stepResult = executeStep(step, context);
            results.add(stepResult);
            completedSteps.put(step.id(), stepResult);
            context.recordStepResult(step.id(), stepResult);

            if (!stepResult.success()) {
                // Fail fast: later steps never run and the plan ends as FAILED.
                state.set(State.FAILED);
                var duration = System.currentTimeMillis() - startTime;
                logger.warn("ExecutionPlan {} failed at step {}: {}",
                    id, step.id(), stepResult.error());
                return WorkflowResult.failure(id, results, duration,
                    "Failed at step '" + step.id() + "': " + stepResult.error());
            }

            // Pass output to next step
            if (stepResult.output() != null) {
                // For a step with id fetch the key is step.fetch.output; this entry is how later
                // prompts see the output, since they are built from context data.
                context.put("step." + step.id() + ".output", stepResult.output());
            }
        }

        // A cancel() during the final step keeps the plan CANCELLED
        if (state.getAndUpdate(s -> s == State.CANCELLED ? s : State.COMPLETED) == State.CANCELLED) {
            return WorkflowResult.failure(id, results, System.currentTimeMillis() - startTime,
                "Cancelled at step " + steps.size() + "/" + steps.size());
        }
        // Reached only when the update above moved the state to COMPLETED.
        var duration = System.currentTimeMillis() - startTime;
        logger.info("ExecutionPlan {} completed successfully in {}ms", id, duration);
        return WorkflowResult.success(id, results, duration);
    }

    private WorkflowContext.StepResult executeStep(WorkflowStep step, WorkflowContext context) {
        var stepStart = System.currentTimeMillis();
        logger.debug("Executing plan step: {}", step.id());

        try {
            // Earlier outputs reach the prompt as the "step.<id>.output" context entries
            var prompt = "Execute step: " + step.name() + "\n"
                + (context.getData().isEmpty() ? "" : "\nContext: " + context.getData());
            String response;

            // With timeout 0 the agent runs on the worker thread; a positive timeout runs it on a
            // virtual thread and waits at most timeoutMs, so a late reply throws TimeoutException
            // into the catch below.
            if (step.timeoutMs() > 0) {
                var call = new FutureTask<>(() -> step.agent().chat(prompt));
                Thread.ofVirtual().start(call);
                try {
                    response = call.get(step.timeoutMs(), TimeUnit.MILLISECONDS);
                } finally {
                    call.cancel(true); // interrupts a call that outlasts the timeout
                }
            } else {
                response = step.agent().chat(prompt);
            }

            var elapsed = System.currentTimeMillis() - stepStart;
            return WorkflowContext.StepResult.success(step.id(), response, elapsed);

        } catch (Exception e) {
            // Any exception, including a timeout or an ExecutionException wrapping the agent's
            // own, becomes a failed StepResult, so executeSteps sees failure as a value.
            var elapsed = System.currentTimeMillis() - stepStart;
            logger.error("Plan step {} failed: {}", step.id(), e.getMessage());
            return WorkflowContext.StepResult.failure(step.id(), e.getMessage(), elapsed);
        }
    }

    private WorkflowResult buildResult(WorkflowContext context, List<WorkflowContext.StepResult> results,
                                       long startTime, String error) {
        var duration = System.currentTimeMillis() - startTime;
        // Marks the plan FAILED; reached only from an interrupt during a pause.
        state.set(State.FAILED);
        return WorkflowResult.failure(id, results, duration, error);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private final List<WorkflowStep> steps = new ArrayList<>();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder step(String stepId, Agent agent) {
            steps.add(WorkflowStep.of(stepId, agent));
            return this;
        }

        public Builder step(WorkflowStep step) {
            steps.add(step);
            return this;
        }

        public ExecutionPlan build() {
            if (id == null || id.isBlank()) {
                // A missing or blank id becomes "plan-" plus the first 8 characters of a random
                // UUID string.
                id = "plan-" + UUID.randomUUID().toString().substring(0, 8);
            }
            if (steps.isEmpty()) {
                // An empty plan is rejected at build time rather than completing with no results.
                throw new IllegalStateException("ExecutionPlan must have at least one step");
            }
            return new ExecutionPlan(id, steps);
        }
    }
}
