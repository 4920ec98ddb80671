package com.zalsavan.coordination.trust;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Routes tasks to the most trusted agent for a given capability.
 *
 * <p>Uses a {@link TrustRegistry} to rank candidate agents by their trust score
 * and selects the highest-scoring agent that meets the minimum threshold.
 */
public final class TrustBasedRouter {
    private final TrustRegistry registry;
    private final double minimumTrust;

    private TrustBasedRouter(Builder builder) {
        this.registry = Objects.requireNonNull(builder.registry, "registry is required");
        this.minimumTrust = builder.minimumTrust;
    }

    /**
     * Selects the most trusted agent for the given capability.
     *
     * @param capability        the capability to match
     * @param candidateAgentIds available agent IDs to choose from
     * @return the most trusted agent above the minimum threshold, or empty if none qualify
     */
    public Optional<String> selectAgent(String capability, List<String> candidateAgentIds) {
        return candidateAgentIds.stream()
                .filter(id -> registry.getTrust(id, capability) >= minimumTrust)
                .max((a, b) -> Double.compare(registry.getTrust(a, capability), registry.getTrust(b, capability)));
    }

    /**
     * Ranks candidate agents by trust score in descending order.
     *
     * @param capability        the capability to rank by
     * @param candidateAgentIds available agent IDs
     * @return sorted list of qualifying agent IDs (highest trust first)
     */
    public List<String> rankCandidates(String capability, List<String> candidateAgentIds) {
        return candidateAgentIds.stream()
                .filter(id -> registry.getTrust(id, capability) >= minimumTrust)
                .sorted((a, b) -> Double.compare(
                        registry.getTrust(b, capability),
                        registry.getTrust(a, capability)))
                .toList();
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TrustRegistry registry;
        private double minimumTrust = 0.0;

        private Builder() {
        }

        public Builder registry(TrustRegistry registry) {
            this.registry = registry;
            return this;
        }

        /**
         * Sets the minimum trust score for an agent to be considered.
         *
         * @param minimumTrust threshold in [0.0, 1.0]
         */
        public Builder minimumTrust(double minimumTrust) {
            this.minimumTrust = minimumTrust;
            return this;
        }

        public TrustBasedRouter build() {
            return new TrustBasedRouter(this);
        }
    }
}
