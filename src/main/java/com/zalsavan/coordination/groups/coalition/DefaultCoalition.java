/*
 * Adds coalition behaviour on top of the inherited group membership and lifecycle: negotiate, then
 * achieve, which distributes rewards, then dissolve. negotiate() sends an invitation to every
 * current member through ScatterGather, sorts the replies into committed and declined lists by
 * keyword, and marks the coalition FORMED when the committed count reaches the policy minimum.
 * achieve() runs only in the FORMED state; it sends the goal to the committed members who are
 * still in the group, scores each successful reply with a text heuristic, adds the scores to the
 * contributions map, and on any success splits the coalition value through RewardDistribution and
 * appends a history record. Shared state lives in atomics and concurrent collections so calls from
 * different threads, including the async variants, see each other's updates.
 */
package com.zalsavan.coordination.groups.coalition;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.ScatterGather;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default coalition implementation
 * Extends DefaultAgentGroup to inherit membership and lifecycle management
 */
public class DefaultCoalition extends DefaultAgentGroup implements Coalition {
    private static final Logger logger = LoggerFactory.getLogger(DefaultCoalition.class);

    private final String goal;
    private final CoalitionFormation formation;
    private final RewardDistribution rewardDistribution;
    /**
     * Read each time a reward is computed or a prompt is built, so a setCoalitionValue between
     * negotiation and achievement changes both the payout and the totals reported.
     */
    private final AtomicReference<Double> coalitionValue;
    /**
     * Running total per agent id; successful achieve() rounds and direct recordContribution calls
     * all add to it, and nothing shown here resets it.
     */
    private final ConcurrentHashMap<String, Double> contributions;
    /**
     * Written only by negotiate(), which does its work at most once per instance.
     */
    private final CopyOnWriteArrayList<String> committedMembers;
    private final CopyOnWriteArrayList<String> declinedMembers;
    private final CopyOnWriteArrayList<Coalition.RewardRecord> rewardHistory;
    /**
     * Moves NOT_STARTED to IN_PROGRESS by compare-and-set, then to FORMED or FAILED; this class
     * never sets CANCELLED.
     */
    private final AtomicReference<Coalition.NegotiationStatus> negotiationStatus;
    /**
     * Set true by a successful achieve(), but dissolveCoalition overwrites it with its argument,
     * which may be false.
     */
    private final AtomicBoolean goalAchieved;
    private final AtomicBoolean dissolved;

    public DefaultCoalition(
            String id,
            String name,
            String description,
            String goal,
            CoalitionFormation formation,
            RewardDistribution rewardDistribution,
            double coalitionValue,
            GroupPolicy policy
    ) {
        super(id, name, description, policy);
        this.goal = goal;
        this.formation = formation;
        this.rewardDistribution = rewardDistribution;
        this.coalitionValue = new AtomicReference<>(coalitionValue);
        this.contributions = new ConcurrentHashMap<>();
        this.committedMembers = new CopyOnWriteArrayList<>();
        this.declinedMembers = new CopyOnWriteArrayList<>();
        this.rewardHistory = new CopyOnWriteArrayList<>();
        this.negotiationStatus = new AtomicReference<>(Coalition.NegotiationStatus.NOT_STARTED);
        this.goalAchieved = new AtomicBoolean(false);
        this.dissolved = new AtomicBoolean(false);
    }

    @Override
    public String getGoal() {
        return goal;
    }

    @Override
    public CoalitionFormation getFormation() {
        return formation;
    }

    @Override
    public RewardDistribution getRewardDistribution() {
        return rewardDistribution;
    }

    @Override
    public double getCoalitionValue() {
        return coalitionValue.get();
    }

    @Override
    public void setCoalitionValue(double value) {
        coalitionValue.set(value);
    }

    @Override
    public double getContribution(String agentId) {
        // Agents with no recorded contribution report 0.0 rather than null.
        return contributions.getOrDefault(agentId, 0.0);
    }

    @Override
    public void recordContribution(String agentId, double contribution) {
        // compute makes the read-add-write atomic per key, so concurrent calls do not lose
        // updates; recording 0.5 and then 0.25 for one agent leaves 0.75.
        contributions.compute(agentId, (id, existing) ->
                (existing == null ? 0.0 : existing) + contribution);
    }

    @Override
    public Map<String, Double> getAllContributions() {
        // Returns a snapshot, so later recordings do not show up in maps already handed out.
        return Map.copyOf(contributions);
    }

    @Override
    public double getEstimatedReward(String agentId) {
        // Recomputed from the live totals on every call and, unlike distributeRewards, adds
        // nothing to the reward history.
        Map<String, Double> estimated = rewardDistribution.calculate(
                coalitionValue.get(), contributions);
        return estimated.getOrDefault(agentId, 0.0);
    }

    @Override
    public boolean negotiate() {
        // Only the first caller moves the status on; a later or concurrent caller gets true only
        // if negotiation has already ended FORMED, and false while it is still IN_PROGRESS or
        // after it FAILED.
        if (!negotiationStatus.compareAndSet(NegotiationStatus.NOT_STARTED, NegotiationStatus.IN_PROGRESS)) {
            logger.warn("Negotiation already started for coalition {}", getName());
            return negotiationStatus.get() == NegotiationStatus.FORMED;
        }

        logger.info("Starting negotiation for coalition {}: {}", getName(), goal);

        // Candidates are the group's existing members; the formation's selectMembers is not used
        // here.
        List<Agent> candidates = getMembers();
        GroupPolicy policy = getPolicy();

        try {
            // Ask all candidates if they want to join
            var results = ScatterGather.scatter(
                    buildNegotiationPrompt(),
                    candidates,
                    30000L, // 30 second timeout for negotiation
                    TimeUnit.MILLISECONDS
            );

            // Process responses
            for (ScatterGather.AgentResponse response : results.responses()) {
                if (response.success()) {
                    // Lowercasing with Locale.ROOT keeps the keyword matching the same under any
                    // default locale.
                    String answer = response.response().toLowerCase(Locale.ROOT);
                    if (!answer.contains("decline") && (answer.contains("commit") || answer.contains("yes") ||
                            answer.contains("accept") || answer.contains("join"))) {
                        committedMembers.add(response.agentId());
                        logger.debug("Agent {} committed to coalition {}", response.agentId(), getName());
                    } else {
                        declinedMembers.add(response.agentId());
                        logger.debug("Agent {} declined coalition {}", response.agentId(), getName());
                    }
                } else {
                    // Responses that failed, such as errors or timeouts, count as declines.
                    declinedMembers.add(response.agentId());
                }
            }

            // Check if we have minimum members
            boolean formed = committedMembers.size() >= policy.minMembers();

            // The default minimum of 1 set by the builder means a single commitment is enough to
            // form.
            if (formed) {
                negotiationStatus.set(NegotiationStatus.FORMED);
                logger.info("Coalition {} formed with {} members", getName(), committedMembers.size());
            } else {
                negotiationStatus.set(NegotiationStatus.FAILED);
                logger.info("Coalition {} failed to form (need {} got {})",
                        getName(), policy.minMembers(), committedMembers.size());
            }

            return formed;

        } catch (Exception e) {
            logger.error("Coalition negotiation failed: {}", e.getMessage());
            // An exception also ends in FAILED, and because the status is no longer NOT_STARTED, a
            // later negotiate() cannot retry.
            negotiationStatus.set(NegotiationStatus.FAILED);
            return false;
        }
    }

    @Override
    public CompletableFuture<Boolean> negotiateAsync() {
        // Runs the blocking negotiate() on CompletableFuture's default async executor; it shares
        // the same compare-and-set guard.
        return CompletableFuture.supplyAsync(this::negotiate);
    }

    @Override
    public NegotiationStatus getNegotiationStatus() {
        return negotiationStatus.get();
    }

    @Override
    public List<String> getCommittedMembers() {
        return List.copyOf(committedMembers);
    }

    @Override
    public List<String> getDeclinedMembers() {
        return List.copyOf(declinedMembers);
    }

    @Override
    public boolean hasCommitted(String agentId) {
        return committedMembers.contains(agentId);
    }

    @Override
    public CoalitionResult achieve() {
        // An empty context leaves the "Additional context" section out of the goal prompt.
        return achieve(Map.of());
    }

    @Override
    public CoalitionResult achieve(Map<String, Object> context) {
        // An inactive or dissolved coalition throws IllegalStateException here instead of
        // returning a failure result.
        ensureActive();

        if (negotiationStatus.get() != NegotiationStatus.FORMED) {
            // The start time is taken here, so the duration of this failure is close to zero.
            return CoalitionResult.failure(getId(), goal, "Coalition not formed", formation, Instant.now());
        }

        Instant started = Instant.now();

        logger.info("Coalition {} attempting to achieve goal: {}", getName(), goal);

        try {
            // Get active members
            List<Agent> activeMembers = getMembers().stream()
                    .filter(a -> committedMembers.contains(a.getId()))
                    .toList();

            // Committed agents who have since left the group are dropped; if none remain, the
            // attempt fails without contacting anyone.
            if (activeMembers.isEmpty()) {
                return CoalitionResult.failure(getId(), goal, "No active members", formation, started);
            }

            // Build goal prompt
            String prompt = buildGoalPrompt(context);

            // Scatter to all members
            var results = ScatterGather.scatter(
                    prompt,
                    activeMembers,
                    60000L, // 60 second timeout
                    TimeUnit.MILLISECONDS
            );

            // Record contributions
            List<CoalitionResult.MemberContribution> memberContributions = new ArrayList<>();
            // Each successful reply is added under a "## agentName" heading; failed replies add
            // nothing to the combined output.
            StringBuilder aggregatedOutput = new StringBuilder();

            for (ScatterGather.AgentResponse response : results.responses()) {
                if (response.success()) {
                    // Estimate contribution score based on response quality
                    double score = estimateContributionScore(response.response());
                    // Scores add to the running totals, so an agent that succeeds in two rounds is
                    // credited with both.
                    recordContribution(response.agentId(), score);

                    memberContributions.add(CoalitionResult.MemberContribution.success(
                            response.agentId(),
                            response.agentName(),
                            response.response(),
                            score,
                            response.durationMs()
                    ));

                    aggregatedOutput.append("## ").append(response.agentName()).append("\n");
                    aggregatedOutput.append(response.response()).append("\n\n");
                } else {
                    // A failed member stays marked as committed, gets a score of 0, and its error
                    // text is stored as the output.
                    memberContributions.add(CoalitionResult.MemberContribution.failure(
                            response.agentId(),
                            response.agentName(),
                            response.error(),
                            response.durationMs(),
                            true
                    ));
                }
            }

            // Succeeds if at least one member contributed
            long successCount = memberContributions.stream()
                    .filter(CoalitionResult.MemberContribution::success)
                    .count();

            // One successful member is enough to count the goal as achieved.
            boolean success = successCount > 0;

            if (success) {
                goalAchieved.set(true);

                // Distribute rewards
                Map<String, Double> rewards = distributeRewards(coalitionValue.get());

                // Rewards use the whole contributions map, so earlier rounds and direct
                // recordContribution calls also count, and each successful attempt adds one
                // history record.
                return CoalitionResult.success(
                        getId(),
                        goal,
                        aggregatedOutput.toString(),
                        memberContributions,
                        rewards,
                        coalitionValue.get(),
                        formation,
                        rewardDistribution,
                        started
                );
            } else {
                return CoalitionResult.failure(getId(), goal, "All members failed", formation, started);
            }

        } catch (Exception e) {
            logger.error("Coalition goal achievement failed: {}", e.getMessage());
            // An exception with a null message yields empty metadata, so getError() on that result
            // returns null.
            return CoalitionResult.failure(getId(), goal, e.getMessage(), formation, started);
        }
    }

    @Override
    public CompletableFuture<CoalitionResult> achieveAsync() {
        // Uses the no-context overload, so async attempts never include additional context.
        return CompletableFuture.supplyAsync(this::achieve);
    }

    @Override
    public boolean isGoalAchieved() {
        return goalAchieved.get();
    }

    @Override
    public Map<String, Double> distributeRewards(double totalValue) {
        // The live contributions map is passed, so the split reflects every score recorded up to
        // this call.
        Map<String, Double> rewards = rewardDistribution.calculate(totalValue, contributions);
        // Every call appends a record, including direct calls that are not made from achieve().
        rewardHistory.add(new RewardRecord(Instant.now(), totalValue, rewards));

        logger.info("Coalition {} distributed {} in rewards to {} members",
                getName(), totalValue, rewards.size());

        return rewards;
    }

    @Override
    public List<RewardRecord> getRewardHistory() {
        return List.copyOf(rewardHistory);
    }

    @Override
    public void dissolveCoalition(boolean goalAchieved) {
        // Only the first call takes effect; later calls do nothing at all, and their goalAchieved
        // argument is ignored.
        if (dissolved.compareAndSet(false, true)) {
            // Overwrites any value set by achieve(), so passing false clears an earlier success.
            this.goalAchieved.set(goalAchieved);
            // Calls the inherited group dissolve after the flag is set, so ensureActive() rejects
            // achieve() from this point on.
            dissolve();
            logger.info("Coalition {} dissolved (goal achieved: {})", getName(), goalAchieved);
        }
    }

    @Override
    public boolean isDissolved() {
        return dissolved.get();
    }

    // ========================================================================
    // HELPER METHODS
    // ========================================================================

    private String buildNegotiationPrompt() {
        // A value of 100.0 appears as "100.00"; the suggested reply phrases contain "commit" and
        // "decline", which are the words negotiate() checks for.
        return String.format("""
                You are being invited to join a coalition.
                
                GOAL: %s
                
                COALITION VALUE: %.2f (to be distributed among members)
                
                DISTRIBUTION METHOD: %s
                
                If you want to join, respond with "I commit to this coalition".
                If you want to decline, respond with "I decline".
                
                Consider whether you can contribute to this goal.
                """,
                goal,
                coalitionValue.get(),
                rewardDistribution.getDescription()
        );
    }

    private String buildGoalPrompt(Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are part of a coalition working towards this goal:\n\n");
        prompt.append(goal);
        prompt.append("\n\nContribute your best work. Your contribution will be evaluated ");
        prompt.append("and rewarded based on quality and impact.");

        // Each context entry is added as a "- key: value" line, in the map's iteration order.
        if (!context.isEmpty()) {
            prompt.append("\n\nAdditional context:\n");
            context.forEach((k, v) -> prompt.append("- ").append(k).append(": ").append(v).append("\n"));
        }

        return prompt.toString();
    }

    private double estimateContributionScore(String response) {
        // Null or empty replies score 0, so they add nothing to the totals but are still listed as
        // successes.
        if (response == null || response.isEmpty()) return 0.0;

        // Simple heuristic based on response length and structure
        double lengthScore = Math.min(0.5, response.length() / 2000.0);
        double structureScore = 0.0;

        if (response.contains("\n")) structureScore += 0.1;
        // Any hyphen anywhere in the reply earns this bonus, not only one at the start of a list
        // item.
        if (response.contains("1.") || response.contains("-")) structureScore += 0.1;
        if (response.toLowerCase(Locale.ROOT).contains("conclusion")
                || response.toLowerCase(Locale.ROOT).contains("summary")) {
            structureScore += 0.1;
        }
        if (response.toLowerCase(Locale.ROOT).contains("recommend")
                || response.toLowerCase(Locale.ROOT).contains("suggest")) {
            structureScore += 0.1;
        }

        return Math.min(1.0, lengthScore + structureScore);
    }

    private void ensureActive() {
        // The inherited active state is checked before the dissolved flag, so a coalition that is
        // both inactive and dissolved reports "not active".
        if (!isActive()) {
            throw new IllegalStateException("Coalition is not active");
        }
        if (dissolved.get()) {
            throw new IllegalStateException("Coalition has been dissolved");
        }
    }

    @Override
    public String toString() {
        // Reads each field separately, so under concurrent updates the fields shown may come from
        // different moments.
        return "Coalition{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", goal='" + goal + '\'' +
                ", formation=" + formation +
                ", distribution=" + rewardDistribution +
                ", value=" + coalitionValue.get() +
                ", status=" + negotiationStatus.get() +
                ", committed=" + committedMembers.size() +
                ", goalAchieved=" + goalAchieved.get() +
                ", dissolved=" + dissolved.get() +
                '}';
    }
}
