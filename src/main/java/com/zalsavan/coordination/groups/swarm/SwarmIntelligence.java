/*
 * Defines the contract for a problem-solving strategy that a swarm drives. The caller initializes
 * it once with the problem, members and shared environment, then calls iterate until it returns
 * false, and reads getBestSolution and getSolutionQuality for the outcome. Strategies keep their
 * progress between these calls, and the static factories build the five concrete strategies.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Map;

/**
 * Swarm intelligence strategies for collective problem solving.
 * 
 * <p>These strategies determine how agents collaborate to find solutions:
 * <ul>
 *   <li>Voting - Democratic selection based on agreement</li>
 *   <li>Consensus - All agents must converge</li>
 *   <li>Best selection - Choose highest quality solution</li>
 *   <li>Ant colony - Pheromone-based solution building</li>
 *   <li>Iterative refinement - Progressive improvement</li>
 * </ul>
 */
public interface SwarmIntelligence {
    
    /**
     * Initialize the intelligence for a problem.
     * 
     * @param problem The problem to solve
     * @param agents The swarm agents
     * @param environment The shared environment
     */
    void initialize(String problem, List<Agent> agents, SwarmEnvironment environment);
    
    /**
     * Perform one iteration of the intelligence algorithm.
     * 
     * @param agents The swarm agents
     * @param environment The shared environment
     * @return true to keep iterating, false once a solution is found
     */
    boolean iterate(List<Agent> agents, SwarmEnvironment environment);
    
    /**
     * Get the best solution found so far.
     */
    String getBestSolution();
    
    /**
     * Get the quality score of the best solution (0.0-1.0).
     */
    double getSolutionQuality();
    
    /**
     * Get the intelligence parameters for debugging/tuning.
     */
    Map<String, Object> getParameters();
    
    /**
     * Get the intelligence strategy name.
     */
    String getName();
    
    // ==================== Built-in Strategies ====================
    
    /**
     * Voting strategy - democratic selection based on agreement.
     */
    static SwarmIntelligence voting() {
        // Each factory call returns a new instance. This matters because strategies such as voting
        // hold mutable per-problem state, and one instance shared between swarms would mix their
        // results.
        return new VotingIntelligence();
    }
    
    /**
     * Consensus strategy - all agents must converge.
     */
    static SwarmIntelligence consensus() {
        return new ConsensusIntelligence();
    }
    
    /**
     * Best selection strategy - choose highest quality solution.
     */
    static SwarmIntelligence bestSelection() {
        return new BestSelectionIntelligence();
    }
    
    /**
     * Ant colony strategy - pheromone-based solution building.
     */
    static SwarmIntelligence antColony(double pheromoneWeight, double explorationRate) {
        // Both weights are passed to the constructor unchanged; no range is checked here.
        return new AntColonyIntelligence(pheromoneWeight, explorationRate);
    }
    
    /**
     * Iterative refinement strategy - progressive improvement.
     */
    static SwarmIntelligence iterativeRefinement() {
        return new IterativeRefinementIntelligence();
    }
}
