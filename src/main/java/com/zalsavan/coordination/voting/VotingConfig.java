/*
 * Holds the settings for one vote and normalizes them in the compact constructor, so tallying code
 * gets a non-null timeout and method, a quorum of at least 1 and a threshold in (0, 1]. The nested
 * builder collects the same fields with the same defaults and sends them through that constructor.
 * Topic is required in both places; options may stay null.
 */
package com.zalsavan.coordination.voting;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Configuration for a voting event.
 *
 * @param topic               the voting topic/question
 * @param options             the available voting options
 * @param timeout             maximum time to wait for votes
 * @param votingMethod        the voting algorithm: MAJORITY, UNANIMOUS, etc.
 * @param quorum              minimum number of agents that must vote
 * @param supermajorityThreshold threshold for supermajority (0.0 to 1.0, default 0.667)
 */
public record VotingConfig(
        String topic,
        List<String> options,
        Duration timeout,
        VotingMethod votingMethod,
        int quorum,
        double supermajorityThreshold) {

    public VotingConfig {
        Objects.requireNonNull(topic, "topic must not be null");
        if (options != null) {
            // The copy keeps later changes to the caller's list out of the config; List.copyOf
            // throws NullPointerException on a null element.
            options = List.copyOf(options);
        }
        if (timeout == null) {
            timeout = Duration.ofSeconds(30);
        }
        if (votingMethod == null) {
            votingMethod = VotingMethod.MAJORITY;
        }
        if (quorum < 1) {
            // A quorum of 0 or less becomes 1, so at least one vote is always needed.
            quorum = 1;
        }
        if (supermajorityThreshold <= 0 || supermajorityThreshold > 1.0) {
            // For example, 1.5 or 0 both become 0.667, while exactly 1.0 is kept.
            supermajorityThreshold = 0.667;
        }
    }

    /**
     * Creates a builder for VotingConfig.
     */
    public static Builder builder(String topic) {
        return new Builder(topic);
    }

    public static final class Builder {
        private final String topic;
        private List<String> options;
        /**
         * These defaults match the constructor's fallbacks, and null values passed to the setters
         * are still replaced at build time.
         */
        private Duration timeout = Duration.ofSeconds(30);
        private VotingMethod votingMethod = VotingMethod.MAJORITY;
        private int quorum = 1;
        private double supermajorityThreshold = 0.667;

        private Builder(String topic) {
            // Checked here so that a missing topic fails when the builder is made, not at build().
            this.topic = Objects.requireNonNull(topic, "topic must not be null");
        }

        public Builder options(List<String> options) {
            this.options = options;
            return this;
        }

        public Builder options(String... options) {
            this.options = List.of(options);
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder votingMethod(VotingMethod votingMethod) {
            this.votingMethod = votingMethod;
            return this;
        }

        public Builder quorum(int quorum) {
            this.quorum = quorum;
            return this;
        }

        public Builder supermajorityThreshold(double supermajorityThreshold) {
            this.supermajorityThreshold = supermajorityThreshold;
            return this;
        }

        public VotingConfig build() {
            // Each call makes a new normalized record, so the same builder can be reused for
            // similar votes.
            return new VotingConfig(topic, options, timeout, votingMethod, quorum,
                    supermajorityThreshold);
        }
    }
}
