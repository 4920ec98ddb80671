package com.zalsavan.coordination.decision;

import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.coordination.voting.Vote;
import com.zalsavan.coordination.voting.VotingMethod;

import java.util.List;

/**
 * Framework for group decision-making among agents.
 * 
 * The flow:
 * 1. propose() — formulate the decision question
 * 2. vote() — group members cast votes (async collection)
 * 3. converge() — tally votes + leader override, reach consensus
 * 
 * All methods are thread-safe. Implementations must be safe for concurrent access.
 */
public interface GroupDecisionFramework {
    
    /**
     * Creates a decision proposal.
     */
    DecisionProposal propose(String topic, List<String> options, VotingMethod method);
    
    /**
     * Collect votes asynchronously from all group members.
     * Each agent receives the proposal and returns its choice.
     */
    List<Vote> vote(AgentGroup group, DecisionProposal proposal);
    
    /**
     * Tally votes, apply leader override if needed, and reach consensus.
     */
    DecisionResult converge(AgentGroup group, List<Vote> votes, DecisionProposal proposal);
    
    /**
     * Decision pipeline for an existing proposal: vote → converge.
     * Convenience method that chains the two steps.
     */
    default DecisionResult makeDecision(AgentGroup group, DecisionProposal proposal) {
        List<Vote> votes = vote(group, proposal);
        return converge(group, votes, proposal);
    }
}
