/*
 * Lists the coordination patterns a swarm can be set to. Each constant carries a short readable
 * description and two fixed flags: whether the pattern relies on pheromone signals and whether it
 * needs a neighbor set. The flags are set once per constant and exposed only through read-only
 * accessors.
 */
package com.zalsavan.coordination.groups.swarm;

/**
 * Swarm behavior patterns based on natural collective intelligence.
 * 
 * <p>Each behavior pattern defines how agents in a swarm coordinate:
 * <ul>
 *   <li>Movement patterns (if applicable)</li>
 *   <li>Information sharing mechanisms</li>
 *   <li>Decision-making rules</li>
 * </ul>
 */
public enum SwarmBehavior {
    /**
     * Spread out and independently search for information/solutions.
     * Agents explore different regions to maximize coverage.
     */
    EXPLORATION("Spread out and discover", true, false),
    
    /**
     * Search and collect specific resources.
     * Agents follow gradients to high-value areas.
     */
    FORAGING("Search and collect resources", true, true),
    
    /**
     * Move together as a coordinated group.
     * Maintain cohesion while pursuing a goal.
     */
    FLOCKING("Move together as a group", false, true),
    
    /**
     * Gather at high-quality locations or solutions.
     * Quorum-based decision making.
     */
    AGGREGATION("Gather at high-quality locations", true, true),
    
    /**
     * Self-organize task allocation based on capabilities.
     * Agents specialize based on demand and feedback.
     */
    TASK_ALLOCATION("Self-organize task distribution", false, false),
    
    /**
     * Spread information through the network.
     * Gossip/epidemic information propagation.
     */
    DIFFUSION("Spread information through network", false, true),
    
    /**
     * Reach consensus through quorum.
     * Act when enough agents agree.
     */
    QUORUM_SENSING("Act when threshold is reached", false, true);
    
    private final String description;
    /**
     * True for EXPLORATION, FORAGING and AGGREGATION; the other four patterns do not use
     * pheromones.
     */
    private final boolean usesPheromones;
    /**
     * True for every pattern except EXPLORATION and TASK_ALLOCATION; TASK_ALLOCATION is the only
     * pattern with both flags false.
     */
    private final boolean requiresNeighbors;
    
    /**
     * Enum constructors are implicitly private, so the seven constants above are the only
     * instances and their flags cannot change.
     */
    SwarmBehavior(String description, boolean usesPheromones, boolean requiresNeighbors) {
        this.description = description;
        this.usesPheromones = usesPheromones;
        this.requiresNeighbors = requiresNeighbors;
    }
    
    public String getDescription() {
        return description;
    }
    
    public boolean usesPheromones() {
        return usesPheromones;
    }
    
    public boolean requiresNeighbors() {
        return requiresNeighbors;
    }
}
