package com.zalsavan.protocols.discovery;

import com.zalsavan.agents.Agent;
import com.zalsavan.models.agent.Capability;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for agent capability discovery.
 *
 * <p>Allows agents to advertise their capabilities
 * so other agents can discover them. This registry is separate from
 * {@link DiscoveryService}, which manages agent registration.</p>
 *
 * <p><b>Relationship to Discovery Service:</b></p>
 * <ul>
 *   <li>DiscoveryService: "Which agents are running?"</li>
 *   <li>CapabilityRegistry: "What can this agent do?"</li>
 * </ul>
 *
 * @see DiscoveryService
 */
public final class CapabilityRegistry {

    private static final Logger log = LoggerFactory.getLogger(CapabilityRegistry.class);

    private final ConcurrentHashMap<String, AgentCapabilities> registry = new ConcurrentHashMap<>();

    private CapabilityRegistry() {
        // Use factory method
    }

    /**
     * Creates a new empty registry.
     *
     * @return a new CapabilityRegistry
     */
    public static CapabilityRegistry create() {
        return new CapabilityRegistry();
    }

    /**
     * Advertises the capabilities of an agent to the registry.
     *
     * @param agent        the advertising agent
     * @param capabilities the capabilities the agent exposes
     * @throws NullPointerException if any argument is null
     */
    public void advertise(Agent agent, List<Capability> capabilities) {
        Objects.requireNonNull(agent, "agent is required");
        Objects.requireNonNull(capabilities, "capabilities is required");

        String agentId = agent.id();
        registry.put(agentId, new AgentCapabilities(agent, List.copyOf(capabilities)));

        log.debug("Agent '{}' advertised {} capabilities", agentId, capabilities.size());
    }

    /**
     * Removes an agent's capabilities from the registry.
     *
     * @param agentId the agent ID
     */
    public void unadvertise(String agentId) {
        registry.remove(agentId);
    }

    /**
     * Finds agents offering capabilities matching the filter.
     *
     * @param filter the filter to apply
     * @return list of agents offering matching capabilities
     * @throws NullPointerException if filter is null
     */
    public List<Agent> findAgents(CapabilityFilter filter) {
        Objects.requireNonNull(filter);

        return registry.values().stream()
                .filter(ac -> ac.capabilities.stream().anyMatch(filter))
                .map(ac -> ac.agent)
                .toList();
    }

    /**
     * Finds agents by capability name.
     *
     * @param capabilityName the capability name to search for
     * @return list of agents offering the capability
     */
    public List<Agent> findByCapability(String capabilityName) {
        return findAgents(CapabilityFilter.named(capabilityName).build());
    }

    /**
     * Returns the capabilities advertised by a specific agent.
     *
     * @param agentId the agent ID
     * @return the agent's capabilities, or empty list if not advertised
     */
    public List<Capability> getCapabilities(String agentId) {
        AgentCapabilities ac = registry.get(agentId);
        return ac != null ? ac.capabilities : List.of();
    }

    /**
     * Lists all unique capability names in the registry.
     *
     * @return case-insensitive set of capability names
     */
    public Set<String> listAllCapabilityNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        registry.values().stream()
                .flatMap(ac -> ac.capabilities.stream())
                .map(Capability::getName)
                .forEach(names::add);

        return names;
    }

    /**
     * Returns the count of registered agents.
     *
     * @return number of agents with advertised capabilities
     */
    public int agentCount() {
        return registry.size();
    }

    /**
     * Clears all registrations. For testing or reset scenarios.
     */
    public void clear() {
        registry.clear();
    }

    /**
     * Internal record to associate agent with its capabilities.
     */
    private record AgentCapabilities(
            Agent agent,
            List<Capability> capabilities
    ) {}
}
