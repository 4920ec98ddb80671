package com.zalsavan.coordination.voting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tallies votes using the Instant Runoff (Ranked Choice) voting
 * algorithm.
 *
 * <p>The algorithm works iteratively: in each round, it counts first-choice
 * votes among remaining candidates. If any candidate has greater than 50%,
 * they are declared the winner. Otherwise, the last-place candidate is
 * eliminated and their votes are redistributed to each voter's next preferred
 * candidate.
 *
 * @see VotingResult
 */
public final class RankedChoiceVoting {

    private RankedChoiceVoting() {
    }

    /**
     * Tallies the given votes using ranked choice voting.
     *
     * @param votes  the votes with ranked choices
     * @param config the voting configuration (quorum, method)
     * @return the voting result
     */
    public static VotingResult tally(List<Vote> votes, VotingConfig config) {
        boolean quorumMet = votes.size() >= config.quorum();
        int totalVotes = votes.size();

        if (!votes.isEmpty() && quorumMet) {
            // Build ballots: mutable copies of each voter's ranked choices
            List<List<String>> ballots = new ArrayList<>();
            for (Vote vote : votes) {
                List<String> rankings = vote.rankedChoices();
                if (rankings != null && !rankings.isEmpty()) {
                    ballots.add(new ArrayList<>(rankings));
                } else if (vote.choice() != null) {
                    // If no ranked choices, just use the simple choice
                    ballots.add(new ArrayList<>(List.of(vote.choice())));
                }
            }

            Set<String> eliminated = new HashSet<>();
            Map<String, Integer> lastRoundCounts = new HashMap<>();

            // Keep tallying + eliminating until a winner is found or all candidates eliminated
            while (true) {
                // Count first-choice votes among remaining candidates
                Map<String, Integer> roundCounts = new HashMap<>();
                for (List<String> ballot : ballots) {
                    // Find the top non-eliminated remaining choice
                    String topChoice = getTopChoice(ballot, eliminated);
                    if (topChoice != null) {
                        roundCounts.merge(topChoice, 1, Integer::sum);
                    }
                }

                lastRoundCounts = roundCounts;

                if (roundCounts.isEmpty()) {
                    break;
                }

                // Check for majority winner (>50% of remaining ballots)
                int activeBallots = roundCounts.values().stream().mapToInt(Integer::intValue).sum();
                for (Map.Entry<String, Integer> entry : roundCounts.entrySet()) {
                    if ((double) entry.getValue() / activeBallots > 0.5) {
                        // Unanimous only if every first choice agreed, before any elimination
                        boolean unanimous = eliminated.isEmpty() && roundCounts.size() == 1;
                        return new VotingResult(entry.getKey(), roundCounts, quorumMet, unanimous,
                                VotingMethod.RANKED_CHOICE, totalVotes);
                    }
                }

                // If only one candidate left, they win automatically
                if (roundCounts.size() == 1) {
                    String winner = roundCounts.keySet().iterator().next();
                    return new VotingResult(winner, roundCounts, quorumMet, true,
                            VotingMethod.RANKED_CHOICE, totalVotes);
                }

                // Eliminate the candidate with the fewest first-choice votes
                String toEliminate = roundCounts.entrySet().stream()
                        .min(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse(null);

                if (toEliminate != null) {
                    eliminated.add(toEliminate);
                } else {
                    // No candidate to eliminate, return current counts
                    break;
                }
            }

            // No winner determined (all candidates eliminated)
            return new VotingResult(null, lastRoundCounts, quorumMet, false,
                    VotingMethod.RANKED_CHOICE, totalVotes);
        }

        // Quorum not met or no votes
        return new VotingResult(null, Map.of(), quorumMet, false,
                VotingMethod.RANKED_CHOICE, totalVotes);
    }

    /**
     * Returns the top-ranked choice in the ballot that is not eliminated,
     * or null if all choices in the ballot have been eliminated.
     */
    private static String getTopChoice(List<String> ballot, Set<String> eliminated) {
        for (String choice : ballot) {
            if (!eliminated.contains(choice)) {
                return choice;
            }
        }
        return null;
    }
}
