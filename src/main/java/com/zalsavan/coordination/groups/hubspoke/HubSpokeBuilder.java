package com.zalsavan.coordination.groups.hubspoke;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for creating {@link HubSpoke} instances.
 */
public final class HubSpokeBuilder {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private Agent hubAgent;
    private final List<Agent> spokes = new ArrayList<>();
    private LoadBalancer.Strategy loadBalancerStrategy = LoadBalancer.Strategy.ROUND_ROBIN;
    private boolean autoStart = false;

    HubSpokeBuilder() {
    }

    /**
     * Sets the group identifier.
     *
     * @param id the group identifier
     * @return this builder
     */
    public HubSpokeBuilder id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the group name.
     *
     * @param name the group name
     * @return this builder
     */
    public HubSpokeBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the group description.
     *
     * @param description the group description
     * @return this builder
     */
    public HubSpokeBuilder description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the group policy.
     *
     * @param policy the group policy
     * @return this builder
     */
    public HubSpokeBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    /**
     * Sets the hub agent.
     *
     * @param agent the hub agent
     * @return this builder
     */
    public HubSpokeBuilder hub(Agent agent) {
        this.hubAgent = agent;
        return this;
    }

    /**
     * Adds a spoke agent.
     *
     * @param agent the spoke agent
     * @return this builder
     */
    public HubSpokeBuilder spoke(Agent agent) {
        this.spokes.add(agent);
        return this;
    }

    /**
     * Adds multiple spoke agents.
     *
     * @param agents the spoke agents
     * @return this builder
     */
    public HubSpokeBuilder spokes(Agent... agents) {
        for (Agent agent : agents) {
            this.spokes.add(agent);
        }
        return this;
    }

    /**
     * Sets the load balancing strategy.
     *
     * @param strategy the load balancing strategy
     * @return this builder
     */
    public HubSpokeBuilder loadBalancing(LoadBalancer.Strategy strategy) {
        this.loadBalancerStrategy = strategy;
        return this;
    }

    /**
     * Enables or disables auto-start after building.
     *
     * @param autoStart true to auto-start
     * @return this builder
     */
    public HubSpokeBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /**
     * Builds the {@link HubSpoke} instance.
     *
     * @return the built hub-spoke
     * @throws IllegalStateException if hub agent is not set
     */
    public HubSpoke build() {
        if (hubAgent == null) {
            throw new IllegalStateException("Hub agent is required");
        }

        if (name == null || name.isBlank()) {
            name = "HubSpoke-" + id.substring(0, Math.min(8, id.length()));
        }

        DefaultHubSpoke hs = new DefaultHubSpoke(id, name, description, policy, loadBalancerStrategy);

        // Add hub agent first
        hs.addMember(hubAgent);
        hs.setHub(hubAgent);

        // Add spoke agents
        for (Agent spoke : spokes) {
            hs.addMember(spoke);
        }

        if (autoStart && policy.hasMinimumMembers(1 + spokes.size())) {
            hs.start();
        }

        return hs;
    }
}
