/*
 * Runs ConsensusBuilder end to end with stub agents as voters. Each agent's reply is parsed into
 * one of the configured options, or into a ranking. The ballots are tallied by the chosen
 * VotingMethod, and listeners hear each vote and the final result. A null reply makes the voter
 * throw instead of answering.
 */
package com.zalsavan.coordination.voting;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ConsensusBuilderTest {

    static Agent voter(String id, String reply) {
        return new Agent(id, id, new StubLLMClient(id, p -> {
            if (reply == null) {
                throw new IllegalStateException("offline");
            }
            return reply;
        }));
    }

    static ConsensusBuilder architecture(List<Agent> agents) {
        return ConsensusBuilder.create().topic("Architecture")
                .options("Microservices", "Monolith", "Serverless").among(agents);
    }

    @Test
    void agentsVoteAndTheMajorityWins() {
        // 'I pick monolith' differs in case from the option and is still counted for Monolith,
        // giving it two of three votes with quorum 2 met.
        VotingResult result = architecture(List.of(voter("a", "Monolith"), voter("b", "I pick monolith"),
                voter("c", "Serverless"))).method(VotingMethod.MAJORITY).quorum(2).timeout(Duration.ofSeconds(5)).vote();

        assertEquals("Monolith", result.winner());
        assertEquals(Map.of("Monolith", 2, "Serverless", 1), result.voteCounts());
        assertTrue(result.quorumMet());
    }

    @Test
    void theVoteIsTheOptionTheReplyNamesFirst() {
        List<String> options = List.of("Java", "JavaScript", "Go");
        // Go appears first in the reply and wins over the later Java; although 'Java' is a prefix
        // of 'JavaScript', the second reply is read as JavaScript.
        assertEquals("Go", ConsensusBuilder.parseChoice("Go, since Java is too verbose", options));
        assertEquals("JavaScript", ConsensusBuilder.parseChoice("I pick JavaScript", options));
    }

    @Test
    void rankedChoiceCollectsRankingsAndTransfersEliminatedVotes() {
        // Round one gives Microservices 1, Monolith 2 and Serverless 2. Microservices is
        // eliminated and voter a's next choice, Serverless, takes that ballot, leaving Serverless
        // 3 to Monolith 2. The counts reported are the final round's.
        VotingResult result = architecture(List.of(voter("a", "Microservices, then Serverless"), voter("b", "Monolith"),
                voter("c", "Monolith"), voter("d", "Serverless"), voter("e", "Serverless")))
                .method(VotingMethod.RANKED_CHOICE).timeout(Duration.ofSeconds(5)).vote();

        assertEquals("Serverless", result.winner());
        assertEquals(Map.of("Serverless", 3, "Monolith", 2), result.voteCounts());
    }

    @Test
    void failedVotersAreLeftOutAndListenersHearEachStep() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Voter a names no option and is still recorded as Microservices, the first option. Voter
        // b throws and is left out, so one vote misses quorum 2, no quorum event fires and there
        // is no winner.
        VotingResult result = architecture(List.of(voter("a", "no idea"), voter("b", null)))
                .quorum(2).listener(new VotingListener() {
                    public void onVoteReceived(Vote vote) {
                        heard.add(vote.voterId() + "=" + vote.choice());
                    }

                    public void onQuorumReached(int current, int required) {
                        heard.add("quorum");
                    }

                    public void onComplete(VotingResult r) {
                        heard.add("done");
                    }
                }).vote();

        assertEquals(List.of("a=Microservices", "done"), heard);
        assertEquals(1, result.totalVotes());
        assertFalse(result.quorumMet());
        assertNull(result.winner());
    }

    @Test
    void incompleteSetupIsRefused() {
        // Each call leaves out one of topic, options or voters, and vote() refuses with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ConsensusBuilder.create().options("a").among(List.of(voter("a", "a"))).vote());
        assertThrows(IllegalStateException.class, () -> ConsensusBuilder.create().topic("t").among(List.of(voter("a", "a"))).vote());
        assertThrows(IllegalStateException.class, () -> ConsensusBuilder.create().topic("t").options("a").vote());
    }
}
