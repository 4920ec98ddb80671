/*
 * Checks TrustRegistry scoring under the ema, bayesian and weightedAverage update strategies, and
 * how TrustBasedRouter uses those scores. Each test records a few outcomes per agent and
 * capability, then asserts the exact scores, rankings and minimum-trust filtering that follow.
 */
package com.zalsavan.coordination.trust;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class TrustBasedRouterTest {

    @Test
    void routesToTheMostTrustedAgent() {
        TrustRegistry registry = TrustRegistry.create(TrustUpdateStrategy.ema(0.5), 0.5);
        registry.recordOutcome("x", "code", Outcome.SUCCESS, 1.0);
        registry.recordOutcome("y", "code", Outcome.FAILURE, 1.0);
        TrustBasedRouter router = TrustBasedRouter.builder().registry(registry).minimumTrust(0.3).build();

        // Starting from 0.5 with ema(0.5), one success at weight 1.0 lifts x to 0.75, and one
        // failure lowers y to 0.3.
        assertEquals(0.75, registry.getTrust("x", "code"), 1e-9);
        assertEquals(0.3, registry.getTrust("y", "code"), 1e-9);
        assertEquals(Optional.of("x"), router.selectAgent("code", List.of("x", "y", "z")));
        // z has no recorded outcome yet ranks between x and y; y, sitting at the 0.3 minimum, is
        // still kept.
        assertEquals(List.of("x", "z", "y"), router.rankCandidates("code", List.of("x", "y", "z")));
    }

    @Test
    void minimumTrustFiltersCandidates() {
        TrustRegistry registry = TrustRegistry.create(TrustUpdateStrategy.ema(0.5), 0.5);
        registry.recordOutcome("y", "code", Outcome.FAILURE, 0.0);
        TrustBasedRouter router = TrustBasedRouter.builder().registry(registry).minimumTrust(0.6).build();

        // With a 0.6 minimum neither the failed y nor the untracked z qualifies, so selection is
        // empty and the ranking is empty too.
        assertEquals(Optional.empty(), router.selectAgent("code", List.of("y", "z")));
        assertEquals(List.of(), router.rankCandidates("code", List.of("y", "z")));
    }

    @Test
    void strategiesRankingAndDecay() {
        assertEquals(0.6, TrustUpdateStrategy.bayesian().update(0.8, Outcome.SUCCESS, 0.2, 3), 1e-9);
        assertEquals(0.45, TrustUpdateStrategy.weightedAverage().update(0.8, Outcome.FAILURE, 1.0, 2), 1e-9);

        TrustRegistry registry = TrustRegistry.create(TrustUpdateStrategy.weightedAverage(), 0.5, 0.5);
        registry.recordOutcome("a", "code", Outcome.SUCCESS, 1.0);
        registry.recordOutcome("b", "code", Outcome.PARTIAL, 1.0);
        registry.recordOutcome("c", "test", Outcome.SUCCESS, 1.0);
        // Ranking is per capability: c's success on 'test' keeps it out of the 'code' list.
        assertEquals(List.of("a", "b"), registry.rankAgents("code", 5));
        assertEquals(List.of("a"), registry.getAgentsAboveThreshold("code", 0.9));

        registry.applyDecay();
        // After decay, a's score is 0.75 while its success rate stays 1.0, so decay moves the
        // score but not the outcome history.
        assertEquals(0.75, registry.getTrust("a", "code"), 1e-9);
        assertEquals(1.0, registry.getTrustScore("a", "code").orElseThrow().getSuccessRate());
    }
}
