package com.zalsavan.coordination.roma;

import com.zalsavan.agents.Agent;

import java.util.Locale;

/**
 * Strategy for verifying task results at each level of recursion.
 *
 * <p>Part of the ROMA pattern.
 *
 * @see RecursiveTaskSolver
 */
@FunctionalInterface
public interface Verifier {

    /**
     * Verify the result of a task.
     *
     * @param task the original task
     * @param result the solved result
     * @param attempt the attempt number (1-based)
     * @return verification result
     */
    Result verify(String task, String result, int attempt);

    /**
     * Create a verifier that uses an LLM agent for verification.
     *
     * @param agent the agent to use for verification
     * @return a verifier implementation
     */
    static Verifier llmBased(Agent agent) {
        return (task, result, attempt) -> {
            String prompt = "Evaluate if this result adequately solves the task.\n\n" +
                    "Task: " + task + "\n\n" +
                    "Result: " + result + "\n\n" +
                    "Answer with 'ACCEPT' or 'REJECT' followed by a brief explanation.";
            String response = agent.chat(prompt).trim();
            boolean accepted = response.toUpperCase(Locale.ROOT).startsWith("ACCEPT");
            return new Result(accepted, response);
        };
    }

    /**
     * Create a simple verifier that always accepts.
     *
     * @return a verifier that always accepts
     */
    static Verifier alwaysAccept() {
        return (task, result, attempt) -> Result.accept("Auto-accepted");
    }

    /**
     * The result of a verification operation.
     */
    record Result(boolean accepted, String feedback) {

        public static Result accept(String feedback) {
            return new Result(true, feedback);
        }

        public static Result reject(String feedback) {
            return new Result(false, feedback);
        }
    }
}
