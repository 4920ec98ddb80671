package com.zalsavan.coordination.trust;

/**
 * Strategy for updating trust scores based on interaction outcomes.
 */
@FunctionalInterface
public interface TrustUpdateStrategy {

    /**
     * Computes the new trust score given the current score and the outcome.
     *
     * @param currentScore      current trust score [0.0, 1.0]
     * @param outcome           the interaction outcome (SUCCESS, FAILURE, PARTIAL)
     * @param quality           quality score of this interaction [0.0, 1.0]
     * @param totalInteractions total number of interactions for this agent-capability pair
     * @return new trust score [0.0, 1.0]
     */
    double update(double currentScore, Outcome outcome, double quality, int totalInteractions);

    /** Exponential Moving Average: weights recent interactions more heavily. */
    static TrustUpdateStrategy ema(double alpha) {
        return (current, outcome, quality, total) -> {
            double observed = outcomeToValue(outcome, quality);
            return current * (1 - alpha) + observed * alpha;
        };
    }

    /**
     * Bayesian update: treats trust as a Beta distribution parameter.
     * More interactions reduce the influence of individual outcomes.
     */
    static TrustUpdateStrategy bayesian() {
        return (current, outcome, quality, total) -> {
            double observed = outcomeToValue(outcome, quality);
            double priorWeight = Math.max(1, total - 1);
            return (current * priorWeight + observed) / (priorWeight + 1);
        };
    }

    /** Simple weighted average: all interactions weighted equally. */
    static TrustUpdateStrategy weightedAverage() {
        return (current, outcome, quality, total) -> {
            double observed = outcomeToValue(outcome, quality);
            return current + (observed - current) / total;
        };
    }

    private static double outcomeToValue(Outcome outcome, double quality) {
        return switch (outcome) {
            case SUCCESS -> quality;
            case PARTIAL -> quality * 0.5;
            case FAILURE -> Math.max(0.0, quality * 0.1);
        };
    }
}
