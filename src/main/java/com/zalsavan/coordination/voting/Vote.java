package com.zalsavan.coordination.voting;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A vote cast by an agent, with optional ranked preferences and weight.
 *
 * <p>For simple votes, only {@code choice} is set.
 * For ranked choice voting, {@code rankedChoices} lists preferences in order.
 * For weighted voting, {@code weight} multiplies this vote's influence.
 *
 * @param voterId       the ID of the voting agent
 * @param choice        the chosen option (for simple votes)
 * @param rankedChoices ordered list of preferences (for ranked choice)
 * @param weight        vote weight (default 1.0, used in weighted voting)
 * @param timestamp     when the vote was cast
 */
public record Vote(
        String voterId,
        String choice,
        List<String> rankedChoices,
        double weight,
        Instant timestamp) {

    public Vote {
        Objects.requireNonNull(voterId, "voterId must not be null");
        if (choice == null && (rankedChoices == null || rankedChoices.isEmpty())) {
            throw new IllegalArgumentException("Either choice or rankedChoices must be provided");
        }
        if (rankedChoices != null) {
            rankedChoices = List.copyOf(rankedChoices);
        }
        if (weight <= 0) {
            throw new IllegalArgumentException("weight must be positive");
        }
        if (timestamp == null) {
            timestamp = Instant.now();
        }
    }

    /**
     * Creates a simple vote for a single choice.
     */
    public static Vote of(String voterId, String choice) {
        return new Vote(voterId, choice, null, 1.0, Instant.now());
    }

    /**
     * Creates a ranked choice vote with preferences in order.
     */
    public static Vote ofRanked(String voterId, List<String> rankedChoices) {
        Objects.requireNonNull(rankedChoices, "rankedChoices must not be null");
        if (rankedChoices.isEmpty()) {
            throw new IllegalArgumentException("rankedChoices must not be empty");
        }
        return new Vote(voterId, rankedChoices.get(0), rankedChoices, 1.0, Instant.now());
    }

    /**
     * Creates a weighted vote.
     */
    public static Vote ofWeighted(String voterId, String choice, double weight) {
        return new Vote(voterId, choice, null, weight, Instant.now());
    }
}
