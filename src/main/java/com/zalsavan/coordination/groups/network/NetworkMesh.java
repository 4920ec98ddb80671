package com.zalsavan.coordination.groups.network;

import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Set;

/**
 * Agents connected in a mesh topology.
 *
 * <p>A network mesh allows agents to communicate with any connected peer,
 * supporting various topology patterns (full mesh, ring, star, partial mesh).
 * Connections can be dynamic and established at runtime.</p>
 *
 * <h3>Use Cases</h3>
 * <ul>
 *   <li>Peer-to-peer agent coordination</li>
 *   <li>Distributed consensus protocols</li>
 *   <li>Gossip-based information dissemination</li>
 *   <li>Mesh networking topologies</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>
 * var mesh = NetworkMesh.builder()
 *     .name("Analysis-Mesh")
 *     .topology(Topology.FULL_MESH)
 *     .add(analyst1)
 *     .add(analyst2)
 *     .add(analyst3)
 *     .build();
 *
 * mesh.start();
 * var result = mesh.routeMessage("analyst1", "analyst3", "Share findings");
 * </pre>
 *
 * @see Topology
 * @see NetworkMeshResult
 * @see DynamicConnections
 */
public interface NetworkMesh extends AgentGroup {

    /**
     * Returns the topology of this mesh.
     *
     * @return the topology pattern
     */
    Topology getTopology();

    /**
     * Connects two agents directly.
     *
     * @param agentA first agent ID
     * @param agentB second agent ID
     */
    void connectPeers(String agentA, String agentB);

    /**
     * Disconnects two agents.
     *
     * @param agentA first agent ID
     * @param agentB second agent ID
     */
    void disconnectPeers(String agentA, String agentB);

    /**
     * Returns the set of agents directly connected to the given agent.
     *
     * @param agentId the agent ID
     * @return set of connected peer IDs
     */
    Set<String> getConnectedPeers(String agentId);

    /**
     * Finds the shortest path between two agents in the mesh.
     *
     * @param from source agent ID
     * @param to   destination agent ID
     * @return ordered list of agent IDs from source to destination, empty if no path
     */
    List<String> findShortestPath(String from, String to);

    /**
     * Routes a message from one agent to another through the mesh.
     *
     * @param from    source agent ID
     * @param to      destination agent ID
     * @param message the message to route
     * @return the result from the destination agent
     */
    NetworkMeshResult routeMessage(String from, String to, String message);

    /**
     * Broadcasts a message to all members of the mesh.
     *
     * @param message the message
     * @return aggregated result from all agents
     */
    NetworkMeshResult broadcastMessage(String message);

    /**
     * Returns the dynamic connections manager for this mesh.
     *
     * @return connections manager
     */
    DynamicConnections getConnections();

    /**
     * Creates a new NetworkMeshBuilder.
     *
     * @return a new builder instance
     */
    static NetworkMeshBuilder builder() {
        return new NetworkMeshBuilder();
    }
}
