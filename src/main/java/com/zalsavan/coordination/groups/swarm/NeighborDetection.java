/*
 * Strategies that pick which other swarm members count as an agent's neighbors. Each factory
 * returns a lambda that is given the agent, the member list and a radius. Identity is always
 * decided by comparing getId values. How the radius is used depends on the strategy: it is
 * ignored, used as a count limit, or used as a distance around a ring.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Interface for neighbor detection strategies.
 * 
 * <p>Defines how agents identify their local neighborhood.
 */
@FunctionalInterface
public interface NeighborDetection {
    
    /**
     * Find neighbors for an agent.
     * 
     * @param agent The agent
     * @param members All swarm members
     * @param radius The neighbor radius
     * @return List of neighboring agents
     */
    List<Agent> findNeighbors(Agent agent, List<Agent> members, int radius);
    
    /**
     * Fully connected: all agents are neighbors.
     */
    static NeighborDetection fullyConnected() {
        // Ignores the radius and returns every member except the agent itself.
        return (agent, members, radius) -> 
            members.stream()
                .filter(a -> !a.getId().equals(agent.getId()))
                .toList();
    }
    
    /**
     * Random neighbors.
     */
    static NeighborDetection random() {
        return (agent, members, radius) -> {
            List<Agent> others = members.stream()
                .filter(a -> !a.getId().equals(agent.getId()))
                .collect(Collectors.toCollection(ArrayList::new));
            // The list is reshuffled on every call. radius caps how many are returned, and a
            // negative radius makes limit throw.
            Collections.shuffle(others);
            return others.stream().limit(radius).toList();
        };
    }
    
    /**
     * Sequential neighbors (ring topology).
     */
    static NeighborDetection sequential() {
        return (agent, members, radius) -> {
            // Finds the agent's position by id, not by object identity.
            int myIndex = -1;
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getId().equals(agent.getId())) {
                    myIndex = i;
                    break;
                }
            }
            
            // Also covers an empty member list, so the modulo below never divides by zero.
            if (myIndex < 0) return List.of();
            
            List<Agent> neighbors = new ArrayList<>();
            for (int i = 1; i <= radius; i++) {
                // Wraps around the ring. With 5 members and index 0, distance 1 gives previous
                // index 4 and next index 1.
                int prevIdx = (myIndex - i + members.size()) % members.size();
                int nextIdx = (myIndex + i) % members.size();
                
                if (prevIdx != myIndex) neighbors.add(members.get(prevIdx));
                // With two members, the previous and next index are the same, so the neighbor is
                // added once. Duplicates are only removed within each distance, so three members
                // with radius 2 list each neighbor twice.
                if (nextIdx != myIndex && nextIdx != prevIdx) neighbors.add(members.get(nextIdx));
            }
            
            return neighbors;
        };
    }
    
    /**
     * Ring topology (alias for sequential).
     */
    static NeighborDetection ring() {
        return sequential();
    }
    
    /**
     * Same role neighbors only.
     */
    static NeighborDetection byRole() {
        // Matches role names, not role objects. radius caps the count, in member order.
        return (agent, members, radius) -> 
            members.stream()
                .filter(a -> !a.getId().equals(agent.getId()))
                .filter(a -> a.getRole().getName().equals(agent.getRole().getName()))
                .limit(radius)
                .toList();
    }
}
