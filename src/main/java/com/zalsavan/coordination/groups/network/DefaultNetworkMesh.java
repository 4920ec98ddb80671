/*
 * Keeps a group of agents together with an undirected graph of links between their IDs, and uses
 * that graph to find routes between agents. Membership and lifecycle come from the parent group.
 * The graph lives in one DynamicConnections instance that the peer, path and routing calls all
 * share. initializeTopology lays down the links and must run after members are added, because it
 * works only on the current member list. removeMember keeps the graph in step by dropping a
 * leaving agent's links.
 */
package com.zalsavan.coordination.groups.network;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link NetworkMesh}.
 *
 * <p>Extends {@link DefaultAgentGroup} to reuse lifecycle and membership
 * management. Adds mesh-specific capabilities: dynamic connections,
 * configurable topology, pathfinding, and message routing.</p>
 *
 * <p>Topology connections are created by {@link #initializeTopology()}
 * based on the configured {@link Topology}.</p>
 */
public class DefaultNetworkMesh extends DefaultAgentGroup implements NetworkMesh {

    private static final Logger logger = LoggerFactory.getLogger(DefaultNetworkMesh.class);

    private final Topology topology;
    /**
     * Created empty for each mesh and handed out by getConnections, so links added through it are
     * seen by pathfinding and routing here.
     */
    private final DynamicConnections connections;

    /**
     * Creates a new network mesh with the specified configuration.
     *
     * @param id          unique identifier
     * @param name        human-readable name
     * @param description description of the mesh
     * @param topology    the topology pattern
     * @param policy      lifecycle policy
     */
    public DefaultNetworkMesh(String id, String name, String description,
                               Topology topology, GroupPolicy policy) {
        super(id, name, description, policy);
        this.topology = topology;
        this.connections = new DynamicConnections();
    }

    @Override
    public Topology getTopology() {
        return topology;
    }

    @Override
    public void connectPeers(String agentA, String agentB) {
        // Both endpoints must already be members, so this method never adds a non-member ID to the
        // graph; disconnectPeers does no such check and just removes whatever link exists.
        if (!hasMember(agentA)) {
            throw new IllegalArgumentException("Agent is not a member: " + agentA);
        }
        if (!hasMember(agentB)) {
            throw new IllegalArgumentException("Agent is not a member: " + agentB);
        }
        connections.connect(agentA, agentB);
        logger.debug("Connected peers {} <-> {} in mesh {}", agentA, agentB, getName());
    }

    @Override
    public void disconnectPeers(String agentA, String agentB) {
        connections.disconnect(agentA, agentB);
        logger.debug("Disconnected peers {} <-> {} in mesh {}", agentA, agentB, getName());
    }

    @Override
    public Set<String> getConnectedPeers(String agentId) {
        return connections.getConnectedPeers(agentId);
    }

    @Override
    public List<String> findShortestPath(String from, String to) {
        return connections.findShortestPath(from, to);
    }

    @Override
    public NetworkMeshResult routeMessage(String from, String to, String message) {
        // Each call gets a fresh task ID and start time, which both success and failure results
        // carry.
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();

        // Find the shortest path
        List<String> path = connections.findShortestPath(from, to);
        // An empty path means the breadth-first search never reached the destination, for example
        // after disconnects split the graph; when from equals to, the path has one element and
        // routing goes ahead.
        if (path.isEmpty()) {
            return NetworkMeshResult.failure(taskId,
                    "No path from " + from + " to " + to, startedAt);
        }

        // Route through the path -- send directly to destination
        try {
            // The path only proves the destination is reachable and is returned in the result; the
            // message goes straight to the destination member. A missing member or an exception
            // from chat both end in a failure result carrying the exception message.
            Agent target = getMember(to)
                    .orElseThrow(() -> new IllegalArgumentException("Target agent not found: " + to));
            String response = target.chat(message);
            return NetworkMeshResult.success(taskId, response,
                    Map.of(to, response), path, startedAt);
        } catch (Exception e) {
            logger.error("Message routing failed in mesh {}: {}", getName(), e.getMessage());
            return NetworkMeshResult.failure(taskId, e.getMessage(), startedAt);
        }
    }

    @Override
    public NetworkMeshResult broadcastMessage(String message) {
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();
        // Keyed by agent ID; a member whose chat throws is logged and left out rather than failing
        // the whole broadcast.
        Map<String, String> responses = new HashMap<>();

        for (Agent agent : getMembers()) {
            try {
                String response = agent.chat(message);
                responses.put(agent.getId(), response);
            } catch (Exception e) {
                logger.warn("Broadcast to {} failed: {}", agent.getId(), e.getMessage());
            }
        }

        // This is a failure only when members existed and none answered. A mesh with no members
        // returns success with empty output, and a partial failure still counts as success.
        if (responses.isEmpty() && getMemberCount() > 0) {
            return NetworkMeshResult.failure(taskId, "All members failed", startedAt);
        }

        // Replies are joined in the HashMap's iteration order, not member order, with a line of
        // three dashes between each pair.
        String aggregated = responses.values().stream()
                .collect(Collectors.joining("\n---\n"));
        return NetworkMeshResult.success(taskId, aggregated, responses, List.of(), startedAt);
    }

    @Override
    public DynamicConnections getConnections() {
        return connections;
    }

    /**
     * Initializes connections based on the configured topology.
     * Called after all members have been added.
     */
    public void initializeTopology() {
        List<Agent> members = getMembers();
        // With zero or one member there is no pair to link, so the graph is left untouched.
        if (members.size() < 2) {
            return;
        }

        switch (topology) {
            case FULL_MESH:
                for (int i = 0; i < members.size(); i++) {
                    // Links each unordered pair once, so n members give n*(n-1)/2 links; for
                    // example, 4 members give 6.
                    for (int j = i + 1; j < members.size(); j++) {
                        connections.connect(members.get(i).getId(), members.get(j).getId());
                    }
                }
                break;
            case RING:
                for (int i = 0; i < members.size(); i++) {
                    // The modulo links the last member back to the first. With 2 members both
                    // iterations link the same pair, which the set-based adjacency keeps as 1
                    // link.
                    int next = (i + 1) % members.size();
                    connections.connect(members.get(i).getId(), members.get(next).getId());
                }
                break;
            case STAR:
                // The hub is whichever member getMembers lists first; every other member links
                // only to it, giving n-1 links.
                String center = members.get(0).getId();
                for (int i = 1; i < members.size(); i++) {
                    connections.connect(center, members.get(i).getId());
                }
                break;
            case PARTIAL_MESH:
                // Connect each member to next and next-next (2-hop)
                for (int i = 0; i < members.size(); i++) {
                    int next = (i + 1) % members.size();
                    connections.connect(members.get(i).getId(), members.get(next).getId());
                    // Skip links need at least 3 members. With exactly 3, i+2 wraps to the
                    // previous member and repeats a ring link, so the result is 3 links. With 4,
                    // the skip links add the two diagonals, giving 6 links, the same as a full
                    // mesh.
                    if (members.size() > 2) {
                        int skip = (i + 2) % members.size();
                        connections.connect(members.get(i).getId(), members.get(skip).getId());
                    }
                }
                break;
        }

        logger.debug("Topology {} initialized with {} connections for mesh {}",
                topology, connections.getConnectionCount(), getName());
    }

    /**
     * Overrides to also remove connections when a member is removed.
     */
    @Override
    public boolean removeMember(String agentId) {
        // Links are dropped only when the parent actually removed the agent, so an unknown ID
        // leaves the graph unchanged.
        boolean removed = super.removeMember(agentId);
        if (removed) {
            connections.removeAgent(agentId);
        }
        return removed;
    }

    @Override
    public String toString() {
        return "NetworkMesh{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", topology=" + topology +
                ", members=" + getMemberCount() +
                ", connections=" + connections.getConnectionCount() +
                ", lifecycle=" + getLifecycle() +
                '}';
    }
}
