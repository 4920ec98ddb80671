/*
 * Picks the highest-scored solution that agents have left in the swarm environment. It scans
 * "quality:" entries and pairs each one with its "solution:" entry. Scores only ever rise within a
 * run, and initialize resets them. iterate has no cap of its own and keeps asking to continue
 * until some score reaches 0.95.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Intelligence that selects the best solution.
 */
class BestSelectionIntelligence implements SwarmIntelligence {
    
    private String bestSolution = "";
    private double bestQuality = 0.0;
    private final Map<String, Object> params = Map.of("type", "best-selection");
    
    @Override
    public void initialize(String problem, List<Agent> agents, SwarmEnvironment environment) {
        this.bestSolution = "";
        this.bestQuality = 0.0;
    }
    
    @Override
    public boolean iterate(List<Agent> agents, SwarmEnvironment environment) {
        // Find best solution from environment
        Map<String, Object> solutions = environment.getAll();
        for (Map.Entry<String, Object> entry : solutions.entrySet()) {
            if (entry.getKey().startsWith("quality:")) {
                // Maps a score key to its solution key, for example "quality:a1" to "solution:a1".
                // Scores that have no matching solution are skipped.
                String solutionKey = entry.getKey().replace("quality:", "solution:");
                Object solution = solutions.get(solutionKey);
                
                if (solution != null) {
                    // Assumes every "quality:" value is a Number, and throws ClassCastException
                    // otherwise.
                    double quality = ((Number) entry.getValue()).doubleValue();
                    if (quality > bestQuality) {
                        bestQuality = quality;
                        bestSolution = solution.toString();
                    }
                }
            }
        }
        
        // This returns true until a score of at least 0.95 is found. With no such score, the only
        // stop is the 50-pass cap in DefaultSwarm's loops.
        return bestQuality < 0.95;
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
        return "BestSelection";
    }
}
