/*
 * Defines an agent group that works on a problem through shared state instead of a central
 * controller. Members sense and deposit pheromone intensities per location and type, read and
 * write a SwarmEnvironment, and find neighbors by the configured detection strategy and radius.
 * explore and solve return a SwarmResult directly, and their Async forms return it through a
 * CompletableFuture. By its contract, tick advances one iteration, and run repeats tick at the
 * given interval until stop is called or the timeout passes. getState returns a SwarmState
 * snapshot, and builder is where construction starts.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A swarm is a collection of agents that exhibit emergent intelligent behavior.
 * 
 * <p>Inspired by natural swarm intelligence (ants, bees, birds), swarms enable:
 * <ul>
 *   <li>Emergent problem solving - solutions arise from collective behavior</li>
 *   <li>Self-organization - agents coordinate without central control</li>
 *   <li>Adaptation - swarms respond to environmental changes</li>
 *   <li>Robustness - graceful degradation when agents fail</li>
 * </ul>
 * 
 * <p><b>Supported Behaviors:</b>
 * <ul>
 *   <li>Exploration - Spread out and discover</li>
 *   <li>Foraging - Search and collect resources</li>
 *   <li>Flocking - Move together as a group</li>
 *   <li>Aggregation - Gather at high-quality locations</li>
 *   <li>Task allocation - Self-organize task distribution</li>
 * </ul>
 * 
 * <p><b>Example:</b>
 * <pre>{@code
 * Swarm researchSwarm = Swarm.builder()
 *     .name("ResearchSwarm")
 *     .behavior(SwarmBehavior.EXPLORATION)
 *     .intelligence(SwarmIntelligence.voting())
 *     .neighborRadius(3)
 *     .build();
 * 
 * // Add agents
 * agents.forEach(researchSwarm::addMember);
 * 
 * // Explore a problem space
 * SwarmResult result = researchSwarm.explore("find all free gambling apps on Android");
 * }</pre>
 * 
 * @see SwarmBehavior
 * @see SwarmIntelligence
 * @see SwarmResult
 */
public interface Swarm extends AgentGroup {
    
    // ==================== Core Properties ====================
    
    /**
     * Get the swarm's behavior pattern.
     */
    SwarmBehavior getBehavior();
    
    /**
     * Set the swarm's behavior pattern.
     */
    void setBehavior(SwarmBehavior behavior);
    
    /**
     * Get the intelligence strategy used for solution finding.
     */
    SwarmIntelligence getIntelligence();
    
    /**
     * Get the neighbor detection strategy.
     */
    NeighborDetection getNeighborDetection();
    
    // ==================== Environment & Memory ====================
    
    /**
     * Deposit pheromone at a location.
     * Mimics ant colony signaling.
     * 
     * @param location The location identifier
     * @param type The pheromone type
     * @param intensity The signal intensity (0.0-1.0)
     */
    void depositPheromone(String location, PheromoneType type, double intensity);
    
    /**
     * Sense pheromone at a location.
     */
    double getPheromoneIntensity(String location, PheromoneType type);
    
    /**
     * Get all pheromones at a location.
     */
    Map<PheromoneType, Double> getPheromonesAt(String location);
    
    /**
     * Get the pheromone decay rate.
     * Pheromones should decay over time to adapt.
     */
    double getPheromoneDecay();
    
    /**
     * Manually decay all pheromones.
     */
    void decayPheromones();
    
    // ==================== Neighborhood ====================
    
    /**
     * Get neighbors of an agent based on the neighbor detection strategy.
     */
    List<Agent> getNeighbors(String agentId);
    
    /**
     * Get the neighborhood radius.
     */
    int getNeighborRadius();
    
    /**
     * Set the neighborhood radius.
     */
    void setNeighborRadius(int radius);
    
    // ==================== Collective Actions ====================
    
    /**
     * Explore a problem space using the swarm's exploration behavior.
     * Agents independently search and report findings.
     * 
     * @param problem The problem or query to explore
     * @return Swarm result with findings
     */
    SwarmResult explore(String problem);
    
    /**
     * Explore with custom parameters.
     */
    SwarmResult explore(String problem, Map<String, Object> params);
    
    /**
     * Solve a problem using collective intelligence.
     * Agents collaborate using stigmergy and emergent coordination.
     * 
     * @param problem The problem to solve
     * @return Swarm result with solution
     */
    SwarmResult solve(String problem);
    
    /**
     * Solve with custom parameters.
     */
    SwarmResult solve(String problem, Map<String, Object> params);
    
    /**
     * Explore asynchronously.
     */
    CompletableFuture<SwarmResult> exploreAsync(String problem);
    
    /**
     * Solve asynchronously.
     */
    CompletableFuture<SwarmResult> solveAsync(String problem);
    
    // ==================== State Management ====================
    
    /**
     * Get the current swarm state.
     */
    SwarmState getState();
    
    /**
     * Get the swarm environment (shared data structures).
     */
    SwarmEnvironment getEnvironment();
    
    /**
     * Update the swarm state (called each iteration).
     */
    void tick();
    
    /**
     * Run the swarm continuously until stopped or timeout.
     * 
     * @param interval Time between ticks
     * @param timeout Maximum run time
     */
    void run(Duration interval, Duration timeout);
    
    /**
     * Stop the swarm.
     */
    void stop();
    
    /**
     * Check if the swarm is running.
     */
    boolean isRunning();
    
    // ==================== Factory Methods ====================
    
    /**
     * Create a new swarm builder.
     */
    static SwarmBuilder builder() {
        // Returns a new SwarmBuilder on every call, so settings never carry over between swarms.
        // Its constructor is package-private, so code outside the package gets a builder here.
        // With no setters called, the builder yields an EXPLORATION swarm using voting
        // intelligence, fully connected neighbor detection, radius 3, pheromone decay 0.1 and
        // GroupPolicy.DEFAULT. Its id is a random UUID, and its name is derived from that id.
        return new SwarmBuilder();
    }
}
