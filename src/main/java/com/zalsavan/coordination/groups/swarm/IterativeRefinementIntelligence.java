/*
 * Reports the latest sequentially refined solution from the environment. Its score is based only
 * on how many iterate calls have been made, not on the content. initialize resets the counter, and
 * iterate asks to stop after five calls.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Intelligence that iteratively refines solutions.
 */
class IterativeRefinementIntelligence implements SwarmIntelligence {
    
    private String bestSolution = "";
    private double bestQuality = 0.0;
    private int iterations = 0;
    private static final int MAX_ITERATIONS = 5;
    
    @Override
    public void initialize(String problem, List<Agent> agents, SwarmEnvironment environment) {
        this.bestSolution = "";
        this.bestQuality = 0.0;
        this.iterations = 0;
    }
    
    @Override
    public boolean iterate(List<Agent> agents, SwarmEnvironment environment) {
        iterations++;
        
        // Take the latest solution as current
        Object latest = environment.get("current_solution");
        // Before any agent has written "current_solution", the result stays empty and the score
        // stays 0.0.
        if (latest != null) {
            bestSolution = latest.toString();
            // The score grows by 0.2 per call, so the third call gives 0.6. The score is not
            // recalculated on calls where no solution was found.
            bestQuality = Math.min(1.0, iterations * 0.2);
        }
        
        // Returns false on the fifth call. In DefaultSwarm's loop, that leaves the reported
        // iteration count at 4.
        return iterations < MAX_ITERATIONS;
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
        return Map.of("type", "iterative-refinement");
    }
    
    @Override
    public String getName() {
        return "IterativeRefinement";
    }
}
