/*
 * Tests group decisions: every member of a started group votes, each answer is matched to an
 * option, votes are counted by the chosen method, the outcome is stored as a trace and announced
 * to members as a message, and a tie goes to the leader.
 */
package com.zalsavan.coordination.decision;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.coordination.groups.DefaultAgentGroup;
import com.zalsavan.coordination.voting.VotingMethod;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class DefaultGroupDecisionFrameworkTest {

    /**
     * Always answers with the given text and records the "content" entry of each message it
     * receives, so the announced decision can be checked.
     */
    static class Voter extends Agent {
        final List<Object> heard = new ArrayList<>();

        Voter(String id, String answer) {
            super(id, id, new StubLLMClient(id, p -> answer));
        }

        @Override
        public void handleMessage(AgentMessage message) {
            heard.add(message.content().get("content"));
        }
    }

    public static DefaultAgentGroup group(Agent... agents) {
        DefaultAgentGroup group = new DefaultAgentGroup("g", "G", null, GroupPolicy.DEFAULT);
        for (Agent a : agents) {
            group.addMember(a);
        }
        group.start();
        return group;
    }

    @Test
    void majorityDecidesAndTheGroupHearsIt() {
        InMemoryDecisionTraceStore store = new InMemoryDecisionTraceStore();
        DefaultGroupDecisionFramework framework = new DefaultGroupDecisionFramework(store);
        Voter first = new Voter("v1", "A");
        DefaultAgentGroup group = group(first, new Voter("v2", "A"), new Voter("v3", "B"));

        DecisionResult result = framework.makeDecision(group, framework.propose("T", List.of("A", "B"), VotingMethod.MAJORITY));
        assertEquals("A", result.winner());
        // Two votes for A against one for B give A the majority, with no leader override, one
        // stored trace and one announcement naming topic, winner, method and vote count.
        assertEquals(Map.of("A", 2, "B", 1), result.voteCounts());
        assertFalse(result.leaderOverride());
        assertEquals(1, store.size());
        assertEquals(List.of("Decision on 'T': A (by majority, 3 votes)"), first.heard);
    }

    @Test
    void theLeaderDecidesATie() {
        DefaultGroupDecisionFramework framework = new DefaultGroupDecisionFramework(new InMemoryDecisionTraceStore());
        Voter b = new Voter("b", "B");
        DefaultAgentGroup group = group(new Voter("a", "A"), b);
        // The election strategy simply returns b; with the vote tied 1 to 1, B, b's own answer,
        // wins and leaderOverride is set.
        group.electLeader(candidates -> b);

        DecisionResult result = framework.makeDecision(group, framework.propose("T", List.of("A", "B"), VotingMethod.MAJORITY));
        assertEquals("B", result.winner());
        assertTrue(result.leaderOverride());

        group.stop();
        // Once the group is stopped, voting throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> framework.vote(group, framework.propose("T", List.of("A", "B"), null)));
    }

    @Test
    void anAnswerNamingTheLongerOfTwoOverlappingOptionsCountsForIt() {
        List<String> options = List.of("Java", "Java 21");
        // "java 21" matches both options regardless of case and the longer option is chosen;
        // "Plain Java." matches only "Java".
        assertEquals("Java 21", DefaultGroupDecisionFramework.parseChoice("I choose java 21.", options));
        assertEquals("Java", DefaultGroupDecisionFramework.parseChoice("Plain Java.", options));
    }
}
