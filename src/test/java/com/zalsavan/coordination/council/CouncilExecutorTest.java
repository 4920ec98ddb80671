/*
 * Runs the council with stub members: each answers the question, then reviews the answers and ends
 * with a "FINAL RANKING" list, and the chairman writes the final answer from the aggregate
 * ranking. The tests cover anonymised labels, members that fail, and members reporting the same
 * model name.
 */
package com.zalsavan.coordination.council;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CouncilExecutorTest {

    /**
     * A prompt containing "FINAL RANKING" is taken as the review step and answered with a short
     * remark plus the given ranking; any other prompt gets "answer of" and the model name.
     */
    static LLMClient member(String model, String ranking) {
        return new StubLLMClient(model, p -> p.contains("FINAL RANKING") ? "Good work.\nFINAL RANKING:" + ranking : "answer of " + model);
    }

    /**
     * The chairman answers "SYNTH" only if its prompt lists m2 first with an average rank of 1.0
     * from 3 reviewers, which checks what the aggregation passes on.
     */
    static final LLMClient CHAIR = new StubLLMClient("chair",
            p -> p.contains("1. m2 (avg rank: 1.0, ranked by 3 reviewers)") ? "SYNTH" : "wrong ranking");

    @Test
    void ranksAnonymisedAnswersAndSynthesises() {
        CouncilResult result = CouncilExecutor.builder()
                .members(List.of(member("m1", " Model B, Model A, Model C"), member("m2", " Model B, Model A, Model C"),
                        member("m3", "\n1. Model B\n2. Model C\n3. Model A")))
                .chairman(CHAIR).anonymize(true).timeout(Duration.ofSeconds(5)).build()
                .deliberate("Which?");

        assertEquals("SYNTH", result.finalAnswer());
        assertEquals(3, result.successfulResponses());
        List<RankedMember> ranking = result.aggregateRanking();
        // The numbers fit labels A, B, C standing for m1, m2, m3: m2 is first in every list (1.0),
        // m1 places 2, 2, 3 (7/3 ≈ 2.33) and m3 places 3, 3, 2 (8/3 ≈ 2.67); the comma list and
        // the numbered list are both parsed.
        assertEquals(List.of("m2", "m1", "m3"), ranking.stream().map(RankedMember::llmName).toList());
        assertEquals(1.0, ranking.get(0).averageRank());
        assertEquals(2.33, ranking.get(1).averageRank(), 0.01);
        assertEquals(2.67, ranking.get(2).averageRank(), 0.01);
        assertEquals("m2", result.topRanked().orElseThrow().llmName());
    }

    @Test
    void failedMembersAreLeftOutAndNamesAreUsedWithoutAnonymising() {
        LLMClient down = new StubLLMClient("down", p -> {
            throw new IllegalStateException("offline");
        });
        CouncilResult result = CouncilExecutor.builder()
                .members(List.of(member("m1", " m2, m1"), down, member("m2", " m2, m1")))
                .chairman(new StubLLMClient("chair", p -> "ok")).anonymize(false).build()
                .deliberate("Which?");

        assertEquals(2, result.successfulResponses());
        // Without anonymising, rankings name models directly, and both reviews put m2 first.
        assertEquals("m2", result.topRanked().orElseThrow().llmName());
        assertFalse(result.stage2Reviews().get(1).hasRanking());

        CouncilResult empty = CouncilExecutor.builder().members(List.of(down, down)).chairman(CHAIR).build()
                .deliberate("Which?");
        // When every member fails, the final answer is a fixed failure message rather than an
        // exception.
        assertEquals("Council deliberation failed: no responses collected", empty.finalAnswer());
        // A council of only one member is rejected at build time.
        assertThrows(IllegalArgumentException.class,
                () -> CouncilExecutor.builder().members(List.of(down)).chairman(CHAIR).build());
    }

    @Test
    void membersReportingTheSameModelKeepTheirOwnLabels() {
        CouncilResult result = CouncilExecutor.builder()
                .members(List.of(member("m", " Model B, Model A"), member("m", " Model B, Model A")))
                .chairman(new StubLLMClient("chair", p -> "ok")).build()
                .deliberate("Which?");

        // Two members both reporting model "m" are told apart as "m" and "m #2"; both rank Model B
        // first, so the second member leads.
        assertEquals(List.of("m #2", "m"), result.aggregateRanking().stream().map(RankedMember::llmName).toList());
        assertEquals(List.of("m", "m #2"), result.stage2Reviews().stream().map(CouncilReview::reviewerName).toList());
    }
}
