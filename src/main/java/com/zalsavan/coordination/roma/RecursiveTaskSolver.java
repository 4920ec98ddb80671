package com.zalsavan.coordination.roma;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recursive task decomposition solver implementing the ROMA pattern.
 *
 * <p>Tasks are decomposed until atomic or the maximum depth is reached,
 * then solved, verified, and aggregated.
 *
 * <pre>{@code
 * RecursiveTaskSolver solver = RecursiveTaskSolver.builder()
 *     .solver(llmAgent)
 *     .decomposer(decomposer)
 *     .atomizer(Atomizer.llmBased(llmAgent))
 *     .verifier(Verifier.llmBased(llmAgent))
 *     .maxDepth(5)
 *     .build();
 *
 * RecursiveTaskSolver.SolveResult result = solver.solve("Build e-commerce platform");
 * }</pre>
 *
 * @see TaskDecomposer
 * @see Atomizer
 * @see Verifier
 */
public final class RecursiveTaskSolver {

    private static final Logger logger = LoggerFactory.getLogger(RecursiveTaskSolver.class);

    private final Agent solver;
    private final TaskDecomposer decomposer;
    private final Atomizer atomizer;
    private final Verifier verifier;
    private final int maxDepth;
    private final int maxRetries;

    private RecursiveTaskSolver(Builder builder) {
        this.solver = Objects.requireNonNull(builder.solver, "Solver agent required");
        this.decomposer = Objects.requireNonNull(builder.decomposer, "TaskDecomposer required");
        this.atomizer = builder.atomizer;
        this.verifier = builder.verifier;
        this.maxDepth = builder.maxDepth;
        this.maxRetries = builder.maxRetries;
    }

    /**
     * Solve a task by recursively decomposing, solving, verifying, and aggregating.
     *
     * @param task the task description
     * @return the solve result with output and traces
     */
    public SolveResult solve(String task) {
        logger.info("ROMA solving: {}", task);
        long startTime = System.currentTimeMillis();
        List<SolveTrace> traces = new ArrayList<>();

        String result = solveRecursive(task, 0, traces);

        long duration = System.currentTimeMillis() - startTime;
        boolean success = result != null;

        logger.info("ROMA {} in {}ms (traces={})",
                success ? "succeeded" : "failed", duration, traces.size());

        return new SolveResult(success, result, traces, duration);
    }

    private String solveRecursive(String task, int depth, List<SolveTrace> traces) {
        String indent = "  ".repeat(depth);
        logger.debug("{}[depth={}] Evaluating: {}", indent, depth, truncate(task));

        // Decide: solve directly or decompose?
        if (depth >= maxDepth) {
            logger.debug("{}[depth={}] Max depth reached, solving directly", indent, depth);
            return solveAtomic(task, depth, traces);
        }
        if (atomizer.isAtomic(task, depth)) {
            logger.debug("{}[depth={}] Atomic task, solving directly", indent, depth);
            return solveAtomic(task, depth, traces);
        }

        // Decompose into sub-tasks
        logger.debug("{}[depth={}] Decomposing...", indent, depth);
        List<String> subTasks = decomposer.decompose(task, depth);

        if (subTasks.isEmpty()) {
            logger.debug("{}[depth={}] Decomposition returned empty, solving directly", indent, depth);
            return solveAtomic(task, depth, traces);
        }

        // Record decomposition
        traces.add(SolveTrace.decomposed(task, subTasks, depth));

        // Recursively solve sub-tasks
        List<String> subResults = new ArrayList<>();
        for (String subTask : subTasks) {
            String subResult = solveRecursive(subTask, depth + 1, traces);
            if (subResult == null) {
                logger.warn("{}[depth={}] Sub-task failed: {}", indent, depth, truncate(subTask));
                return null;
            }
            subResults.add(subResult);
        }

        // Aggregate sub-results
        String aggregated = aggregate(task, subTasks, subResults);
        traces.add(SolveTrace.aggregated(task, aggregated, depth));

        // Verify aggregated result
        return verifyResult(task, aggregated, depth, traces);
    }

    private String solveAtomic(String task, int depth, List<SolveTrace> traces) {
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            String result = solver.chat(task);
            traces.add(SolveTrace.solved(task, result, depth, attempt));

            Verifier.Result verification = verifier.verify(task, result, attempt);
            if (verification.accepted()) {
                traces.add(SolveTrace.verified(task, true, verification.feedback(), depth));
                return result;
            }

            logger.debug("[depth={}] Verification rejected (attempt {}/{}): {}",
                    depth, attempt, maxRetries, verification.feedback());

            // Record the rejection unless this was the last attempt
            if (attempt < maxRetries) {
                traces.add(SolveTrace.verified(task, false, verification.feedback(), depth));
            }
        }

        logger.warn("[depth={}] Max retries exhausted for: {}", depth, truncate(task));
        return null;
    }

    private String verifyResult(String task, String result, int depth, List<SolveTrace> traces) {
        Verifier.Result verification = verifier.verify(task, result, 1);
        traces.add(SolveTrace.verified(task, verification.accepted(),
                verification.feedback(), depth));

        if (verification.accepted()) {
            return result;
        }

        logger.debug("[depth={}] Aggregated result rejected: {}", depth, verification.feedback());
        return null;
    }

    private String aggregate(String originalTask, List<String> subTasks, List<String> subResults) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Aggregate these sub-task results into a cohesive answer for the original task.\n\n");
        prompt.append("Original task: ").append(originalTask).append("\n\n");
        for (int i = 0; i < subTasks.size(); i++) {
            prompt.append("Sub-task ").append(i + 1).append(": ").append(subTasks.get(i)).append("\n");
            prompt.append("Result: ").append(subResults.get(i)).append("\n\n");
        }
        return solver.chat(prompt.toString());
    }

    private static String truncate(String s) {
        return s.length() > 80 ? s.substring(0, 80) + "..." : s;
    }

    /**
     * Create a builder.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The result of a recursive solve operation.
     */
    public record SolveResult(boolean success, String output, List<SolveTrace> traces, long durationMs) {
    }

    /**
     * A trace entry from the recursive solve process.
     */
    public record SolveTrace(Type type, String task, String detail, int depth, int attempt) {

        /**
         * Type of trace entry.
         */
        public enum Type {
            /** Task was decomposed into sub-tasks. */
            DECOMPOSED,
            /** Atomic task was solved. */
            SOLVED,
            /** Sub-results were aggregated. */
            AGGREGATED,
            /** Result was verified. */
            VERIFIED
        }

        static SolveTrace decomposed(String task, List<String> subTasks, int depth) {
            return new SolveTrace(Type.DECOMPOSED, task,
                    subTasks.size() + " sub-tasks: " +
                            subTasks.stream().map(RecursiveTaskSolver::truncate)
                                    .collect(Collectors.joining(", ")),
                    depth, 0);
        }

        static SolveTrace solved(String task, String result, int depth, int attempt) {
            return new SolveTrace(Type.SOLVED, task, truncate(result), depth, attempt);
        }

        static SolveTrace aggregated(String task, String result, int depth) {
            return new SolveTrace(Type.AGGREGATED, task, truncate(result), depth, 0);
        }

        static SolveTrace verified(String task, boolean accepted, String feedback, int depth) {
            return new SolveTrace(Type.VERIFIED, task,
                    (accepted ? "ACCEPTED" : "REJECTED") + ": " + feedback, depth, 0);
        }
    }

    /**
     * Builder for RecursiveTaskSolver.
     */
    public static class Builder {

        private Agent solver;
        private TaskDecomposer decomposer;
        private Atomizer atomizer = Atomizer.depthBased(3);
        private Verifier verifier = Verifier.alwaysAccept();
        private int maxDepth = 5;
        private int maxRetries = 2;

        /**
         * Set the solver agent.
         *
         * @param solver the agent to solve tasks
         * @return this builder
         */
        public Builder solver(Agent solver) {
            this.solver = solver;
            return this;
        }

        /**
         * Set the task decomposer.
         *
         * @param decomposer the decomposition strategy
         * @return this builder
         */
        public Builder decomposer(TaskDecomposer decomposer) {
            this.decomposer = decomposer;
            return this;
        }

        /**
         * Set the atomizer.
         *
         * @param atomizer the atomicity check strategy
         * @return this builder
         */
        public Builder atomizer(Atomizer atomizer) {
            this.atomizer = atomizer;
            return this;
        }

        /**
         * Set the verifier.
         *
         * @param verifier the verification strategy
         * @return this builder
         */
        public Builder verifier(Verifier verifier) {
            this.verifier = verifier;
            return this;
        }

        /**
         * Set maximum recursion depth.
         *
         * @param maxDepth maximum depth
         * @return this builder
         */
        public Builder maxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
            return this;
        }

        /**
         * Set maximum verification retries.
         *
         * @param maxRetries maximum retries per task
         * @return this builder
         */
        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Build the RecursiveTaskSolver.
         *
         * @return the configured solver
         */
        public RecursiveTaskSolver build() {
            return new RecursiveTaskSolver(this);
        }
    }
}
