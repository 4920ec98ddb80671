/*
 * Runs agent steps one at a time in the order they were added to the builder, with all of them
 * sharing one WorkflowContext that each step reads for its prompt and writes its output into.
 * Before a plain step runs, its optional predicate can skip it. A step registered as a loop
 * repeats while its LoopCondition allows. After a plain step succeeds, the branches registered for
 * its id are tested in order, and the first match runs one extra agent step. The first failing
 * step ends the run with a failure result that holds every step result gathered so far.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent workflow supporting conditional branching and loops.
 */
public final class ConditionalWorkflow {

    private static final Logger log = LoggerFactory.getLogger(ConditionalWorkflow.class);

    /**
     * Steps in insertion order, including loop steps, so a loop runs at the position where loop()
     * was called relative to the step() calls.
     */
    private final List<StepDef> steps;
    /**
     * Branch lists keyed by the id of the step they follow; they are consulted only after a
     * non-loop step succeeds.
     */
    private final Map<String, List<Branch>> branches;
    /**
     * Loop conditions keyed by step id; a step whose id is found here goes through the loop path
     * instead of the single-run path.
     */
    private final Map<String, LoopCondition> loops;

    private ConditionalWorkflow(Builder builder) {
        this.steps = List.copyOf(builder.steps);
        // Map.copyOf throws NullPointerException on a null key, so a null step id given to
        // branch() or loop() fails here at build time.
        this.branches = Map.copyOf(builder.branches);
        this.loops = Map.copyOf(builder.loops);
    }

    /**
     * Execute the workflow with conditional branching.
     *
     * @param context Initial workflow context
     * @return Workflow result
     */
    public WorkflowResult execute(WorkflowContext context) {
        Objects.requireNonNull(context, "context is required");
        // Start of the total duration reported in every WorkflowResult, failures included.
        long startTime = System.currentTimeMillis();

        List<WorkflowContext.StepResult> results = new ArrayList<>();
        // Ids of finished steps, including branch targets; a loop step is added once, after its
        // last iteration.
        Set<String> completedSteps = new HashSet<>();

        try {
            for (StepDef stepDef : steps) {
                // Dependencies are looked at but not enforced
                for (String dep : stepDef.dependencies) {
                    if (!completedSteps.contains(dep)) {
                    }
                }

                // Check condition if present
                if (stepDef.condition != null && !stepDef.condition.test(context)) {
                    // A skipped step adds no result, is not marked completed, and has its branches
                    // left untested.
                    log.debug("Skipping step '{}' - condition not met", stepDef.id);
                    continue;
                }

                // Check for loop
                if (loops.containsKey(stepDef.id)) {
                    // Loop steps are built with no condition, so the skip check above never
                    // applies to them. Example: if shouldContinue allows iterations 0 and 1, the
                    // step runs twice and yields results "id[0]" and "id[1]"; each iteration
                    // overwrites the same "step.<id>.output" key.
                    LoopCondition loop = loops.get(stepDef.id);
                    int iteration = 0;
                    while (loop.shouldContinue(iteration, context)) {
                        WorkflowContext.StepResult r = executeStep(stepDef, context, iteration);
                        results.add(r);
                        // The first failing iteration ends the whole workflow; its result is
                        // already in the list.
                        if (!r.success()) {
                            long duration = System.currentTimeMillis() - startTime;
                            return WorkflowResult.failure(context.getWorkflowId(), results, duration,
                                    "Step '" + r.stepId() + "' failed: " + r.error());
                        }
                        iteration++;
                    }
                    // Loop results go into the returned list but are not passed to
                    // recordStepResult, and branches registered for a loop step are not tested
                    // because of the continue below.
                    completedSteps.add(stepDef.id);
                    continue;
                }

                // Execute step
                WorkflowContext.StepResult result = executeStep(stepDef, context, -1);
                results.add(result);

                if (!result.success()) {
                    long duration = System.currentTimeMillis() - startTime;
                    return WorkflowResult.failure(context.getWorkflowId(), results, duration,
                            "Step '" + stepDef.id + "' failed: " + result.error());
                }

                completedSteps.add(stepDef.id);
                // Recorded before branch conditions are tested, so branch predicates can read this
                // step's result.
                context.recordStepResult(stepDef.id, result);

                // Check for branches
                if (branches.containsKey(stepDef.id)) {
                    List<Branch> stepBranches = branches.get(stepDef.id);
                    for (Branch branch : stepBranches) {
                        // Branches are tested in the order given to branch(). An otherwise()
                        // branch always matches, so any branch listed after it never runs. If none
                        // match, execution moves on to the next step.
                        if (branch.condition().test(context)) {
                            // Execute branch step
                            StepDef branchStep = new StepDef(
                                    branch.targetStepId(),
                                    branch.targetAgent(),
                                    List.of(stepDef.id),
                                    null
                            );
                            // The branch target runs as a synthetic step depending on the current
                            // one; executeStep stores its output under
                            // "step.<targetStepId>.output".
                            WorkflowContext.StepResult branchResult = executeStep(branchStep, context, -1);
                            results.add(branchResult);
                            if (branchResult.success()) {
                                completedSteps.add(branch.targetStepId());
                                context.recordStepResult(branch.targetStepId(), branchResult);
                            } else {
                                long duration = System.currentTimeMillis() - startTime;
                                return WorkflowResult.failure(context.getWorkflowId(), results, duration,
                                        "Step '" + branch.targetStepId() + "' failed: " + branchResult.error());
                            }
                            break; // Take first matching branch
                        }
                    }
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            return WorkflowResult.success(context.getWorkflowId(), results, duration);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            return WorkflowResult.failure(context.getWorkflowId(), results, duration, e.getMessage());
        }
    }

    private WorkflowContext.StepResult executeStep(StepDef stepDef, WorkflowContext context, int iteration) {
        // Loop iterations get a bracketed index in the result id; for example, iteration 2 of
        // "draft" becomes "draft[2]". An iteration of -1 marks a non-loop call and keeps the plain
        // id.
        String stepId = iteration >= 0 ? stepDef.id + "[" + iteration + "]" : stepDef.id;
        long stepStart = System.currentTimeMillis();

        try {
            StringBuilder prompt = new StringBuilder();
            prompt.append("Execute step: ").append(stepDef.id);
            if (iteration >= 0) prompt.append(" (iteration ").append(iteration).append(")");

            // The whole data map is appended through its toString(), including earlier outputs
            // stored under step.<id>.output.
            Map<String, Object> data = context.getData();
            if (!data.isEmpty()) {
                prompt.append("\nContext: ").append(data);
            }

            // An exception from the agent is caught below and becomes a failed StepResult instead
            // of propagating.
            String output = stepDef.agent.chat(prompt.toString());
            // Keyed by the plain id even in a loop, so later steps' prompts see the latest output.
            context.put("step." + stepDef.id + ".output", output);

            long duration = System.currentTimeMillis() - stepStart;
            return WorkflowContext.StepResult.success(stepId, output, duration);
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - stepStart;
            return WorkflowContext.StepResult.failure(stepId, e.getMessage(), duration);
        }
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    // --- Inner classes ---

    private record StepDef(
            String id,
            Agent agent,
            List<String> dependencies,
            Predicate<WorkflowContext> condition
    ) {}

    /**
     * Builder for ConditionalWorkflow.
     */
    public static final class Builder {
        private final List<StepDef> steps = new ArrayList<>();
        private final Map<String, List<Branch>> branches = new HashMap<>();
        private final Map<String, LoopCondition> loops = new HashMap<>();

        private Builder() {}

        /**
         * Add a step to the workflow.
         */
        public Builder step(String id, Agent agent) {
            // Each step() overload sets either dependencies or a condition, never both.
            steps.add(new StepDef(id, agent, List.of(), null));
            return this;
        }

        /**
         * Add a step with dependencies.
         */
        public Builder step(String id, Agent agent, List<String> dependencies) {
            // The dependency list is stored as given and is only read by the for-loop in
            // execute().
            steps.add(new StepDef(id, agent, dependencies, null));
            return this;
        }

        /**
         * Add a conditional step - only executes if condition is true.
         */
        public Builder step(String id, Agent agent, Predicate<WorkflowContext> condition) {
            steps.add(new StepDef(id, agent, List.of(), condition));
            return this;
        }

        /**
         * Add branches after a step.
         */
        public Builder branch(String afterStepId, Branch... branchOptions) {
            // A second call for the same afterStepId replaces the earlier branch list; List.of
            // throws on a null branch.
            branches.put(afterStepId, List.of(branchOptions));
            return this;
        }

        /**
         * Add a loop on a step.
         */
        public Builder loop(String stepId, Agent agent, LoopCondition condition) {
            // Adds the step and its loop condition together, so the step takes its run position
            // from this call.
            steps.add(new StepDef(stepId, agent, List.of(), null));
            loops.put(stepId, condition);
            return this;
        }

        /**
         * Build the ConditionalWorkflow.
         */
        public ConditionalWorkflow build() {
            // Only emptiness is checked here; ids named in branch() are not matched against the
            // added steps.
            if (steps.isEmpty()) {
                throw new IllegalStateException("Workflow must have at least one step");
            }
            return new ConditionalWorkflow(this);
        }
    }
}
