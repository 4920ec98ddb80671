/*
 * Loops a producer and a reviewer: the producer drafts, the reviewer approves or returns feedback,
 * and the producer revises with that feedback until approval or the iteration limit.
 */
package com.zalsavan.coordination.debate;

import com.zalsavan.coordination.debate.PeerReviewExecutor.PeerReviewResult;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class PeerReviewExecutorTest {

    /**
     * The producer answers "draft-2" only when its revision prompt also carries the reviewer's
     * "FEEDBACK: more", so feedback that is dropped shows up as "feedback lost".
     */
    static final StubLLMClient PRODUCER = new StubLLMClient("producer", p -> p.contains("You previously produced")
            ? (p.contains("FEEDBACK: more") ? "draft-2" : "feedback lost") : "draft-1");

    static PeerReviewResult review(StubLLMClient reviewer) {
        return PeerReviewExecutor.builder().producer(PRODUCER).reviewer(reviewer)
                .maxIterations(2).timeout(Duration.ofSeconds(5)).build().execute("write");
    }

    @Test
    void revisesUntilApproved() {
        PeerReviewResult result = review(new StubLLMClient("reviewer",
                p -> p.contains("draft-2") ? "1. APPROVED: yes" : "1. APPROVED: no\n2. FEEDBACK: more"));

        assertEquals("draft-2", result.finalOutput());
        assertTrue(result.approved());
        // draft-1 is rejected with feedback and draft-2 approved, which takes 2 iterations.
        assertEquals(2, result.iterationsUsed());
    }

    @Test
    void stopsAtTheIterationLimitOrWhenTheProducerFails() {
        PeerReviewResult never = review(new StubLLMClient("reviewer", p -> "1. APPROVED: no\n2. FEEDBACK: more"));
        assertFalse(never.approved());
        // A reviewer that never approves stops the loop at the limit of 2.
        assertEquals(2, never.iterationsUsed());

        PeerReviewResult broken = PeerReviewExecutor.builder().reviewer(PRODUCER)
                .producer(new StubLLMClient("p", p -> {
                    throw new IllegalStateException("down");
                })).build().execute("write");
        // A producer failing on its first call leaves an empty output and no counted iteration.
        assertEquals("", broken.finalOutput());
        assertEquals(0, broken.iterationsUsed());
    }
}
