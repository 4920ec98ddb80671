/*
 * Runs the scatter-gather helpers against agents whose stub clients answer at once, throw, or
 * sleep before answering. Each test builds a small list of such agents, calls one helper (scatter,
 * race, quorum, scored or consensus gathering, or aggregation) and checks which answers count as
 * successes, failures or the chosen result. Delays are set well apart from the timeouts, such as
 * 600 ms against a 200 ms limit.
 */
package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ScatterGatherTest {

    /**
     * The stub ignores the prompt and always returns the given answer; the id is passed as both of
     * the first two constructor arguments.
     */
    static Agent agent(String id, String answer) {
        return new Agent(id, id, new StubLLMClient(id, p -> answer));
    }

    /**
     * Every call throws, so the agent yields a failed response in the helper's results.
     */
    static Agent failing(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> {
            throw new IllegalStateException("down");
        }));
    }

    /**
     * Sleeps before answering; on interrupt it restores the flag and still returns the answer, so
     * a cancelled call ends early instead of hanging.
     */
    static Agent slow(String id, long ms, String answer) {
        return new Agent(id, id, new StubLLMClient(id, p -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return answer;
        }));
    }

    @Test
    void scatterCollectsEveryAnswerAndTheFailure() {
        ScatterGather.ScatterResults results = ScatterGather.scatter("hi",
                List.of(agent("s1", "the cat sat"), failing("s2"), agent("s3", "the cat sat down")));

        assertEquals(2, results.successful().size());
        assertEquals(1, results.failed().size());
        // Two of three agents succeed, so the rate is 2/3 ≈ 0.667, and the delta of 0.001 absorbs
        // the rounding.
        assertEquals(0.667, results.successRate(), 0.001);
        // Answers keep the agents' list order, with the failed middle agent left out.
        assertEquals(List.of("the cat sat", "the cat sat down"), results.responseTexts());
    }

    @Test
    void scatterMarksAnAgentPastTheTimeout() {
        ScatterGather.ScatterResults results = ScatterGather.scatter("hi",
                List.of(agent("s1", "a"), slow("s2", 600, "late")), 200, TimeUnit.MILLISECONDS);

        // The 600 ms agent runs past the 200 ms limit, so only "a" is collected and the late agent
        // carries the error "Timeout".
        assertEquals(List.of("a"), results.responseTexts());
        assertEquals("Timeout", results.failed().get(0).error());
        // An empty agent list gives a result with zero agents rather than an error.
        assertEquals(0, ScatterGather.scatter("hi", List.of()).totalAgents());
    }

    @Test
    void anInterruptedCallerKeepsItsInterrupt() {
        // The flag is set before the call; Thread.interrupted() in the finally block checks that
        // it survived the call and also clears it, so later tests on this thread start
        // uninterrupted.
        Thread.currentThread().interrupt();
        try {
            ScatterGather.scatter("hi", List.of(slow("s", 300, "late")), 5, TimeUnit.SECONDS);
        } finally {
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    void raceReturnsTheFirstSuccess() {
        // The failing agent is skipped and the 500 ms agent loses to the instant one, so race
        // returns the first success, not the first finished call.
        assertEquals("fast", ScatterGather.race("hi",
                List.of(slow("s", 500, "slow"), failing("x"), agent("f", "fast")), 5, TimeUnit.SECONDS)
                .orElseThrow().response());
        // When every agent fails, race returns an empty Optional.
        assertTrue(ScatterGather.race("hi", List.of(failing("x")), 1, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    void quorumStopsOnceEnoughAgentsSucceeded() {
        ScatterGather.ScatterResults reached = ScatterGather.quorum("hi",
                List.of(agent("a", "1"), slow("s", 3000, "late"), agent("b", "2")), 2, 5, TimeUnit.SECONDS);
        // Two instant agents meet the quorum of 2, so the 3000 ms answer is not among the
        // successes, while totalAgents still counts all three.
        assertEquals(2, reached.successful().size());
        assertEquals(3, reached.totalAgents());

        ScatterGather.ScatterResults missed = ScatterGather.quorum("hi",
                List.of(agent("a", "1"), failing("x")), 2, 5, TimeUnit.SECONDS);
        // When the quorum cannot be met, both responses, one success and one failure, are still
        // returned.
        assertEquals(2, missed.responses().size());
        assertEquals(1, missed.successful().size());
    }

    @Test
    void gatherPicksByScoreAndByConsensus() {
        // The score is the answer length, so "longest answer" (14 characters) beats "short" (5);
        // the failing agent is ignored.
        assertEquals("longest answer", ScatterGather.gatherWithScore("hi",
                List.of(agent("a", "short"), agent("b", "longest answer"), failing("x")),
                s -> (double) s.length(), 5, TimeUnit.SECONDS).orElseThrow().response());

        String chosen = ScatterGather.gatherWithConsensus("hi",
                List.of(agent("s1", "the cat sat"), agent("s3", "the cat sat down"), agent("s4", "dogs run fast")),
                5, TimeUnit.SECONDS).orElseThrow().response();
        // Two answers share "the cat sat" and the third shares no words with them, so either
        // similar answer may win; only the common prefix is checked.
        assertTrue(chosen.startsWith("the cat sat"), chosen);
    }

    @Test
    void gatherAndAggregateAsksTheAggregatorToCombine() {
        List<Agent> experts = List.of(agent("e1", "one"), agent("e2", "two"));
        // The aggregator answers "combined" only if its prompt holds the question under "ORIGINAL
        // QUESTION:" and each expert's answer under a "--- id ---" header, which pins down the
        // prompt layout.
        Agent aggregator = new Agent("agg", "agg", new StubLLMClient("agg",
                p -> p.contains("ORIGINAL QUESTION:\nq") && p.contains("--- e1 ---\none") && p.contains("--- e2 ---\ntwo")
                        ? "combined" : "missing input"));

        assertEquals("combined", ScatterGather.gatherAndAggregate("q", experts, aggregator, 5, TimeUnit.SECONDS).orElseThrow());
        // a single answer is returned as is; a failing aggregator falls back to the first answer
        assertEquals("one", ScatterGather.gatherAndAggregate("q", List.of(agent("e1", "one"), failing("x")),
                aggregator, 5, TimeUnit.SECONDS).orElseThrow());
        assertEquals("one", ScatterGather.gatherAndAggregate("q", experts, failing("agg"), 5, TimeUnit.SECONDS).orElseThrow());
    }
}
