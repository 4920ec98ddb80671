/*
 * Calls MajorityVoting.tally and RankedChoiceVoting.tally directly on hand-built ballots, without
 * agents, to pin down winners, vote counts, unanimity and quorum under each VotingMethod. config
 * builds a three-option A/B/C setup, simple numbers its voters v0, v1 and onward, and ranked
 * builds one ordered ballot.
 */
package com.zalsavan.coordination.voting;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VotingTallyTest {

    static VotingConfig config(VotingMethod method) {
        return VotingConfig.builder("t").options("A", "B", "C").votingMethod(method).build();
    }

    static List<Vote> simple(String... choices) {
        return java.util.stream.IntStream.range(0, choices.length).mapToObj(i -> Vote.of("v" + i, choices[i])).toList();
    }

    static Vote ranked(String id, String... order) {
        return Vote.ofRanked(id, List.of(order));
    }

    @Test
    void tallyCollectedBallots() {
        assertEquals("A", MajorityVoting.tally(simple("A", "A", "B"), config(VotingMethod.MAJORITY)).winner());

        // Round one gives A 2, B 2 and C 1; C is dropped and ballot 5 moves to its next choice, B,
        // so B wins 3 to 2 and C disappears from the counts.
        VotingResult rcv = RankedChoiceVoting.tally(List.of(ranked("1", "A", "B", "C"), ranked("2", "A", "C", "B"),
                ranked("3", "B", "A", "C"), ranked("4", "B", "C", "A"), ranked("5", "C", "B", "A")), config(VotingMethod.RANKED_CHOICE));
        assertEquals("B", rcv.winner());
        assertEquals(Map.of("A", 2, "B", 3), rcv.voteCounts());

        VotingResult weighted = MajorityVoting.tally(List.of(Vote.ofWeighted("1", "A", 3), Vote.ofWeighted("2", "B", 1),
                Vote.ofWeighted("3", "B", 1)), config(VotingMethod.WEIGHTED));
        // Weights decide the winner (A's 3 against B's 1 + 1 = 2), while voteCounts still counts
        // ballots: one for A and two for B.
        assertEquals("A", weighted.winner());
        assertEquals(Map.of("A", 1, "B", 2), weighted.voteCounts());
    }

    @Test
    void rankedChoiceIsUnanimousOnlyWhenFirstChoicesAgree() {
        assertFalse(RankedChoiceVoting.tally(List.of(ranked("1", "A", "B"), ranked("2", "B", "A")),
                config(VotingMethod.RANKED_CHOICE)).unanimous());
        // Only first choices matter here: two ballots both starting with A count as unanimous even
        // though the second lists nothing else.
        assertTrue(RankedChoiceVoting.tally(List.of(ranked("1", "A", "B"), ranked("2", "A")),
                config(VotingMethod.RANKED_CHOICE)).unanimous());
    }

    @Test
    void thresholdsDecideWhetherThereIsAWinner() {
        // As asserted: 1 of 2 is no majority, supermajority fails at 2 of 3 but passes at 3 of 4,
        // and unanimity fails with one dissent but holds at 2 of 2.
        assertNull(MajorityVoting.tally(simple("A", "B"), config(VotingMethod.MAJORITY)).winner());
        assertNull(MajorityVoting.tally(simple("A", "A", "B"), config(VotingMethod.SUPERMAJORITY)).winner());
        assertEquals("A", MajorityVoting.tally(simple("A", "A", "A", "B"), config(VotingMethod.SUPERMAJORITY)).winner());
        assertNull(MajorityVoting.tally(simple("A", "A", "B"), config(VotingMethod.UNANIMOUS)).winner());
        VotingResult all = MajorityVoting.tally(simple("C", "C"), config(VotingMethod.UNANIMOUS));
        assertEquals("C", all.winner());
        assertTrue(all.unanimous());
        assertEquals(2, all.winnerVotes());
    }

    @Test
    void missedQuorumGivesNoWinner() {
        VotingConfig quorum3 = VotingConfig.builder("t").quorum(3).build();
        VotingResult result = MajorityVoting.tally(simple("A", "A"), quorum3);
        assertFalse(result.quorumMet());
        assertFalse(result.hasWinner());
        assertNull(RankedChoiceVoting.tally(List.of(ranked("1", "A")), quorum3).winner());
        // A single ballot of weight 2 still misses quorum 2, so quorum is measured in ballots, not
        // weight.
        assertNull(MajorityVoting.tally(List.of(Vote.ofWeighted("1", "A", 2)), VotingConfig.builder("t")
                .votingMethod(VotingMethod.WEIGHTED).quorum(2).build()).winner());
    }
}
