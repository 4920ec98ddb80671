/*
 * Runs a group decision among agents. vote() sends every member of an active group the same prompt
 * in parallel, maps each free-text answer onto a proposal option, and returns the votes that
 * arrived within the proposal's timeout. converge() tallies those votes with MajorityVoting and
 * falls back to the group leader when there is no winner or the quorum is missed. It then stores
 * the result in the trace store and broadcasts the summary to the group. The trace store is the
 * only state kept between calls; each vote() call creates and shuts down its own thread pool.
 */
package com.zalsavan.coordination.decision;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.coordination.voting.MajorityVoting;
import com.zalsavan.coordination.voting.Vote;
import com.zalsavan.coordination.voting.VotingConfig;
import com.zalsavan.coordination.voting.VotingMethod;
import com.zalsavan.coordination.voting.VotingResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of GroupDecisionFramework.
 * 
 * Flow for agent coordination:
 * 1. propose() — formulate the decision question
 * 2. vote() — group members vote asynchronously
 * 3. converge() — tally votes + leader override, reach consensus
 * 
 * Thread-safe. Vote collection runs asynchronously via CompletableFuture.
 */
public class DefaultGroupDecisionFramework implements GroupDecisionFramework {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultGroupDecisionFramework.class);
    
    /**
     * Receives every result produced by converge(); all calls on this instance share it.
     */
    private final DecisionTraceStore traceStore;
    
    /**
     * Creates a new decision framework with the given trace store.
     */
    public DefaultGroupDecisionFramework(DecisionTraceStore traceStore) {
        this.traceStore = Objects.requireNonNull(traceStore, "traceStore must not be null");
    }
    
    @Override
    public DecisionProposal propose(String topic, List<String> options, VotingMethod method) {
        return DecisionProposal.of(topic, options, method);
    }
    
    @Override
    public List<Vote> vote(AgentGroup group, DecisionProposal proposal) {
        Objects.requireNonNull(group, "group must not be null");
        Objects.requireNonNull(proposal, "proposal must not be null");
        
        if (!group.isActive()) {
            throw new IllegalStateException("Group must be active to vote");
        }
        
        List<Agent> members = group.getMembers();
        // Returning early here also keeps the pool size below from being zero, which
        // newFixedThreadPool rejects.
        if (members.isEmpty()) {
            logger.warn("No members in group '{}' to vote on '{}'", group.getName(), proposal.topic());
            return List.of();
        }
        
        List<Vote> votes = new CopyOnWriteArrayList<>();
        // At most 10 threads per call; a group of 25 members has its prompts run 10 at a time.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(members.size(), 10));
        
        try {
            // Build the prompt for all agents
            final String prompt = buildVotePrompt(proposal);
            
            // Collect votes asynchronously
            List<CompletableFuture<Vote>> futures = new ArrayList<>();
            for (Agent member : members) {
                futures.add(CompletableFuture.supplyAsync(() -> {
                    // Any exception from an agent becomes a null vote, so one failing member does
                    // not fail the combined future; nulls are skipped when votes are collected.
                    try {
                        String response = member.chat(prompt, false, false);
                        String choice = parseChoice(response, proposal.options());
                        return Vote.of(member.id(), choice);
                    } catch (Exception e) {
                        logger.warn("Agent {} failed to vote: {}", member.id(), e.getMessage());
                        return null;
                    }
                }, executor));
            }
            
            // Wait for all votes with timeout
            CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            try {
                // Waits at most the proposal timeout (30 seconds by default) for all members; a
                // timeout is only logged, and collection continues with whatever has finished.
                all.get(proposal.timeout().toMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logger.warn("Vote collection timed out on '{}': {}", proposal.topic(), e.getMessage());
            }
            
            // Collect completed votes
            for (CompletableFuture<Vote> future : futures) {
                try {
                    // getNow(null) yields null for a future still running, so answers that arrive
                    // after the timeout are left out of the vote list.
                    Vote v = future.getNow(null);
                    if (v != null) {
                        votes.add(v);
                    }
                } catch (Exception e) {
                    logger.debug("Failed to get vote: {}", e.getMessage());
                }
            }
            
        } finally {
            executor.shutdown();
            try {
                // Gives running agent calls up to 5 more seconds before interrupting them, so
                // vote() can return up to that much later than the timeout.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        logger.info("Collected {}/{} votes on '{}'", votes.size(), members.size(), proposal.topic());
        // Returns a plain ArrayList copy of the thread-safe list used during collection.
        return new ArrayList<>(votes);
    }
    
    @Override
    public DecisionResult converge(AgentGroup group, List<Vote> votes, DecisionProposal proposal) {
        Objects.requireNonNull(group, "group must not be null");
        Objects.requireNonNull(votes, "votes must not be null");
        Objects.requireNonNull(proposal, "proposal must not be null");
        
        // Tally votes
        VotingConfig config = new VotingConfig(
                proposal.topic(), proposal.options(), proposal.timeout(),
                proposal.method(), proposal.quorum(), 0.667);
        
        VotingResult voteResult = MajorityVoting.tally(votes, config);
        
        String winner = voteResult.winner();
        // A winner counts as consensus only when the tally also met the quorum; a winner with the
        // quorum missed still goes to the leader.
        boolean consensusReached = (winner != null) && voteResult.quorumMet();
        boolean leaderOverride = false;
        
        // If no consensus, try leader override
        if (!consensusReached) {
            Optional<Agent> leader = group.getLeader();
            if (leader.isPresent()) {
                logger.info("No consensus on '{}', falling back to leader '{}'",
                        proposal.topic(), leader.get().id());
                // The leader's choice replaces any tally winner, while voteCounts and totalVotes
                // in the result still report the original tally.
                winner = leaderDecision(leader.get(), proposal);
                leaderOverride = true;
                // parseChoice never returns null, so winner is null here only when the leader's
                // chat call threw; otherwise consensusReached becomes true.
                consensusReached = (winner != null);
            } else {
                logger.warn("No consensus and no leader on '{}'", proposal.topic());
            }
        }
        
        // Build result
        DecisionResult result = new DecisionResult(
                proposal.id(),
                proposal.topic(),
                winner,
                voteResult.voteCounts(),
                consensusReached,
                leaderOverride,
                proposal.method(),
                voteResult.totalVotes(),
                Instant.now()
        );
        
        // Store in trace
        traceStore.save(result);
        
        // Sync beliefs with the group
        syncBeliefs(group, result);
        
        logger.info("Decision on '{}': winner={}, consensus={}, leaderOverride={}",
                proposal.topic(), winner, consensusReached, leaderOverride);
        
        return result;
    }
    
    /**
     * Leader makes a decision when no consensus is reached.
     */
    private String leaderDecision(Agent leader, DecisionProposal proposal) {
        try {
            // The leader sees the same options as members but a different wording, and its reply
            // goes through the same parseChoice matching.
            String prompt = String.format(
                    "As the group leader, make the final decision on: %s\n" +
                            "Options: %s\n" +
                            "Respond with your chosen option.",
                    proposal.topic(),
                    String.join(", ", proposal.options())
            );
            String response = leader.chat(prompt, false, false);
            return parseChoice(response, proposal.options());
        } catch (Exception e) {
            logger.warn("Leader failed to decide: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Broadcasts the decision summary to the group.
     */
    private void syncBeliefs(AgentGroup group, DecisionResult result) {
        try {
            // Exceptions from broadcasting are caught so that a delivery failure does not stop
            // converge() from returning a decision already saved to the trace store.
            group.broadcast(result.summary());
        } catch (Exception e) {
            logger.warn("Failed to broadcast decision to group: {}", e.getMessage());
        }
    }
    
    /**
     * Builds the vote prompt for agents.
     */
    private String buildVotePrompt(DecisionProposal proposal) {
        StringBuilder sb = new StringBuilder();
        sb.append("Vote on: ").append(proposal.topic()).append("\n");
        sb.append("Options: ");
        // Joins options with ", "; for example, topic lunch with [pizza, salad] gives "Vote on:
        // lunch", then "Options: pizza, salad", then the closing instruction, each on its own
        // line.
        for (int i = 0; i < proposal.options().size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(proposal.options().get(i));
        }
        sb.append("\nRespond with your chosen option.");
        return sb.toString();
    }
    
    /**
     * Parses an agent's response to extract the choice.
     */
    static String parseChoice(String response, List<String> options) {
        if (response == null || response.isBlank()) {
            // An empty or blank answer counts as a vote for the first option, as does an answer
            // naming no option below; for a proposal, index 0 always exists because at least two
            // options are required.
            return options.get(0);
        }
        
        String lowerResponse = response.toLowerCase(Locale.ROOT);
        
        // Pick the first option contained in the response (case-insensitive), passing over one
        // that is only part of a longer option the response also contains
        for (String option : options) {
            String lowerOption = option.toLowerCase(Locale.ROOT);
            if (lowerResponse.contains(lowerOption) && options.stream().map(o -> o.toLowerCase(Locale.ROOT))
                    .noneMatch(o -> o.length() > lowerOption.length() && o.contains(lowerOption) && lowerResponse.contains(o))) {
                return option;
            }
        }
        
        // Default to first option if no match found
        return options.get(0);
    }
}
