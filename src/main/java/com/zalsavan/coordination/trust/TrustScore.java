package com.zalsavan.coordination.trust;

import java.time.Instant;
import java.util.Objects;

/**
 * A mutable trust score for a single agent in a specific capability.
 */
public final class TrustScore {

    private final String agentId;
    private final String capability;
    private volatile double score;
    private volatile int totalInteractions;
    private volatile int successfulInteractions;
    private volatile Instant lastUpdated;

    public TrustScore(String agentId, String capability, double initialScore) {
        this.agentId = Objects.requireNonNull(agentId, "agentId");
        this.capability = Objects.requireNonNull(capability, "capability");
        this.score = clamp(initialScore);
        this.totalInteractions = 0;
        this.successfulInteractions = 0;
        this.lastUpdated = Instant.now();
    }

    public String getAgentId() {
        return agentId;
    }

    public String getCapability() {
        return capability;
    }

    public synchronized double getScore() {
        return score;
    }

    public synchronized int getTotalInteractions() {
        return totalInteractions;
    }

    public synchronized int getSuccessfulInteractions() {
        return successfulInteractions;
    }

    public synchronized Instant getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Returns the success rate across all interactions.
     */
    public synchronized double getSuccessRate() {
        if (totalInteractions == 0) {
            return score; // No interactions: use score as estimate
        }
        return (double) successfulInteractions / totalInteractions;
    }

    /**
     * Records an interaction outcome and updates the trust score.
     *
     * @param outcome  the interaction outcome
     * @param quality  quality score of this interaction [0.0, 1.0]
     * @param strategy update strategy to apply
     */
    synchronized void recordOutcome(Outcome outcome, double quality, TrustUpdateStrategy strategy) {
        totalInteractions++;
        if (outcome == Outcome.SUCCESS) {
            successfulInteractions++;
        }

        double newScore = strategy.update(score, outcome, quality, totalInteractions);
        this.score = clamp(newScore);
        this.lastUpdated = Instant.now();
    }

    /**
     * Applies time decay, pulling the score toward a neutral value (0.5).
     *
     * @param decayRate rate of decay per tick (0.0 = no decay, 1.0 = instant reset)
     */
    synchronized void applyDecay(double decayRate) {
        double neutral = 0.5;
        this.score = neutral + (this.score - neutral) * (1.0 - decayRate);
        this.lastUpdated = Instant.now();
    }

    private static double clamp(double value) {
        return Math.min(1.0, Math.max(0.0, value));
    }

    @Override
    public String toString() {
        return String.format("TrustScore{agent='%s', capability='%s', score=%.3f, interactions=%d}",
                agentId, capability, score, totalInteractions);
    }
}
