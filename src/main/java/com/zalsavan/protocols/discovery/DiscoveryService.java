package com.zalsavan.protocols.discovery;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.roles.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent discovery service for managing agent lifecycle and capability-based queries.
 * <p>
 * This service is responsible for:
 * <ul>
 *   <li>Registering agents for discovery (including remote agents)</li>
 *   <li>Tracking which agents are internal vs remote</li>
 *   <li>Capability-based discovery queries</li>
 * </ul>
 */
public final class DiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryService.class);
    private static final DiscoveryService INSTANCE = new DiscoveryService();

    private final Map<String, AgentRegistration> agents = new ConcurrentHashMap<>();

    private DiscoveryService() {
        logger.info("Discovery Service initialized");
    }

    /**
     * Returns the singleton instance of the discovery service.
     *
     * @return the discovery service instance
     */
    public static DiscoveryService getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an internal agent (in this JVM) for discovery.
     * <p>
     * Registering the same agent instance again is a no-op.
     * </p>
     *
     * @param agent the agent to register
     * @throws IllegalStateException if a different agent with the same ID is already registered
     */
    public void register(Agent agent) {
        String agentId = agent.id();

        // Register atomically unless taken - allow re-registration of the same agent instance
        AgentRegistration existing = agents.putIfAbsent(agentId, new AgentRegistration(agent, RegistrationMode.INTERNAL));
        if (existing != null) {
            if (existing.getAgent() == agent) {
                // Same agent instance - allow re-registration (idempotent)
                logger.debug("Agent {} already registered, skipping", agentId);
                return;
            }
            // Different agent with same ID - fail
            throw new IllegalStateException("Agent with ID '" + agentId + "' is already registered. " +
                    "Use a unique ID or unregister the existing agent first.");
        }

        logger.info("Registering agent: {} (internal)", agentId);
        logger.info("Agent {} registered successfully", agentId);
    }

    /**
     * Registers a remote agent (on another node) for discovery.
     * <p>
     * Uses atomic {@code putIfAbsent} to prevent race conditions.
     * </p>
     *
     * @param agent the remote agent proxy
     * @throws IllegalStateException if an agent with the same ID is already registered
     */
    public void registerRemote(Agent agent) {
        logger.info("Registering remote agent: {}", agent.id());

        AgentRegistration registration = new AgentRegistration(agent, RegistrationMode.REMOTE);
        AgentRegistration existing = agents.putIfAbsent(agent.id(), registration);

        if (existing != null) {
            throw new IllegalStateException("Agent with ID '" + agent.id() + "' is already registered. " +
                    "Use a unique ID or unregister the existing agent first.");
        }

        logger.info("Remote agent {} registered successfully", agent.id());
    }

    /**
     * Unregisters an agent from discovery.
     *
     * @param agentId the unique identifier of the agent
     * @return true if the agent was registered and removed, false otherwise
     */
    public boolean unregister(String agentId) {
        AgentRegistration removed = agents.remove(agentId);
        if (removed != null) {
            logger.info("Agent {} unregistered", agentId);
            return true;
        }
        return false;
    }

    /**
     * Finds an agent by its ID.
     *
     * @param agentId the unique identifier of the agent
     * @return the agent, or null if not found
     */
    public Agent findAgent(String agentId) {
        AgentRegistration registration = agents.get(agentId);
        return registration != null ? registration.getAgent() : null;
    }

    /**
     * Checks if an agent is registered as internal (in this JVM).
     *
     * @param agentId the unique identifier of the agent
     * @return true if the agent is internal, false otherwise
     */
    public boolean isInternal(String agentId) {
        AgentRegistration registration = agents.get(agentId);
        return registration != null && registration.getMode() == RegistrationMode.INTERNAL;
    }

    /**
     * Checks if an agent is registered as remote (on another node).
     *
     * @param agentId the unique identifier of the agent
     * @return true if the agent is remote, false otherwise
     */
    public boolean isRemote(String agentId) {
        AgentRegistration registration = agents.get(agentId);
        return registration != null && registration.getMode() == RegistrationMode.REMOTE;
    }

    /**
     * Returns a list of all registered agent IDs.
     *
     * @return a list of agent IDs
     */
    public List<String> listAgentIds() {
        return new ArrayList<>(agents.keySet());
    }

    /**
     * Returns a list of all registered agents (both internal and remote).
     *
     * @return a list of agents
     */
    public List<Agent> listAgents() {
        return agents.values().stream()
                .map(AgentRegistration::getAgent)
                .collect(Collectors.toList());
    }

    /**
     * Finds agents that have a specific role.
     *
     * @param roleName The simple name of the role (e.g., "MathRole")
     * @return List of agents with the specified role
     */
    public List<Agent> findByRole(String roleName) {
        return agents.values().stream()
                .map(AgentRegistration::getAgent)
                .filter(agent -> agent.roles().stream()
                        .anyMatch(role -> role.getIdentity().getName()
                                .equalsIgnoreCase(roleName)))
                .collect(Collectors.toList());
    }

    /**
     * Finds agents by paradigm.
     *
     * @param paradigm Paradigm name (DIRECT, BROADCAST, REQUEST_REPLY, PUBSUB)
     * @return List of agents using that paradigm
     */
    public List<Agent> findByParadigm(String paradigm) {
        return agents.values().stream()
                .map(AgentRegistration::getAgent)
                .filter(agent -> hasParadigm(agent, paradigm))
                .collect(Collectors.toList());
    }

    /**
     * Finds agents that broadcast on or subscribe to a specific topic.
     *
     * @param topic The topic name
     * @return List of agents using the topic
     */
    public List<Agent> findByTopic(String topic) {
        return agents.values().stream()
                .map(AgentRegistration::getAgent)
                .filter(agent -> supportsTopic(agent, topic))
                .collect(Collectors.toList());
    }

    /**
     * Finds agents that handle a specific domain.
     *
     * @param domain The domain to filter by (e.g., "math", "shopping", "security")
     * @return List of agents with roles in that domain
     */
    public List<Agent> findByDomain(String domain) {
        if (domain == null || domain.isBlank()) {
            return new ArrayList<>();
        }

        String searchDomain = domain.toLowerCase(Locale.ROOT);
        return agents.values().stream()
                .map(AgentRegistration::getAgent)
                .filter(agent -> agentHasDomain(agent, searchDomain))
                .collect(Collectors.toList());
    }

    /**
     * Gets the number of registered agents.
     *
     * @return The count of agents
     */
    public int getAgentCount() {
        return agents.size();
    }

    /**
     * Clears all registered agents.
     * <p>
     * Use with caution - primarily for testing purposes.
     * </p>
     */
    public void clear() {
        logger.warn("Clearing all agent registrations");
        agents.clear();
    }

    // === Private Helper Methods ===

    /**
     * Checks if an agent uses a specific paradigm.
     */
    private boolean hasParadigm(Agent agent, String paradigmName) {
        Class<?> agentClass = agent.getClass();
        return switch (paradigmName.toUpperCase(Locale.ROOT)) {
            case "DIRECT" -> agentClass.isAnnotationPresent(DirectMessage.class);
            case "BROADCAST" -> agentClass.isAnnotationPresent(Broadcast.class);
            case "PUBSUB" -> agentClass.isAnnotationPresent(PubSub.class);
            case "REQUEST_REPLY" -> agentClass.isAnnotationPresent(RequestReply.class);
            default -> false;
        };
    }

    /**
     * Checks if an agent supports a specific broadcast or pub-sub topic.
     */
    private boolean supportsTopic(Agent agent, String topic) {
        Class<?> agentClass = agent.getClass();
        if (agentClass.isAnnotationPresent(Broadcast.class)) {
            var bc = agentClass.getAnnotation(Broadcast.class);
            if (bc.topic().equalsIgnoreCase(topic)) {
                return true;
            }
        }
        if (agentClass.isAnnotationPresent(PubSub.class)) {
            var ps = agentClass.getAnnotation(PubSub.class);
            return Arrays.stream(ps.topics())
                    .anyMatch(t -> t.equalsIgnoreCase(topic));
        }
        return false;
    }

    /**
     * Indicates whether an agent was registered as internal or remote.
     */
    public enum RegistrationMode {
        INTERNAL,
        REMOTE
    }

    private static final class AgentRegistration {
        private final Agent agent;
        private final RegistrationMode mode;

        AgentRegistration(Agent agent, RegistrationMode mode) {
            this.agent = agent;
            this.mode = mode;
        }

        Agent getAgent() {
            return agent;
        }

        RegistrationMode getMode() {
            return mode;
        }
    }

    /**
     * Checks if an agent handles a specific domain.
     * Domain matching checks:
     * <ol>
     *   <li>Role identity domain (role.getIdentity().getDomain())</li>
     *   <li>Role metadata domains (@RoleSpec domains attribute)</li>
     * </ol>
     *
     * @param agent The agent to check
     * @param domain The domain to search for (case-insensitive, already lowercased)
     * @return true if agent handles this domain
     */
    private boolean agentHasDomain(Agent agent, String domain) {
        for (Role role : agent.roles()) {
            // Check Identity domain
            String roleDomain = role.getIdentity().getDomain();
            if (roleDomain != null && roleDomain.toLowerCase(Locale.ROOT).contains(domain)) {
                return true;
            }

            // Check Role metadata domains (@RoleSpec)
            RoleSpec metadata = role.getClass().getAnnotation(RoleSpec.class);
            if (metadata != null && metadata.domains() != null) {
                for (String d : metadata.domains()) {
                    if (d != null && d.toLowerCase(Locale.ROOT).contains(domain)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
