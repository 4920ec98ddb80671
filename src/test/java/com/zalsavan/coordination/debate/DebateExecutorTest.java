/*
 * Runs a two-round debate between stubs whose replies depend on which earlier arguments their
 * prompts contain, then checks how the judge's reply is split into verdict, summaries and
 * confidence, including judges that answer without structure or fail.
 */
package com.zalsavan.coordination.debate;

import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class DebateExecutorTest {

    /**
     * Pro gives "pro1" for the opening round and "pro2" once con1 appears; Con tests for pro2
     * first because its second-round prompt still contains pro1.
     */
    static final StubLLMClient PRO = new StubLLMClient("pro",
            p -> p.contains("opening round") ? "pro1" : p.contains("con1") ? "pro2" : "?");
    static final StubLLMClient CON = new StubLLMClient("con",
            p -> p.contains("pro2") ? "con2" : p.contains("pro1") ? "con1" : "?");

    static DebateResult debate(StubLLMClient judge) {
        return DebateExecutor.builder().proponent(PRO).opponent(CON).judge(judge)
                .maxRounds(2).timeout(Duration.ofSeconds(5)).build().execute("Ship it?");
    }

    @Test
    void judgeGivesAVerdictAfterTheRounds() {
        // The judge gives the structured verdict only if the opponent's second-round argument
        // reaches its prompt, proving both rounds were passed on.
        DebateResult result = debate(new StubLLMClient("judge", p -> p.contains("OPPONENT:\ncon2")
                ? "1. VERDICT: Yes\n2. REASONING: r\n3. PRO SUMMARY: p\n4. CON SUMMARY: c\n5. CONFIDENCE: 80%"
                : "incomplete transcript"));

        assertEquals("Yes", result.verdict());
        // "80%" is read as 0.8, which counts as high confidence.
        assertEquals(0.8, result.confidence());
        assertEquals(2, result.roundsUsed());
        assertEquals("pro2", result.rounds().get(1).proponentArgument());
        assertEquals("p", result.proponentSummary());
        assertEquals("c", result.opponentSummary());
        assertTrue(result.isHighConfidence());
    }

    @Test
    void plainLinesWithAColonOrANumberStayInTheirSection() {
        DebateResult result = debate(new StubLLMClient("judge",
                p -> "VERDICT: Yes\nNote: only on Fridays\nPRO SUMMARY:\n1. fast\n2. cheap\nCON SUMMARY: risky\nCONFIDENCE: 70%"));
        // A line such as "Note: ..." that is not a known header stays in the verdict, and numbered
        // lines stay in the pro summary.
        assertEquals("Yes\nNote: only on Fridays", result.verdict());
        assertEquals("1. fast\n2. cheap", result.proponentSummary());
        assertEquals("risky", result.opponentSummary());
    }

    @Test
    void unstructuredOrFailingJudge() {
        DebateResult plain = debate(new StubLLMClient("judge", p -> "Probably yes"));
        assertEquals("Probably yes", plain.verdict());
        // Without headers the whole reply becomes the verdict and confidence defaults to 0.5.
        assertEquals(0.5, plain.confidence());

        DebateResult failed = debate(new StubLLMClient("judge", p -> {
            throw new IllegalStateException("down");
        }));
        // A throwing judge gives a verdict carrying the exception message and a confidence of 0.
        assertEquals("Unable to reach verdict due to error: down", failed.verdict());
        assertEquals(0.0, failed.confidence());
        assertFalse(failed.isHighConfidence());
    }
}
