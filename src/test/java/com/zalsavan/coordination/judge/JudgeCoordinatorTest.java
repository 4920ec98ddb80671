/*
 * Checks the judge loop. It runs an executor, scores the output with a policy and, on RETRY, runs
 * the executor again with the policy's feedback until the output is approved, rejected or out of
 * retries. Tests cover the feedback text, rejection on the last try, and recovery from a thrown
 * error and from a wrong output type. They also cover how a timeout affects the policy's budget
 * and the iteration count.
 */
package com.zalsavan.coordination.judge;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JudgeCoordinatorTest {

    /**
     * The score is length / 10 with approval at 0.8. "short" scores 0.5, and "longer text!" (12
     * characters) is reported as 1.0, so the score is held at 1.0.
     */
    static final ThresholdJudgePolicy<String> LENGTH = new ThresholdJudgePolicy<>(0.8, String.class, s -> s.length() / 10.0);

    @Test
    void retriesWithTheJudgesSuggestionUntilApproved() {
        List<List<String>> feedbacks = new ArrayList<>();
        JudgeCoordinator.Result<String> result = JudgeCoordinator.<String>builder().policy(LENGTH).maxRetries(3)
                .executor((agentId, feedback) -> {
                    feedbacks.add(feedback);
                    return feedbacks.size() == 1 ? "short" : "longer text!";
                }).build().execute("agent-1");

        // The second executor call gets the suggestion built from the first verdict: threshold
        // 0.80 and current score 0.50 for five characters.
        assertEquals(List.of("Improve quality to reach threshold 0.80 (current: 0.50)"), feedbacks.get(1));
        assertEquals("longer text!", result.output());
        assertTrue(result.isApproved());
        assertEquals(1.0, result.score());
        assertEquals(List.of(JudgeVerdict.Decision.RETRY, JudgeVerdict.Decision.APPROVE),
                result.verdictHistory().stream().map(JudgeVerdict::decision).toList());
    }

    @Test
    void rejectsOnTheLastIterationAndRetriesAfterAnExecutionError() {
        JudgeCoordinator.Result<String> rejected = JudgeCoordinator.<String>builder().policy(LENGTH).maxRetries(2)
                .executor((id, feedback) -> "short").build().execute("a");
        assertFalse(rejected.isApproved());
        assertEquals(JudgeVerdict.Decision.REJECT, rejected.finalVerdict().decision());
        assertEquals("short", rejected.output());
        // With maxRetries 2, "short" is run twice. The second verdict becomes REJECT because no
        // retry is left, and the last output is still returned.
        assertEquals(2, rejected.iterations());

        List<List<String>> feedbacks = new ArrayList<>();
        JudgeCoordinator.Result<Object> recovered = JudgeCoordinator.builder().policy(LENGTH)
                .executor((id, feedback) -> {
                    feedbacks.add(feedback);
                    if (feedbacks.size() == 1) {
                        throw new IllegalStateException("boom");
                    }
                    // The second run returns an Integer, which the String-typed policy cannot
                    // judge, so the third run is told to return the correct type.
                    return feedbacks.size() == 2 ? 42 : "long enough!";
                }).build().execute("a");
        assertEquals(List.of("Fix execution error: boom"), feedbacks.get(1));
        assertEquals(List.of("Return correct output type"), feedbacks.get(2));
        assertTrue(recovered.isApproved());
    }

    @Test
    void theTimeoutReachesThePolicyAndOnlyRunIterationsAreCounted() {
        List<Duration> budgets = new ArrayList<>();
        JudgeCoordinator.Result<String> result = JudgeCoordinator.<String>builder().maxRetries(3).timeout(Duration.ofMillis(300))
                .policy((id, output, context) -> {
                    budgets.add(context.timeBudget());
                    return LENGTH.evaluate(id, output, context);
                })
                .executor((id, feedback) -> {
                    try {
                        // Each executor call sleeps 400 ms, past the 300 ms timeout, so only one
                        // iteration completes before time runs out.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    return "short";
                }).build().execute("a");

        // The policy sees the configured 300 ms as its time budget and is called once, for the one
        // run that completed.
        assertEquals(List.of(Duration.ofMillis(300)), budgets);
        // The reason prints the Duration in ISO-8601 form, so 300 ms appears as PT0.3S.
        assertEquals("Timed out after PT0.3S", result.finalVerdict().reason());
        assertEquals(1, result.iterations());
    }
}
