package com.zalsavan.coordination.groups.coalition;

import com.zalsavan.agents.groups.AgentGroup;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Coalition - Temporary group formed to achieve a specific goal
 * <p>
 * - Coalitions exist for a specific purpose and can be dissolved afterwards
 * - Rewards are distributed based on contribution
 * - Formation can be voluntary, selection-based, or negotiated
 */
public interface Coalition extends AgentGroup {

    /**
     * Coalition goal - what the coalition is trying to achieve
     */
    String getGoal();

    /**
     * Coalition formation method
     */
    CoalitionFormation getFormation();

    /**
     * Reward distribution method
     */
    RewardDistribution getRewardDistribution();

    /**
     * Estimated total value if goal achieved
     */
    double getCoalitionValue();

    /**
     * Set coalition value
     */
    void setCoalitionValue(double value);

    /**
     * Track member contribution
     */
    double getContribution(String agentId);

    /**
     * Add contribution for a member
     */
    void recordContribution(String agentId, double contribution);

    /**
     * Get all contributions
     */
    Map<String, Double> getAllContributions();

    /**
     * Calculate estimated reward for a member based on current contributions
     */
    double getEstimatedReward(String agentId);

    // ========================================================================
    // NEGOTIATION
    // ========================================================================

    /**
     * Negotiate coalition membership
     * Agents may commit or decline
     *
     * @return true if coalition formed successfully
     */
    boolean negotiate();

    /**
     * Negotiate asynchronously
     */
    CompletableFuture<Boolean> negotiateAsync();

    /**
     * Get negotiation status
     */
    NegotiationStatus getNegotiationStatus();

    /**
     * Get members who committed during negotiation
     */
    List<String> getCommittedMembers();

    /**
     * Get members who declined during negotiation
     */
    List<String> getDeclinedMembers();

    /**
     * Check if agent has committed to coalition
     */
    boolean hasCommitted(String agentId);

    // ========================================================================
    // GOAL ACHIEVEMENT
    // ========================================================================

    /**
     * Attempt to achieve coalition goal
     *
     * @return CoalitionResult with outcome and contributions
     */
    CoalitionResult achieve();

    /**
     * Attempt to achieve coalition goal with additional context
     */
    CoalitionResult achieve(Map<String, Object> context);

    /**
     * Achieve goal asynchronously
     */
    CompletableFuture<CoalitionResult> achieveAsync();

    /**
     * Check if goal has been achieved
     */
    boolean isGoalAchieved();

    // ========================================================================
    // REWARD DISTRIBUTION
    // ========================================================================

    /**
     * Distribute rewards based on contributions
     *
     * @param totalValue Total value to distribute
     * @return Map of agentId -> reward amount
     */
    Map<String, Double> distributeRewards(double totalValue);

    /**
     * Get reward distribution history
     */
    List<RewardRecord> getRewardHistory();

    // ========================================================================
    // LIFECYCLE
    // ========================================================================

    /**
     * Dissolve the coalition
     */
    void dissolveCoalition(boolean goalAchieved);

    /**
     * Check if coalition has been dissolved
     */
    boolean isDissolved();

    // ========================================================================
    // NEGOTIATION STATUS
    // ========================================================================

    enum NegotiationStatus {
        NOT_STARTED,
        IN_PROGRESS,
        FORMED,
        FAILED,
        CANCELLED
    }

    // ========================================================================
    // BUILDER
    // ========================================================================

    /**
     * Builder
     */
    static CoalitionBuilder builder() {
        return new CoalitionBuilder();
    }

    // ========================================================================
    // REWARD RECORD
    // ========================================================================

    /**
     * Record of a reward distribution
     */
    record RewardRecord(
            Instant timestamp,
            double totalValue,
            Map<String, Double> distributions
    ) {}
}
