/*
 * Tracks the best solution that agents have left in a shared swarm environment. Agent solutions
 * are stored under keys starting with "solution:", and their scores under matching keys starting
 * with "quality:". initialize clears the state from any earlier run. Each iterate call then scans
 * the whole environment and keeps the highest-scoring solution. It also reports whether the caller
 * should keep going, based on an iteration cap and a quality threshold.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Ant Colony Optimization intelligence.
 */
class AntColonyIntelligence implements SwarmIntelligence {
    
    /**
     * These two values are only stored here and reported through getParameters; iterate does not
     * read them.
     */
    private final double pheromoneWeight;
    private final double explorationRate;
    private String bestSolution = "";
    private double bestQuality = 0.0;
    private int iterations = 0;
    private static final int MAX_ITERATIONS = 20;
    
    AntColonyIntelligence(double pheromoneWeight, double explorationRate) {
        this.pheromoneWeight = pheromoneWeight;
        this.explorationRate = explorationRate;
    }
    
    @Override
    public void initialize(String problem, List<Agent> agents, SwarmEnvironment environment) {
        this.bestSolution = "";
        this.bestQuality = 0.0;
        this.iterations = 0;
    }
    
    @Override
    public boolean iterate(List<Agent> agents, SwarmEnvironment environment) {
        iterations++;
        
        // Find solutions deposited by agents
        Map<String, Object> all = environment.getAll();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getKey().startsWith("solution:") && entry.getValue() != null) {
                // Derives the matching score key from the solution key, so "solution:a1" becomes
                // "quality:a1".
                String qualityKey = entry.getKey().replace("solution:", "quality:");
                Object qualityObj = all.get(qualityKey);
                // When no score was stored, the solution is scored 0.5. A stored score that is not
                // a Number throws ClassCastException.
                double q = qualityObj != null ? ((Number) qualityObj).doubleValue() : 0.5;
                
                // The comparison is strict, so on a tie the first entry scanned wins. Because
                // bestQuality starts at 0.0, a solution scored 0.0 never becomes best.
                if (q > bestQuality) {
                    bestQuality = q;
                    bestSolution = entry.getValue().toString();
                }
            }
        }
        
        // Returns false on the 20th call, or as soon as the best score reaches 0.9, which tells
        // the caller to stop.
        return iterations < MAX_ITERATIONS && bestQuality < 0.9;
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
        return Map.of(
            "type", "ant-colony",
            "pheromoneWeight", pheromoneWeight,
            "explorationRate", explorationRate
        );
    }
    
    @Override
    public String getName() {
        return "AntColony";
    }
}
