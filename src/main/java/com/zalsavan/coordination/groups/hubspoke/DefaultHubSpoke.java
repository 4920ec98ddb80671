/*
 * Organizes a group's members into one hub and the remaining spokes, and sends each task to a
 * single spoke chosen by a LoadBalancer. The hub is kept only as an id in an atomic reference.
 * Spokes are not stored; each call recomputes them by filtering the current members against that
 * id. routeToSpoke wraps the spoke's chat call with recordTaskAssigned and recordTaskCompleted so
 * the balancer's per-spoke counters track tasks in flight, and getLoadDistribution reads those
 * counters back. The hub must already be a member, so callers use addMember before setHub or
 * promoteToHub, as HubSpokeBuilder does.
 */
package com.zalsavan.coordination.groups.hubspoke;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link HubSpoke} that extends {@link DefaultAgentGroup}.
 *
 * <p>One member is designated as the hub; all other members are spokes to which
 * tasks are routed.</p>
 */
public class DefaultHubSpoke extends DefaultAgentGroup implements HubSpoke {

    private static final Logger logger = LoggerFactory.getLogger(DefaultHubSpoke.class);

    /**
     * Null until setHub or promoteToHub runs. While it is null, getHub returns empty and every
     * member counts as a spoke.
     */
    private final AtomicReference<String> hubId = new AtomicReference<>();
    /**
     * There is one balancer per group, so its round-robin position and load counters carry over
     * across all routeToSpoke calls.
     */
    private final LoadBalancer loadBalancer;

    /**
     * Creates a new default hub-spoke.
     *
     * @param id                   the group identifier
     * @param name                 the group name
     * @param description          the group description
     * @param policy               the group policy
     * @param loadBalancerStrategy the load balancing strategy
     */
    public DefaultHubSpoke(String id, String name, String description,
                           GroupPolicy policy, LoadBalancer.Strategy loadBalancerStrategy) {
        super(id, name, description, policy);
        this.loadBalancer = new LoadBalancer(loadBalancerStrategy);
    }

    @Override
    public Optional<Agent> getHub() {
        String currentHubId = hubId.get();
        return currentHubId != null ? getMember(currentHubId) : Optional.empty();
    }

    @Override
    public List<Agent> getSpokes() {
        // The id is read once so the whole filter uses one hub, even if another thread promotes a
        // new hub meanwhile. A null id matches no member, so in that case every member is
        // returned.
        String currentHubId = hubId.get();
        return getMembers().stream()
                .filter(agent -> !agent.getId().equals(currentHubId))
                .collect(Collectors.toList());
    }

    @Override
    public void setHub(Agent agent) {
        if (!hasMember(agent.getId())) {
            throw new IllegalArgumentException("Agent is not a member: " + agent.getId());
        }
        hubId.set(agent.getId());
        logger.debug("Hub set to {} in hub-spoke {}", agent.getId(), getName());
    }

    @Override
    public void promoteToHub(String agentId) {
        if (!hasMember(agentId)) {
            throw new IllegalArgumentException("Agent is not a member: " + agentId);
        }

        // getAndSet returns the previous id only for the log line. It is null if no hub was set
        // before.
        String oldHubId = hubId.getAndSet(agentId);
        logger.info("Hub promoted from {} to {} in hub-spoke {}", oldHubId, agentId, getName());
    }

    @Override
    public HubSpokeResult routeToSpoke(String task) {
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();

        List<Agent> spokes = getSpokes();
        if (spokes.isEmpty()) {
            return HubSpokeResult.failure(taskId, "No spoke agents available", startedAt);
        }

        // Select a spoke using the load balancer
        Agent selectedSpoke = loadBalancer.select(spokes);
        if (selectedSpoke == null) {
            return HubSpokeResult.failure(taskId, "Load balancer returned no agent", startedAt);
        }

        // The count goes up before chat so that a concurrent LEAST_LOADED selection sees this
        // spoke as busy while the call runs.
        loadBalancer.recordTaskAssigned(selectedSpoke.getId());

        try {
            String response = selectedSpoke.chat(task);
            // The count is lowered before getLoadDistribution builds the map, so the result shows
            // the load left after this task. For example, with two otherwise idle spokes, both
            // appear as 0.
            loadBalancer.recordTaskCompleted(selectedSpoke.getId());

            return HubSpokeResult.success(taskId, response, selectedSpoke.getId(),
                    getLoadDistribution(), startedAt);
        } catch (Exception e) {
            // The counter is also released on failure. Without this, a spoke that throws would
            // keep an inflated load and LEAST_LOADED would keep passing it over.
            loadBalancer.recordTaskCompleted(selectedSpoke.getId());
            logger.error("Task routing failed to spoke {} in hub-spoke {}: {}",
                    selectedSpoke.getId(), getName(), e.getMessage());
            return HubSpokeResult.failure(taskId, e.getMessage(), startedAt);
        }
    }

    @Override
    public Map<String, Integer> getLoadDistribution() {
        // Spokes with no recorded tasks appear with 0, because getLoad returns 0 for a missing
        // counter. The hub is left out because it is not among the spokes.
        Map<String, Integer> distribution = new HashMap<>();
        for (Agent spoke : getSpokes()) {
            distribution.put(spoke.getId(), loadBalancer.getLoad(spoke.getId()));
        }
        return distribution;
    }

    @Override
    public LoadBalancer getLoadBalancer() {
        return loadBalancer;
    }

    @Override
    public String toString() {
        return "HubSpoke{id='" + getId() + "', name='" + getName() + "', hub=" + hubId.get()
                + ", spokes=" + getSpokes().size() + ", lifecycle=" + getLifecycle() + "}";
    }
}
