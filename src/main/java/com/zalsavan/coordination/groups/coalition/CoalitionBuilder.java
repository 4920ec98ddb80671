/*
 * Gathers coalition settings in mutable fields that start with defaults, then turns them into a
 * DefaultCoalition in build(). Setters overwrite a field each time they are called, while the add
 * methods accumulate agents in call order. build() checks the goal, fills in a missing name,
 * copies the policy with the builder's member limits, adds the agents, and may then start the
 * coalition and run negotiation. The order inside build() matters: members are added before start
 * and negotiation, because negotiation asks the group's current members.
 */
package com.zalsavan.coordination.groups.coalition;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fluent builder for creating coalitions
 */
public final class CoalitionBuilder {
    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private String goal;
    private CoalitionFormation formation = CoalitionFormation.VOLUNTARY;
    private RewardDistribution rewardDistribution = RewardDistribution.PROPORTIONAL;
    private double coalitionValue = 100.0;
    /**
     * These limits are always written into the built policy, so they replace whatever the supplied
     * policy carries, even when left at 1 and Integer.MAX_VALUE.
     */
    private int minMembers = 1;
    private int maxMembers = Integer.MAX_VALUE;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    /**
     * Agents are kept in call order and duplicates are not filtered here; build() passes them to
     * addMember in this order.
     */
    private final List<Agent> members = new ArrayList<>();
    private boolean autoNegotiate = false;
    private boolean autoStart = false;

    /**
     * Package-private, so outside code gets an instance through Coalition.builder().
     */
    CoalitionBuilder() {}

    public CoalitionBuilder id(String id) {
        this.id = id;
        return this;
    }

    public CoalitionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public CoalitionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public CoalitionBuilder goal(String goal) {
        this.goal = goal;
        return this;
    }

    public CoalitionBuilder formation(CoalitionFormation formation) {
        this.formation = formation;
        return this;
    }

    public CoalitionBuilder rewardDistribution(RewardDistribution distribution) {
        this.rewardDistribution = distribution;
        return this;
    }

    public CoalitionBuilder coalitionValue(double value) {
        this.coalitionValue = value;
        return this;
    }

    public CoalitionBuilder minMembers(int min) {
        this.minMembers = min;
        return this;
    }

    public CoalitionBuilder maxMembers(int max) {
        this.maxMembers = max;
        return this;
    }

    public CoalitionBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    public CoalitionBuilder add(Agent agent) {
        members.add(agent);
        return this;
    }

    public CoalitionBuilder add(Agent... agents) {
        for (Agent agent : agents) {
            members.add(agent);
        }
        return this;
    }

    public CoalitionBuilder addAll(List<Agent> agents) {
        members.addAll(agents);
        return this;
    }

    public CoalitionBuilder autoNegotiate(boolean autoNegotiate) {
        this.autoNegotiate = autoNegotiate;
        return this;
    }

    public CoalitionBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public Coalition build() {
        // The goal is the only required field; null, empty and whitespace-only goals are all
        // rejected.
        if (goal == null || goal.isBlank()) {
            throw new IllegalStateException("Goal is required for coalition");
        }
        if (name == null || name.isBlank()) {
            // The default name uses the first eight characters of the id, so an id of "abcdef0123"
            // gives "Coalition-abcdef01"; a shorter id is used whole.
            name = "Coalition-" + id.substring(0, Math.min(8, id.length()));
        }

        GroupPolicy updatedPolicy = policy.toBuilder()
                .minMembers(minMembers)
                .maxMembers(maxMembers)
                .build();

        DefaultCoalition coalition = new DefaultCoalition(
                id, name, description, goal, formation, rewardDistribution, coalitionValue, updatedPolicy
        );

        // Members must be in place before start() and negotiate(), since negotiate() sends its
        // prompt to getMembers().
        for (Agent agent : members) {
            coalition.addMember(agent);
        }

        if (autoStart) {
            coalition.start();
        }

        // negotiate() runs inside build(), so build() returns only after negotiation finishes; its
        // boolean is discarded and the outcome shows in getNegotiationStatus().
        if (autoNegotiate) {
            coalition.negotiate();
        }

        return coalition;
    }
}
