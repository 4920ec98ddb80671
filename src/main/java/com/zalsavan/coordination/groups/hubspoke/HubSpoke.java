package com.zalsavan.coordination.groups.hubspoke;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A hub-spoke organization where one agent acts as the hub and the
 * remaining members act as spoke agents.
 *
 * <p>Tasks are routed to spoke agents based on the configured load
 * balancing strategy.</p>
 *
 * <pre>{@code
 * HubSpoke hs = HubSpoke.builder()
 *     .name("Support Team")
 *     .hub(supervisor)
 *     .spoke(agent1).spoke(agent2)
 *     .loadBalancing(Strategy.ROUND_ROBIN)
 *     .build();
 *
 * HubSpokeResult result = hs.routeToSpoke("Answer this question");
 * }</pre>
 */
public interface HubSpoke extends AgentGroup {

    /**
     * Returns the current hub agent.
     *
     * @return the hub agent, or empty if none is set
     */
    Optional<Agent> getHub();

    /**
     * Returns all members other than the hub.
     *
     * @return the spoke agents
     */
    List<Agent> getSpokes();

    /**
     * Sets the hub agent; the agent must already be a member.
     *
     * @param agent the hub agent
     */
    void setHub(Agent agent);

    /**
     * Promotes a member to hub.
     *
     * @param agentId the agent ID
     */
    void promoteToHub(String agentId);

    /**
     * Routes a task to a spoke selected by the load balancer.
     *
     * @param task the task
     * @return the routing result
     */
    HubSpokeResult routeToSpoke(String task);

    /**
     * Returns the current load of each spoke.
     *
     * @return spoke ID to active task count
     */
    Map<String, Integer> getLoadDistribution();

    /**
     * Returns the load balancer.
     *
     * @return the load balancer
     */
    LoadBalancer getLoadBalancer();

    /**
     * Creates a new builder.
     *
     * @return a new builder
     */
    static HubSpokeBuilder builder() {
        return new HubSpokeBuilder();
    }
}
