package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.Comparator;
import java.util.List;

/**
 * Chooses a group leader among the candidates.
 */
@FunctionalInterface
public interface LeaderElectionStrategy {

    /**
     * @return the elected agent, or null if none can be elected
     */
    Agent elect(List<Agent> candidates);

    /**
     * Elects the candidate with the lowest id, so every member computes the same leader.
     */
    static LeaderElectionStrategy lowestId() {
        return candidates -> candidates.stream().min(Comparator.comparing(Agent::getId)).orElse(null);
    }
}
