/*
 * Pheromone kinds that agents can deposit in the swarm environment. Each kind carries a readable
 * description and a default intensity that callers can look up.
 */
package com.zalsavan.coordination.groups.swarm;

/**
 * Types of pheromones agents can deposit.
 * 
 * <p>Pheromones encode signals that other agents can read.
 */
public enum PheromoneType {
    
    /**
     * Attracts agents to this location/solution.
     */
    ATTRACTION("Attracts agents to this location", 1.0),
    
    /**
     * Repels agents from this location.
     */
    REPULSION("Repels agents from this location", 0.8),
    
    /**
     * Marks a path others should follow.
     */
    TRAIL("Marks a path for others to follow", 0.9),
    
    /**
     * Marks completed work.
     */
    COMPLETION("Marks completed work", 0.5),
    
    /**
     * Calls for help or reinforcement.
     */
    RECRUITMENT("Calls for help or reinforcement", 1.2),
    
    /**
     * Signals a potential issue.
     */
    WARNING("Signals potential issues", 0.7),
    
    /**
     * Marks solution quality.
     */
    QUALITY("Indicates solution quality", 1.0),
    
    /**
     * User-defined pheromone.
     */
    CUSTOM("User-defined pheromone", 1.0);
    
    private final String description;
    /**
     * Callers can use this as a starting intensity. DefaultSwarm's explore passes its own value of
     * 0.5 instead.
     */
    private final double defaultIntensity;
    
    /**
     * Constant values are fixed at declaration and cannot be changed at runtime.
     */
    PheromoneType(String description, double defaultIntensity) {
        this.description = description;
        this.defaultIntensity = defaultIntensity;
    }
    
    public String getDescription() { return description; }
    public double getDefaultIntensity() { return defaultIntensity; }
}
