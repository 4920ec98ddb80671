package com.zalsavan.coordination.trust;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe registry of trust scores for agent interactions.
 *
 * <p>Maintains per-agent, per-capability trust scores that are updated
 * after each interaction. Provides methods for recording outcomes,
 * querying scores, and identifying trusted agents.
 *
 * <p>Example:
 * <pre>{@code
 * var registry = TrustRegistry.create(TrustUpdateStrategy.ema(0.1), 0.5);
 *
 * // Record successful interactions
 * registry.recordOutcome("agent-alpha", "code-review", Outcome.SUCCESS, 0.9);
 * registry.recordOutcome("agent-alpha", "code-review", Outcome.SUCCESS, 0.85);
 * registry.recordOutcome("agent-beta", "code-review", Outcome.FAILURE, 0.2);
 *
 * // Query trust
 * double alphaTrust = registry.getTrust("agent-alpha", "code-review");
 * List<String> topAgents = registry.rankAgents("code-review", 3);
 * List<String> trusted = registry.getAgentsAboveThreshold("code-review", 0.7);
 * }</pre>
 */
public final class TrustRegistry {

    private static final Logger log = LoggerFactory.getLogger(TrustRegistry.class);

    private final ConcurrentHashMap<String, TrustScore> scores = new ConcurrentHashMap<>();
    private final TrustUpdateStrategy updateStrategy;
    private final double initialScore;
    private final double decayRate;

    private TrustRegistry(TrustUpdateStrategy updateStrategy, double initialScore, double decayRate) {
        this.updateStrategy = Objects.requireNonNull(updateStrategy, "updateStrategy");
        this.initialScore = initialScore;
        this.decayRate = decayRate;
    }

    /**
     * Creates a trust registry with the given strategy and initial score.
     *
     * @param strategy     update strategy
     * @param initialScore starting trust for new agents
     */
    public static TrustRegistry create(TrustUpdateStrategy strategy, double initialScore) {
        return new TrustRegistry(strategy, initialScore, 0.0);
    }

    /**
     * Creates a trust registry with decay configuration.
     *
     * @param strategy     update strategy
     * @param initialScore starting trust for new agents
     * @param decayRate    rate at which scores decay toward 0.5 per tick [0.0, 1.0]
     */
    public static TrustRegistry create(TrustUpdateStrategy strategy, double initialScore, double decayRate) {
        return new TrustRegistry(strategy, initialScore, decayRate);
    }

    /**
     * Records the outcome of an agent interaction, updating trust for the given capability.
     *
     * @param agentId    the agent
     * @param capability the capability exercised
     * @param outcome    the interaction outcome
     * @param quality    quality score in [0.0, 1.0]
     */
    public void recordOutcome(String agentId, String capability, Outcome outcome, double quality) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(outcome, "outcome");

        String key = key(agentId, capability);
        TrustScore score = scores.computeIfAbsent(key,
                k -> new TrustScore(agentId, capability, initialScore));
        score.recordOutcome(outcome, quality, updateStrategy);

        log.debug("Trust updated: {} -> {}", key, String.format("%.3f", score.getScore()));
    }

    /**
     * Returns the current trust score for the specified agent and capability.
     *
     * @param agentId    the agent
     * @param capability the capability
     * @return trust score, or the initial score if no interactions have been recorded
     */
    public double getTrust(String agentId, String capability) {
        String key = key(agentId, capability);
        TrustScore score = scores.get(key);
        return score != null ? score.getScore() : initialScore;
    }

    /**
     * Returns the full TrustScore object.
     */
    public Optional<TrustScore> getTrustScore(String agentId, String capability) {
        return Optional.ofNullable(scores.get(key(agentId, capability)));
    }

    /**
     * Ranks agents by trust score for a given capability, descending.
     *
     * @param capability the capability to rank by
     * @param topN       maximum number of agents to return
     * @return ordered list of agent IDs
     */
    public List<String> rankAgents(String capability, int topN) {
        return scores.values().stream()
                .filter(s -> s.getCapability().equals(capability))
                .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                .limit(topN)
                .map(TrustScore::getAgentId)
                .collect(Collectors.toList());
    }

    /**
     * Returns agents with trust above the given threshold for a capability.
     *
     * @param capability the capability
     * @param threshold  minimum trust score
     * @return list of qualifying agent IDs
     */
    public List<String> getAgentsAboveThreshold(String capability, double threshold) {
        return scores.values().stream()
                .filter(s -> s.getCapability().equals(capability))
                .filter(s -> s.getScore() >= threshold)
                .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                .map(TrustScore::getAgentId)
                .collect(Collectors.toList());
    }

    /**
     * Applies decay to all trust scores, pulling them toward neutral (0.5).
     * Should be called periodically (e.g., every tick).
     */
    public void applyDecay() {
        if (decayRate <= 0.0) {
            return;
        }
        scores.values().forEach(s -> s.applyDecay(decayRate));
        log.debug("Decay applied to {} trust scores", scores.size());
    }

    /**
     * Returns the number of trust score entries in the registry.
     */
    public int size() {
        return scores.size();
    }

    /**
     * Clears all trust data.
     */
    public void clear() {
        scores.clear();
    }

    private static String key(String agentId, String capability) {
        return agentId + ":" + capability;
    }
}
