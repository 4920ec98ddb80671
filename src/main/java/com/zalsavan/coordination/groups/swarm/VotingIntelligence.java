/*
 * Scans the shared environment for any key prefixed solution: and accepts that value outright with
 * quality 1.0, stopping iteration at once.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

// Voting strategy - takes the first proposed solution found in the environment.
class VotingIntelligence implements SwarmIntelligence {

  private String bestSolution = "";

  private double bestQuality = 0.0;

  private final Map<String, Object> params = Map.of("type", "voting");

  @Override

  public void initialize(String problem, List<Agent> agents, SwarmEnvironment env) {

    // Clears the previous outcome so one instance can be reused for a new problem. The problem and
    // agents are not used.
    bestSolution = "";

    bestQuality = 0.0;
  }

  @Override

  public boolean iterate(List<Agent> agents, SwarmEnvironment env) {

    // Check if any solution has been proposed

    Map<String, Object> solutions = env.getAll();

    // Scans an immutable copy from getAll. Map.copyOf defines no iteration order, so when there
    // are several solution keys, which one wins is not fixed.
    for (Map.Entry<String, Object> entry : solutions.entrySet()) {

      if (entry.getKey().startsWith("solution:") && entry.getValue() != null) {

        bestSolution = entry.getValue().toString();

        bestQuality = 1.0;

        return false; // Solution found
      }
    }

    return true; // Continue
  }

  @Override

  public String getBestSolution() {

    return bestSolution;
  }

  @Override

  public double getSolutionQuality() {

    return bestQuality;
  }

  @Override

  public Map<String, Object> getParameters() {

    return params;
  }

  @Override

  public String getName() {

    return "Voting";
  }
}
