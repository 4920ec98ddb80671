/*
 * Runs agent steps as a dependency graph. Steps with no dependencies start at once on a per-run
 * thread pool, and each other step starts once all the steps it names have finished. Construction
 * rejects unknown dependency ids, repeated ids and cycles. Each run walks the steps in topological
 * order, so every dependency's future already exists when a dependent is chained onto it. Finished
 * steps record their result and output into the shared WorkflowContext, and dependents build their
 * prompts from those. A failed dependency makes its dependents fail without calling their agents,
 * and the whole run waits under one overall timeout.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directed Acyclic Graph (DAG) executor for workflow steps.
 * Validates the DAG structure for unknown dependencies and cycles on construction.
 */
public final class DAGExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DAGExecutor.class);
    /**
     * Overall limit for one execute() run, used when the builder's timeout is left null; it is
     * separate from any per-step timeoutMs.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

    private final List<WorkflowStep> steps;
    private final Duration timeout;

    private DAGExecutor(List<WorkflowStep> steps, Duration timeout) {
        // Validation runs in the constructor, so build() throws IllegalArgumentException or
        // IllegalStateException for a bad graph.
        this.steps = List.copyOf(steps);
        this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
        validateDAG();
    }

    /**
     * Execute the workflow synchronously, running independent steps in parallel.
     *
     * @param context The workflow context with input data
     * @return Workflow result with outputs from all steps
     */
    public WorkflowResult execute(WorkflowContext context) {
        long startTime = System.currentTimeMillis();
        String workflowId = context.getWorkflowId();
        logger.info("DAG started: {} with {} steps", workflowId, steps.size());

        // Futures keyed by step id; filled in topological order and read both by later
        // buildStepFuture calls and from pool threads.
        Map<String, CompletableFuture<WorkflowContext.StepResult>> futures = new ConcurrentHashMap<>();
        List<CompletableFuture<Void>> chains = new ArrayList<>();
        // A fresh pool per run, shut down in finally; a cached pool lets every ready step run in
        // parallel with no fixed cap.
        ExecutorService executor = Executors.newCachedThreadPool();
        // Appended from pool threads as steps finish, so results come in completion order, not
        // graph order.
        List<WorkflowContext.StepResult> allResults = new CopyOnWriteArrayList<>();

        try {
            // Sort steps in topological order and build futures
            for (WorkflowStep step : topologicalSort()) {
                // Recorded before the future completes, so dependents see the result in the context
                CompletableFuture<WorkflowContext.StepResult> future = buildStepFuture(
                        step, context, futures, executor).thenApply(result -> {
                    allResults.add(result);
                    context.recordStepResult(step.id(), result);
                    if (result.success() && result.output() != null) {
                        // A skipped step succeeds with output "SKIPPED", so that text is stored
                        // here and passed on to its dependents.
                        context.put("step." + step.id() + ".output", result.output());
                    }
                    return result;
                });
                futures.put(step.id(), future);
                // allOf waits on these derived futures, each of which completes only after the
                // recording stage above has run.
                chains.add(future.thenAccept(result -> { }));
            }

            // Wait for all steps to complete with timeout
            CompletableFuture.allOf(chains.toArray(CompletableFuture[]::new))
                    .get(timeout.toMillis(), TimeUnit.MILLISECONDS);

            long duration = System.currentTimeMillis() - startTime;

            // Determine success based on all step results
            boolean allSuccess = allResults.stream().allMatch(WorkflowContext.StepResult::success);
            // This point is reached only after every chain has finished, so there is one result
            // per step. Skipped steps count as successes, and steps failed by a dependency count
            // as failures.
            if (allSuccess) {
                logger.info("DAG {} completed successfully in {}ms", workflowId, duration);
                return WorkflowResult.success(workflowId, new ArrayList<>(allResults), duration);
            } else {
                // Example: if a fails with "boom" and b depends on a, the message is "a: boom; b:
                // Dependency 'a' failed", because b's result is added only after a's.
                String failedSteps = allResults.stream()
                        .filter(r -> !r.success())
                        .map(r -> r.stepId() + ": " + r.error())
                        .collect(Collectors.joining("; "));
                logger.warn("DAG {} had failures: {}", workflowId, failedSteps);
                return WorkflowResult.failure(workflowId, new ArrayList<>(allResults), duration, failedSteps);
            }

        } catch (Exception e) {
            // A run that exceeds the overall timeout ends here with a TimeoutException. Results
            // from steps that finished are kept. Steps still running get five seconds in finally
            // before shutdownNow interrupts them.
            long duration = System.currentTimeMillis() - startTime;
            logger.error("DAG {} execution error: {}", workflowId, e.getMessage());
            return WorkflowResult.failure(workflowId, new ArrayList<>(allResults), duration, e.getMessage());
        } finally {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Execute the workflow asynchronously.
     *
     * @param context The workflow context
     * @return CompletableFuture with workflow result
     */
    public CompletableFuture<WorkflowResult> executeAsync(WorkflowContext context) {
        // No executor is passed, so the blocking execute() runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> execute(context));
    }

    private CompletableFuture<WorkflowContext.StepResult> buildStepFuture(
            WorkflowStep step,
            WorkflowContext context,
            Map<String, CompletableFuture<WorkflowContext.StepResult>> futures,
            ExecutorService executor) {

        if (step.dependencies().isEmpty()) {
            // Root steps are submitted immediately; their order of start among themselves is not
            // fixed.
            return CompletableFuture.supplyAsync(() -> executeStep(step, context), executor);
        }

        // Chain on dependencies
        CompletableFuture<?>[] deps = step.dependencies().stream()
                .map(futures::get)
                .filter(Objects::nonNull)
                .toArray(CompletableFuture[]::new);

        // allOf completes once every dependency has completed, whether normally or not. The loop
        // then joins each dependency in turn. The first failed one makes this step fail with
        // duration 0 without calling its agent, and that failure cascades to this step's own
        // dependents.
        return CompletableFuture.allOf(deps)
                .thenApplyAsync(v -> {
                    // Check dependency results
                    for (String depId : step.dependencies()) {
                        CompletableFuture<WorkflowContext.StepResult> depFuture = futures.get(depId);
                        if (depFuture != null) {
                            try {
                                WorkflowContext.StepResult depResult = depFuture.join();
                                if (!depResult.success()) {
                                    return WorkflowContext.StepResult.failure(
                                            step.id(), "Dependency '" + depId + "' failed", 0);
                                }
                            } catch (Exception e) {
                                return WorkflowContext.StepResult.failure(
                                        step.id(), "Dependency '" + depId + "' failed: " + e.getMessage(), 0);
                            }
                        }
                    }

                    // Every dependency succeeded or was skipped.
                    return executeStep(step, context);
                }, executor);
    }

    private WorkflowContext.StepResult executeStep(WorkflowStep step, WorkflowContext context) {
        // Check condition if present, for root steps and dependent steps alike
        if (step.condition().isPresent() && !step.condition().get().test(context)) {
            logger.debug("DAG step {} skipped (condition not met)", step.id());
            // A skipped step reports success, so its dependents still run.
            return WorkflowContext.StepResult.success(step.id(), "SKIPPED", 0);
        }

        long stepStart = System.currentTimeMillis();
        logger.debug("Executing DAG step: {}", step.id());

        try {
            // Build prompt including dependency results
            String prompt = buildStepPrompt(step, context);

            // Execute with optional timeout
            String response;
            // A positive timeoutMs runs the call on a virtual thread and waits at most that long;
            // a TimeoutException is caught below as a failed result. Zero or a negative value
            // calls the agent on the pool thread with no limit.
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
            // Covers agent exceptions as well as the TimeoutException or ExecutionException from
            // the timed path.
            long elapsed = System.currentTimeMillis() - stepStart;
            logger.error("DAG step {} failed: {}", step.id(), e.getMessage());
            return WorkflowContext.StepResult.failure(step.id(), e.getMessage(), elapsed);
        }
    }

    private String buildStepPrompt(WorkflowStep step, WorkflowContext context) {
        StringBuilder prompt = new StringBuilder();
        // The header uses the step's name, while dependency sections below are labelled by id.
        prompt.append("Execute step: ").append(step.name()).append("\n");

        // Include dependency results
        for (String depId : step.dependencies()) {
            WorkflowContext.StepResult depResult = context.getStepResult(depId);
            // Only successful dependencies with non-null output are included; a skipped one
            // contributes the text "SKIPPED".
            if (depResult != null && depResult.success() && depResult.output() != null) {
                prompt.append("\nInput from '").append(depId).append("':\n");
                prompt.append(depResult.output()).append("\n");
            }
        }

        return prompt.toString();
    }

    /**
     * Topological sort of steps using Kahn's algorithm.
     */
    List<WorkflowStep> topologicalSort() {
        // Collectors.toMap throws IllegalStateException on a repeated step id, so duplicates are
        // rejected at construction.
        Map<String, WorkflowStep> stepMap = steps.stream()
                .collect(Collectors.toMap(WorkflowStep::id, s -> s));

        // Calculate in-degree for each step
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<String>> dependents = new HashMap<>();

        for (WorkflowStep step : steps) {
            inDegree.putIfAbsent(step.id(), 0);
            for (String dep : step.dependencies()) {
                // Each listed dependency adds one to in-degree and one entry to dependents, so a
                // dependency listed twice is also decremented twice and the counts stay balanced.
                inDegree.merge(step.id(), 1, Integer::sum);
                dependents.computeIfAbsent(dep, k -> new ArrayList<>()).add(step.id());
            }
        }

        // Start with nodes that have no dependencies
        Queue<String> queue = new ArrayDeque<>();
        // HashMap iteration order makes the order among ready steps unspecified; only dependency
        // order is guaranteed.
        for (var entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<WorkflowStep> sorted = new ArrayList<>();
        // Example: a, b (needs a) and c (needs a, b) start at in-degrees 0, 1 and 2. Polling a
        // drops b to 0 and c to 1, and polling b drops c to 0, giving a, b, c.
        while (!queue.isEmpty()) {
            String current = queue.poll();
            sorted.add(stepMap.get(current));

            for (String dependent : dependents.getOrDefault(current, List.of())) {
                int newDegree = inDegree.merge(dependent, -1, Integer::sum);
                if (newDegree == 0) {
                    queue.add(dependent);
                }
            }
        }

        // Steps on a cycle never reach in-degree zero. Example: if x needs y and y needs x, both
        // stay at 1, the queue starts empty, and 0 of 2 steps are sorted.
        if (sorted.size() != steps.size()) {
            throw new IllegalStateException("DAG contains a cycle");
        }

        return sorted;
    }

    /**
     * Validate that the DAG has no cycles and all dependencies exist.
     */
    private void validateDAG() {
        Set<String> stepIds = steps.stream().map(WorkflowStep::id).collect(Collectors.toSet());

        // Check all dependencies exist
        for (WorkflowStep step : steps) {
            for (String dep : step.dependencies()) {
                // Checked before sorting, because an unknown dependency would also keep its step
                // above zero in-degree and get reported as a cycle.
                if (!stepIds.contains(dep)) {
                    throw new IllegalArgumentException(
                            "Step '" + step.id() + "' depends on unknown step '" + dep + "'");
                }
            }
        }

        // Check for cycles using topological sort
        topologicalSort(); // Will throw if cycle detected
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for DAGExecutor.
     */
    public static class Builder {
        private final List<WorkflowStep> steps = new ArrayList<>();
        /**
         * Left null, the executor falls back to DEFAULT_TIMEOUT.
         */
        private Duration timeout;

        public Builder step(String id, Agent agent) {
            steps.add(WorkflowStep.of(id, agent));
            return this;
        }

        public Builder step(String id, Agent agent, List<String> dependencies) {
            steps.add(WorkflowStep.of(id, agent, dependencies));
            return this;
        }

        /**
         * Accepts a prebuilt step, which is how a condition or timeoutMs reaches the executor.
         */
        public Builder step(WorkflowStep step) {
            steps.add(step);
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public DAGExecutor build() {
            // Only emptiness is checked here; the graph checks run in the constructor.
            if (steps.isEmpty()) {
                throw new IllegalStateException("DAG must have at least one step");
            }
            return new DAGExecutor(steps, timeout);
        }
    }
}
