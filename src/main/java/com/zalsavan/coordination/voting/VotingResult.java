package com.zalsavan.coordination.voting;

import java.util.Map;

/**
 * Result of a voting session.
 *
 * @param winner the winning vote choice (null if no winner)
 * @param voteCounts map of vote choice to number of votes
 * @param quorumMet whether the voting met its quorum requirement
 * @param unanimous whether all votes agreed
 * @param method the voting method used
 * @param totalVotes total number of votes cast
 */
public record VotingResult(
        String winner,
        Map<String, Integer> voteCounts,
        boolean quorumMet,
        boolean unanimous,
        VotingMethod method,
        int totalVotes
) {
    public VotingResult {
        voteCounts = voteCounts != null ? Map.copyOf(voteCounts) : Map.of();
    }

    public boolean hasWinner() {
        return winner != null;
    }

    public int winnerVotes() {
        if (winner == null) return 0;
        return voteCounts.getOrDefault(winner, 0);
    }
}
