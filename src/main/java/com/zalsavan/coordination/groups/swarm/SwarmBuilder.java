/*
 * Collects swarm settings through chained setters, each returning the same builder, and build
 * turns them into a DefaultSwarm. build fills in a name when none was given, constructs the swarm,
 * adds the collected agents one at a time and optionally starts it.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for creating swarms with fluent API.
 */
public final class SwarmBuilder {
    
    /**
     * Defaults to a random UUID string, which is also the source of the fallback name in build.
     */
    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private SwarmBehavior behavior = SwarmBehavior.EXPLORATION;
    private SwarmIntelligence intelligence = SwarmIntelligence.voting();
    private NeighborDetection neighborDetection = NeighborDetection.fullyConnected();
    private int neighborRadius = 3;
    private double pheromoneDecay = 0.1;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    /**
     * Agents are kept in call order with duplicates allowed, and build passes them to the swarm in
     * that order.
     */
    private final List<Agent> members = new ArrayList<>();
    private boolean autoStart = false;
    
    SwarmBuilder() {
    }
    
    public SwarmBuilder id(String id) {
        this.id = id;
        return this;
    }
    
    public SwarmBuilder name(String name) {
        this.name = name;
        return this;
    }
    
    public SwarmBuilder description(String description) {
        this.description = description;
        return this;
    }
    
    public SwarmBuilder behavior(SwarmBehavior behavior) {
        this.behavior = behavior;
        return this;
    }
    
    public SwarmBuilder intelligence(SwarmIntelligence intelligence) {
        this.intelligence = intelligence;
        return this;
    }
    
    public SwarmBuilder neighborDetection(NeighborDetection detection) {
        this.neighborDetection = detection;
        return this;
    }
    
    public SwarmBuilder neighborRadius(int radius) {
        this.neighborRadius = radius;
        return this;
    }
    
    public SwarmBuilder pheromoneDecay(double decay) {
        this.pheromoneDecay = decay;
        return this;
    }
    
    public SwarmBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }
    
    public SwarmBuilder add(Agent agent) {
        members.add(agent);
        return this;
    }
    
    public SwarmBuilder add(Agent... agents) {
        for (Agent agent : agents) {
            members.add(agent);
        }
        return this;
    }
    
    public SwarmBuilder addAll(List<Agent> agents) {
        members.addAll(agents);
        return this;
    }
    
    public SwarmBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }
    
    public Swarm build() {
        if (name == null || name.isBlank()) {
            // A null or blank name becomes Swarm- plus the id's first eight characters. For
            // example, id 3f2a9c1e-... gives Swarm-3f2a9c1e and id ab gives Swarm-ab. The id must
            // be non-null here.
            name = "Swarm-" + id.substring(0, Math.min(8, id.length()));
        }
        
        DefaultSwarm swarm = new DefaultSwarm(
            id, name, description, behavior, intelligence, neighborDetection,
            neighborRadius, pheromoneDecay, policy
        );
        
        // Members are added after construction, so each one goes through the swarm's own
        // addMember.
        for (Agent agent : members) {
            swarm.addMember(agent);
        }
        
        // Starts the swarm only when autoStart is set and the policy accepts the number of
        // collected agents, duplicates included; otherwise the swarm is returned without being
        // started here.
        if (autoStart && policy.hasMinimumMembers(members.size())) {
            swarm.start();
        }
        
        return swarm;
    }
}
