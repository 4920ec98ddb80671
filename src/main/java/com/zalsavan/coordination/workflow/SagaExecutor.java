/*
 * Runs a fixed list of workflow steps in order. When one fails, it runs the compensation steps of
 * the steps that had succeeded, newest first, and returns a failure naming the step that failed. A
 * local list of succeeded steps is the only state that links the forward pass to compensate.
 * Results and outputs go into the context passed in, and each prompt lists the successful step
 * results held there. Compensation runs through the same executeStep, with its own timeout.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saga pattern: executes steps sequentially with compensation on failure.
 * <p>
 * Semantics:
 * - Steps execute in order
 * - If any step fails, executes compensation steps in reverse order
 * - Compensation steps undo the effects of completed steps
 * - Returns success only if all steps complete without error
 */
public final class SagaExecutor {

    private static final Logger logger = LoggerFactory.getLogger(SagaExecutor.class);
    /**
     * An immutable copy of the builder's steps, in run order.
     */
    private final List<WorkflowStep> steps;

    private SagaExecutor(List<WorkflowStep> steps) {
        this.steps = List.copyOf(steps);
    }

    /**
     * Execute the saga synchronously. On failure, runs compensation steps in reverse.
     */
    public WorkflowResult execute(WorkflowContext context) {
        long startTime = System.currentTimeMillis();
        List<WorkflowContext.StepResult> results = new ArrayList<>();
        // Only steps that succeeded are added, so the failing step itself is never compensated.
        List<WorkflowStep> completedSteps = new ArrayList<>();
        String workflowId = context.getWorkflowId();

        logger.info("Saga started: {} with {} steps", workflowId, steps.size());

        for (var step : steps) {
            // Check condition if present
            if (step.condition().isPresent()) {
                if (!step.condition().get().test(context)) {
                    logger.debug("Saga step {} skipped (condition not met)", step.id());
                    continue;
                }
            }

            // A false condition skips the step entirely, so it neither produces a result nor gets
            // compensated.
            var stepResult = executeStep(step, context);
            results.add(stepResult);
            context.recordStepResult(step.id(), stepResult);

            if (!stepResult.success()) {
                logger.warn("Saga {} failed at step {}: {}", workflowId, step.id(), stepResult.error());
                // Run compensation for all completed steps in reverse
                List<WorkflowContext.StepResult> compensationResults = compensate(completedSteps, context);
                // Compensation results follow the failing step's result, so completedCount and
                // failedCount on the returned result count them too.
                results.addAll(compensationResults);
                long duration = System.currentTimeMillis() - startTime;
                // The message names the original failing step even if a compensation also failed.
                return WorkflowResult.failure(workflowId, results, duration,
                    "Failed at step '" + step.id() + "': " + stepResult.error());
            }

            // Pass output to next step
            if (stepResult.output() != null) {
                // Stored as step.<id>.output in the context data.
                context.put("step." + step.id() + ".output", stepResult.output());
            }

            // Added after the output is stored and only on success, which is what compensate
            // relies on.
            completedSteps.add(step);
        }

        long duration = System.currentTimeMillis() - startTime;
        logger.info("Saga {} completed successfully in {}ms", workflowId, duration);
        return WorkflowResult.success(workflowId, results, duration);
    }

    /**
     * Execute the saga asynchronously.
     */
    public CompletableFuture<WorkflowResult> executeAsync(WorkflowContext context) {
        // Runs the same synchronous execute on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> execute(context));
    }

    /**
     * Run compensation steps in reverse order.
     */
    private List<WorkflowContext.StepResult> compensate(List<WorkflowStep> completedSteps, WorkflowContext context) {
        // Reverses a copy, leaving the caller's list in run order.
        var reversed = new ArrayList<>(completedSteps);
        Collections.reverse(reversed);
        List<WorkflowContext.StepResult> compensationResults = new ArrayList<>();

        logger.info("Saga compensation: rolling back {} steps", reversed.size());

        for (var step : reversed) {
            // A step without compensation adds no compensation result.
            if (step.compensation().isEmpty()) {
                logger.debug("Saga step {} has no compensation, skipping", step.id());
                continue;
            }

            var compStep = step.compensation().get();
            logger.debug("Compensating step: {} with {}", step.id(), compStep.id());

            // The compensation step's own timeout applies, but its condition is not checked.
            var compResult = executeStep(compStep, context);
            compensationResults.add(compResult);
            // The compensate. prefix keeps this result from replacing the original step's entry;
            // for example, B's undo is stored under compensate.B. Later compensation prompts then
            // list it as a previous output.
            context.recordStepResult("compensate." + step.id(), compResult);

            // A failed compensation is only logged, and the loop goes on to the older steps.
            if (!compResult.success()) {
                logger.error("Compensation for step {} failed: {}", step.id(), compResult.error());
                // Continue compensating other steps even if one fails
            }
        }

        return compensationResults;
    }

    private WorkflowContext.StepResult executeStep(WorkflowStep step, WorkflowContext context) {
        long stepStart = System.currentTimeMillis();
        logger.debug("Executing saga step: {}", step.id());

        try {
            var prompt = buildStepPrompt(step, context);
            String response;

            // With timeout 0 the agent blocks this thread; a positive value waits at most
            // timeoutMs on a virtual thread, and a late reply counts as a step failure.
            if (step.timeoutMs() > 0) {
                var call = new FutureTask<>(() -> step.agent().chat(prompt));
                Thread.ofVirtual().start(call);
                try {
                    response = call.get(step.timeoutMs(), TimeUnit.MILLISECONDS);
                } finally {
                    call.cancel(true); // interrupts a call that outlasts the timeout, before compensation
                }
            } else {
                response = step.agent().chat(prompt);
            }

            long elapsed = System.currentTimeMillis() - stepStart;
            return WorkflowContext.StepResult.success(step.id(), response, elapsed);

        } catch (Exception e) {
            // Every exception becomes a failed StepResult, so a failing compensation cannot stop
            // the rollback loop.
            long elapsed = System.currentTimeMillis() - stepStart;
            logger.error("Saga step {} failed: {}", step.id(), e.getMessage());
            return WorkflowContext.StepResult.failure(step.id(), e.getMessage(), elapsed);
        }
    }

    private String buildStepPrompt(WorkflowStep step, WorkflowContext context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Execute step: ").append(step.name()).append("\n");

        // Unlike PipelineExecutor, context data is not added; only successful recorded results
        // appear, compensation results included.
        for (var entry : context.getAllStepResults().entrySet()) {
            if (entry.getValue().success() && entry.getValue().output() != null) {
                prompt.append("\nPrevious step '").append(entry.getKey()).append("' output:\n");
                prompt.append(entry.getValue().output()).append("\n");
            }
        }

        return prompt.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<WorkflowStep> steps = new ArrayList<>();

        public Builder step(String id, Agent agent) {
            steps.add(WorkflowStep.of(id, agent));
            return this;
        }

        public Builder step(WorkflowStep step) {
            steps.add(step);
            return this;
        }

        public SagaExecutor build() {
            // An empty saga is rejected at build time.
            if (steps.isEmpty()) {
                throw new IllegalStateException("Saga must have at least one step");
            }
            return new SagaExecutor(steps);
        }
    }
}
