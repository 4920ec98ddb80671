/*
 * Merges every solution agents stored in the environment into a single combined answer. It scores
 * that answer by the share of agents that contributed. Each iterate call rebuilds the combined
 * text from scratch and does not add to the previous result. It stops after ten calls or once
 * coverage reaches 0.9.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Intelligence that builds consensus.
 */
class ConsensusIntelligence implements SwarmIntelligence {
    
    private String bestSolution = "";
    private double bestQuality = 0.0;
    private int iterations = 0;
    private static final int MAX_ITERATIONS = 10;
    /**
     * The reported maxIterations is the same constant that bounds iterate.
     */
    private final Map<String, Object> params = Map.of(
        "type", "consensus",
        "maxIterations", MAX_ITERATIONS
    );
    
    @Override
    public void initialize(String problem, List<Agent> agents, SwarmEnvironment environment) {
        this.bestSolution = "";
        this.bestQuality = 0.0;
        this.iterations = 0;
    }
    
    @Override
    public boolean iterate(List<Agent> agents, SwarmEnvironment environment) {
        iterations++;
        
        // Collect all solutions
        Map<String, Object> solutions = environment.getAll();
        StringBuilder combined = new StringBuilder();
        int count = 0;
        
        for (Map.Entry<String, Object> entry : solutions.entrySet()) {
            if (entry.getKey().startsWith("solution:") && entry.getValue() != null) {
                // Each solution is followed by a "---" separator line. The order depends on how
                // the environment map iterates its entries.
                combined.append(entry.getValue().toString()).append("\n---\n");
                count++;
            }
        }
        
        // When no solutions are found, the previous result and score are left unchanged.
        if (count > 0) {
            bestSolution = combined.toString();
            // For example, 3 solutions from 4 agents score 0.75. With an empty agent list, the
            // division gives Infinity, which is clamped to 1.0.
            bestQuality = Math.min(1.0, (double) count / agents.size());
        }
        
        // Returns false on the 10th call, or once at least 90% of agents have contributed.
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
        return params;
    }
    
    @Override
    public String getName() {
        return "Consensus";
    }
}
