/*
 * Runs a fixed list of workflow steps in order on the calling thread, and stops at the first
 * failure. Each prompt carries the successful outputs already recorded in the context and the
 * context data. Each step's result and output are written back into the context passed in, which
 * is how the next step sees them. Steps whose condition is false are skipped and leave no result.
 * executeAsync runs the same execute call on another thread.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sequential pipeline: executes steps one after another, pipelining output.
 * <p>
 * Semantics:
 * - Steps execute in order
 * - Output from step N is available as context in step N+1
 * - Fails fast on first step failure
 * - Returns when all steps complete or one fails
 */
public final class PipelineExecutor {

    private static final Logger logger = LoggerFactory.getLogger(PipelineExecutor.class);
    /**
     * An immutable copy, so later changes to the builder's list do not affect this executor.
     */
    private final List<WorkflowStep> steps;

    private PipelineExecutor(List<WorkflowStep> steps) {
        this.steps = List.copyOf(steps);
    }

    /**
     * Execute the pipeline synchronously. Steps run one after another.
     */
    public WorkflowResult execute(WorkflowContext context) {
        long startTime = System.currentTimeMillis();
        List<WorkflowContext.StepResult> results = new ArrayList<>();
        var workflowId = context.getWorkflowId();

        logger.info("Pipeline started: {} with {} steps", workflowId, steps.size());

        for (var step : steps) {
            // Check condition if present
            if (step.condition().isPresent()) {
                // A skipped step adds nothing to results, so a step later in the list sees no
                // output from it.
                if (!step.condition().get().test(context)) {
                    logger.debug("Pipeline step {} skipped (condition not met)", step.id());
                    continue;
                }
            }

            var stepResult = executeStep(step, context);
            results.add(stepResult);
            // Recorded before the failure check, so the context also holds a failed step's result.
            context.recordStepResult(step.id(), stepResult);

            if (!stepResult.success()) {
                long duration = System.currentTimeMillis() - startTime;
                logger.warn("Pipeline {} failed at step {}: {}", workflowId, step.id(), stepResult.error());
                // A step parse failing with error "bad input" produces "Failed at step 'parse':
                // bad input"; steps after it never run.
                return WorkflowResult.failure(workflowId, results, duration,
                    "Failed at step '" + step.id() + "': " + stepResult.error());
            }

            // Pass output to next step
            if (stepResult.output() != null) {
                // Stored as step.<id>.output, so the next prompt also sees it through the context
                // data.
                context.put("step." + step.id() + ".output", stepResult.output());
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        logger.info("Pipeline {} completed successfully in {}ms", workflowId, duration);
        return WorkflowResult.success(workflowId, results, duration);
    }

    /**
     * Execute the pipeline asynchronously.
     */
    public CompletableFuture<WorkflowResult> executeAsync(WorkflowContext context) {
        // Uses the common ForkJoinPool, as no executor is passed; the context is shared with the
        // caller.
        return CompletableFuture.supplyAsync(() -> execute(context));
    }

    private WorkflowContext.StepResult executeStep(WorkflowStep step, WorkflowContext context) {
        long stepStart = System.currentTimeMillis();
        logger.debug("Executing pipeline step: {}", step.id());

        try {
            // Build prompt with previous step output as context
            var prompt = buildStepPrompt(step, context);
            String response;

            // With timeout 0 the agent blocks this thread; a positive value runs the call on a
            // virtual thread and waits at most timeoutMs before TimeoutException.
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

            long elapsed = System.currentTimeMillis() - stepStart;
            return WorkflowContext.StepResult.success(step.id(), response, elapsed);

        } catch (Exception e) {
            // Timeouts and agent exceptions both become a failed StepResult carrying the exception
            // message, which execute then turns into the workflow failure.
            long elapsed = System.currentTimeMillis() - stepStart;
            logger.error("Step {} failed: {}", step.id(), e.getMessage());
            return WorkflowContext.StepResult.failure(step.id(), e.getMessage(), elapsed);
        }
    }

    private String buildStepPrompt(WorkflowStep step, WorkflowContext context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Execute step: ").append(step.name()).append("\n");

        // Include output from previous steps
        for (var entry : context.getAllStepResults().entrySet()) {
            if (entry.getValue().success() && entry.getValue().output() != null) {
                prompt.append("\nPrevious step '").append(entry.getKey()).append("' output:\n");
                prompt.append(entry.getValue().output()).append("\n");
            }
        }

        // Include workflow context variables
        if (!context.getData().isEmpty()) {
            // The data also holds the step.<id>.output entries, so a previous output can appear
            // both in its own section and here.
            prompt.append("\nContext: ").append(context.getData());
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

        public PipelineExecutor build() {
            // An empty pipeline is rejected at build time.
            if (steps.isEmpty()) {
                throw new IllegalStateException("Pipeline must have at least one step");
            }
            return new PipelineExecutor(steps);
        }
    }
}
