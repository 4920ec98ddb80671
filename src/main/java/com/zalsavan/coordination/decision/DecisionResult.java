/*
 * Immutable record of how one proposal was settled; it is saved to the trace store and its summary
 * is the text broadcast to the group.
 */
package com.zalsavan.coordination.decision;

import com.zalsavan.coordination.voting.VotingMethod;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Result of a group decision with full trace information.
 */
public record DecisionResult(
        String decisionId,
        String topic,
        String winner,
        Map<String, Integer> voteCounts,
        boolean consensusReached,
        boolean leaderOverride,
        VotingMethod method,
        int totalVotes,
        Instant timestamp
) {
    public DecisionResult {
        Objects.requireNonNull(decisionId, "decisionId must not be null");
        Objects.requireNonNull(topic, "topic must not be null");
        // A null count map becomes an empty map; otherwise Map.copyOf takes an unmodifiable
        // snapshot.
        voteCounts = voteCounts != null ? Map.copyOf(voteCounts) : Map.of();
        if (timestamp == null) timestamp = Instant.now();
    }
    
    /**
     * Returns true if this decision has a clear winner.
     */
    public boolean hasWinner() {
        return winner != null;
    }
    
    /**
     * Returns a human-readable summary of the decision.
     */
    public String summary() {
        if (winner != null) {
            // A leader override is reported as such whatever the voting method; otherwise the
            // method name is lower-cased, giving for example "Decision on 'lunch': pizza (by
            // majority, 5 votes)".
            String how = leaderOverride ? "leader override" : method.name().toLowerCase(Locale.ROOT);
            return String.format("Decision on '%s': %s (by %s, %d votes)",
                    topic, winner, how, totalVotes);
        }
        return String.format("Decision on '%s': no consensus reached (%d votes)",
                topic, totalVotes);
    }
}
