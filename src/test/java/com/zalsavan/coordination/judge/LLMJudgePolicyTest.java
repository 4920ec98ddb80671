/*
 * Checks a judge policy that asks a stub LLM about an output and parses a reply made of DECISION,
 * SCORE, REASON and SUGGESTIONS lines. The judge helper gives the stub the criteria "be long" and
 * evaluates a fixed output for agent-1 under the given context. Tests cover RETRY turning into
 * REJECT on the last iteration, earlier verdicts being listed in the prompt, and the fallbacks
 * when the reply cannot be read or the call throws.
 */
package com.zalsavan.coordination.judge;

import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class LLMJudgePolicyTest {

    static JudgeVerdict judge(Function<String, String> rule, JudgeContext context) {
        return LLMJudgePolicy.builder().llmClient(new StubLLMClient("judge", rule)).criteria("be long").build()
                .evaluate("agent-1", "output", context);
    }

    @Test
    void aRetryOnTheFinalIterationBecomesAReject() {
        // This context puts the judge on its last iteration, so a RETRY cannot be honoured. It
        // becomes REJECT, with the reason prefixed and the score kept.
        JudgeVerdict verdict = judge(p -> "DECISION: RETRY\nSCORE: 0.6\nREASON: too short", new JudgeContext(3, 3, List.of(), null));

        assertEquals(JudgeVerdict.Decision.REJECT, verdict.decision());
        assertEquals("Final iteration — too short", verdict.reason());
        assertEquals(0.6, verdict.score());
    }

    @Test
    void parsesSuggestionsAndSeesEarlierVerdicts() {
        // first(3) followed by next(...) gives iteration 2 of 3 with one earlier verdict. The
        // prompt must show that verdict as "Iteration 1: RETRY (score: 0.40) — thin", otherwise
        // the stub answers REJECT.
        JudgeContext second = JudgeContext.first(3).next(JudgeVerdict.retry("thin", 0.4, List.of()));
        JudgeVerdict verdict = judge(p -> p.contains("ITERATION: 2 of 3") && p.contains("Iteration 1: RETRY (score: 0.40) — thin")
                ? "DECISION: RETRY\nSCORE: 0.7\nREASON: closer\nSUGGESTIONS: add detail, cite" : "DECISION: REJECT", second);

        assertEquals(JudgeVerdict.Decision.RETRY, verdict.decision());
        assertEquals("closer", verdict.reason());
        // The SUGGESTIONS line is split on commas and each part trimmed, so "add detail, cite"
        // gives two items.
        assertEquals(List.of("add detail", "cite"), verdict.suggestions());
    }

    @Test
    void unreadableOrFailingJudgeNeverApproves() {
        JudgeContext first = JudgeContext.first(3);
        JudgeVerdict unreadable = judge(p -> "looks fine", first);
        // A reply with no DECISION line is read as RETRY, never as APPROVE.
        assertEquals(JudgeVerdict.Decision.RETRY, unreadable.decision());
        assertEquals("Could not parse decision from LLM output for agent agent-1", unreadable.reason());

        JudgeVerdict failing = judge(p -> {
            throw new IllegalStateException("down");
        }, new JudgeContext(3, 3, List.of(), null));
        // A client that throws on the last iteration gives REJECT, with the exception message in
        // the reason.
        assertEquals(JudgeVerdict.Decision.REJECT, failing.decision());
        assertEquals("Judge evaluation failed: down", failing.reason());
    }
}
