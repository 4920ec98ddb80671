package com.zalsavan.coordination.voting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tallies votes using majority, supermajority, unanimous or weighted rules.
 */
public final class MajorityVoting {

    private MajorityVoting() {
    }

    /**
     * Tallies the given votes according to the configured voting method.
     *
     * @param votes  the votes to tally
     * @param config the voting configuration (method, quorum, threshold)
     * @return the voting result
     */
    public static VotingResult tally(List<Vote> votes, VotingConfig config) {
        boolean quorumMet = votes.size() >= config.quorum();

        // Dispatch weighted voting to its own tally method
        if (config.votingMethod() == VotingMethod.WEIGHTED) {
            return tallyWeighted(votes, config, quorumMet);
        }

        // Count votes per choice
        Map<String, Integer> voteCounts = new HashMap<>();
        for (Vote vote : votes) {
            voteCounts.merge(vote.choice(), 1, Integer::sum);
        }

        boolean unanimous = voteCounts.size() == 1 && !votes.isEmpty();

        String winner = null;
        int totalVotes = votes.size();

        if (!quorumMet || votes.isEmpty()) {
            // Quorum not met or no votes: no winner
            return new VotingResult(null, voteCounts, quorumMet, unanimous,
                    config.votingMethod(), totalVotes);
        }

        // Determine winner based on voting method
        switch (config.votingMethod()) {
            case UNANIMOUS -> {
                if (unanimous) {
                    winner = votes.get(0).choice();
                }
            }
            case MAJORITY -> winner = findMajorityWinner(voteCounts, totalVotes, 0.5);
            case SUPERMAJORITY ->
                winner = findMajorityWinner(voteCounts, totalVotes, config.supermajorityThreshold());
            default -> winner = findMajorityWinner(voteCounts, totalVotes, 0.5);
        }

        return new VotingResult(winner, voteCounts, quorumMet, unanimous,
                config.votingMethod(), totalVotes);
    }

    /**
     * Finds the winner who has greater than the given threshold proportion
     * of total votes.
     */
    private static String findMajorityWinner(Map<String, Integer> voteCounts,
                                              int totalVotes, double threshold) {
        for (Map.Entry<String, Integer> entry : voteCounts.entrySet()) {
            double proportion = (double) entry.getValue() / totalVotes;
            if (proportion > threshold) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Tally for weighted voting: sums weighted votes per choice
     * and determines the winner by strictly greater than half of
     * total weight.
     */
    private static VotingResult tallyWeighted(List<Vote> votes,
                                                 VotingConfig config,
                                                 boolean quorumMet) {
        Map<String, Double> weightedCounts = new HashMap<>();
        Map<String, Integer> voteCounts = new HashMap<>();
        double totalWeight = 0.0;

        for (Vote vote : votes) {
            weightedCounts.merge(vote.choice(), vote.weight(), Double::sum);
            voteCounts.merge(vote.choice(), 1, Integer::sum);
            totalWeight += vote.weight();
        }

        boolean unanimous = voteCounts.size() == 1 && !votes.isEmpty();

        String winner = null;
        if (quorumMet && totalWeight > 0.0) {
            for (Map.Entry<String, Double> entry : weightedCounts.entrySet()) {
                double proportion = entry.getValue() / totalWeight;
                if (proportion > 0.5) {
                    winner = entry.getKey();
                    break;
                }
            }
        }

        return new VotingResult(winner, voteCounts, quorumMet, unanimous,
                config.votingMethod(), votes.size());
    }
}
