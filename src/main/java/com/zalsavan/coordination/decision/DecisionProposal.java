/*
 * Describes one question put to an agent group: a topic, at least two options, a voting method, a
 * wait limit, a quorum and a creation time. The compact constructor checks the required parts and
 * fills defaults for the rest. As a result, every instance has a non-null method, timeout and
 * creation time and a quorum of at least 1. The static factories generate a random UUID id and use
 * the current time, so callers supply only the topic and options plus, optionally, the method,
 * timeout and quorum.
 */
package com.zalsavan.coordination.decision;

import com.zalsavan.coordination.voting.VotingMethod;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A proposal for a group decision.
 */
public record DecisionProposal(
        String id,
        String topic,
        List<String> options,
        VotingMethod method,
        Duration timeout,
        int quorum,
        Instant created
) {
    public DecisionProposal {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(topic, "topic must not be null");
        if (topic.isBlank()) throw new IllegalArgumentException("topic must not be blank");
        Objects.requireNonNull(options, "options must not be null");
        // The size check runs before the copy. List.copyOf then rejects any null option and
        // freezes the list, so later changes to the caller's list do not reach the proposal.
        if (options.size() < 2) throw new IllegalArgumentException("at least 2 options required");
        options = List.copyOf(options);
        if (method == null) method = VotingMethod.MAJORITY;
        if (timeout == null) timeout = Duration.ofSeconds(30);
        // Any quorum below 1 is raised to 1; for example, 0 or -3 becomes 1.
        if (quorum < 1) quorum = 1;
        if (created == null) created = Instant.now();
    }
    
    /**
     * Creates a new decision proposal with a random ID and default settings.
     */
    public static DecisionProposal of(String topic, List<String> options) {
        return new DecisionProposal(
                UUID.randomUUID().toString(),
                topic,
                options,
                VotingMethod.MAJORITY,
                Duration.ofSeconds(30),
                1,
                Instant.now()
        );
    }
    
    /**
     * Creates a new decision proposal with custom voting method.
     */
    public static DecisionProposal of(String topic, List<String> options, VotingMethod method) {
        return new DecisionProposal(
                UUID.randomUUID().toString(),
                topic,
                options,
                method,
                Duration.ofSeconds(30),
                1,
                Instant.now()
        );
    }
    
    /**
     * Creates a new decision proposal with full configuration.
     */
    public static DecisionProposal of(String topic, List<String> options, VotingMethod method, Duration timeout, int quorum) {
        // A null method or timeout passed here is replaced by MAJORITY and 30 seconds in the
        // constructor.
        return new DecisionProposal(
                UUID.randomUUID().toString(),
                topic,
                options,
                method,
                timeout,
                quorum,
                Instant.now()
        );
    }
}
