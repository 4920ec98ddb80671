package com.zalsavan.coordination.groups.coalition;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class CoalitionTest {

    @Test
    void negotiatesAchievesAndSharesTheReward() {
        AtomicInteger asksOfB = new AtomicInteger();
        Agent a = new Agent("a", "a", new StubLLMClient("a",
                p -> p.contains("invited") ? "I commit to this coalition" : "x".repeat(1000)));
        Agent b = new Agent("b", "b", new StubLLMClient("b", p -> {
            asksOfB.incrementAndGet();
            return "I decline";
        }));
        Agent c = new Agent("c", "c", new StubLLMClient("c", p -> p.contains("invited") ? "yes" : "x".repeat(200)));

        Coalition coalition = Coalition.builder().id("c1").goal("g").rewardDistribution(RewardDistribution.PROPORTIONAL)
                .coalitionValue(100).add(a, b, c).autoStart(true).autoNegotiate(true).build();
        assertEquals("Coalition-c1", coalition.getName());
        assertEquals(List.of("a", "c"), coalition.getCommittedMembers().stream().sorted().toList());
        assertEquals(Coalition.NegotiationStatus.FORMED, coalition.getNegotiationStatus());

        CoalitionResult result = coalition.achieve();
        assertTrue(result.success());
        assertEquals(1, asksOfB.get());
        assertEquals(83.33, result.getRewardFor("a").orElseThrow(), 0.01);
        assertEquals(16.67, coalition.getEstimatedReward("c"), 0.01);
    }

    @Test
    void achieveNeedsAFormedCoalition() {
        Agent no = new Agent("n", "n", new StubLLMClient("n", p -> "no"));
        Coalition coalition = Coalition.builder().goal("g").add(no).autoStart(true).autoNegotiate(true).build();
        assertEquals(Coalition.NegotiationStatus.FAILED, coalition.getNegotiationStatus());
        assertFalse(coalition.achieve().success());
    }

    @Test
    void distributionsSplitByContribution() {
        Map<String, Double> scores = Map.of("a", 3.0, "b", 1.0);
        assertEquals(75.0, RewardDistribution.PROPORTIONAL.calculate(100, scores).get("a"), 1e-9);
        assertEquals(37.5, RewardDistribution.SHAPLEY.calculate(100, scores).get("b"), 1e-9);
        assertEquals(72.5, RewardDistribution.NUCLEOLUS.calculate(100, scores).get("a"), 1e-9);
        assertEquals(50.0, RewardDistribution.EQUAL.calculate(100, scores).get("b"), 1e-9);
        assertEquals(Map.of("a", 70.0, "b", 30.0), RewardDistribution.WINNER_TAKE_ALL.calculate(100, scores));
        assertTrue(RewardDistribution.SHAPLEY.calculate(100, Map.of()).isEmpty());
    }

    @Test
    void aDeclineThatMentionsJoiningIsADeclineAndALoneWinnerTakesAll() {
        Agent a = new Agent("a", "a", new StubLLMClient("a", p -> "I commit to this coalition"));
        Agent b = new Agent("b", "b", new StubLLMClient("b", p -> "I decline to join"));
        Coalition coalition = Coalition.builder().goal("g").add(a, b).autoStart(true).autoNegotiate(true).build();
        assertEquals(List.of("a"), coalition.getCommittedMembers());
        assertEquals(List.of("b"), coalition.getDeclinedMembers());
        assertEquals(Map.of("a", 100.0), RewardDistribution.WINNER_TAKE_ALL.calculate(100, Map.of("a", 1.0)));
    }
}
