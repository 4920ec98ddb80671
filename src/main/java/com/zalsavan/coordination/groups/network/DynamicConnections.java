package com.zalsavan.coordination.groups.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adjacency map for dynamic connections between agents in a mesh.
 *
 * <p>Uses thread-safe data structures to allow concurrent connection
 * management and pathfinding. Connections are bidirectional by default.</p>
 *
 * @thread-safety Thread-safe via ConcurrentHashMap
 */
public class DynamicConnections {

    private final ConcurrentHashMap<String, Set<String>> adjacencyMap = new ConcurrentHashMap<>();

    /**
     * Connects two agents bidirectionally.
     *
     * @param agentA first agent ID
     * @param agentB second agent ID
     */
    public void connect(String agentA, String agentB) {
        adjacencyMap.computeIfAbsent(agentA, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(agentB);
        adjacencyMap.computeIfAbsent(agentB, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(agentA);
    }

    /**
     * Disconnects two agents bidirectionally.
     *
     * @param agentA first agent ID
     * @param agentB second agent ID
     */
    public void disconnect(String agentA, String agentB) {
        Set<String> peersA = adjacencyMap.get(agentA);
        if (peersA != null) {
            peersA.remove(agentB);
        }
        Set<String> peersB = adjacencyMap.get(agentB);
        if (peersB != null) {
            peersB.remove(agentA);
        }
    }

    /**
     * Returns the set of peers connected to the given agent.
     *
     * @param agentId the agent ID
     * @return set of connected peer IDs (immutable copy)
     */
    public Set<String> getConnectedPeers(String agentId) {
        Set<String> peers = adjacencyMap.get(agentId);
        if (peers == null) {
            return Set.of();
        }
        synchronized (peers) {
            return Set.copyOf(peers);
        }
    }

    /**
     * Returns whether two agents are connected.
     *
     * @param agentA first agent ID
     * @param agentB second agent ID
     * @return true if connected
     */
    public boolean isConnected(String agentA, String agentB) {
        Set<String> peers = adjacencyMap.get(agentA);
        return peers != null && peers.contains(agentB);
    }

    /**
     * Finds the shortest path between two agents using BFS.
     *
     * @param from source agent ID
     * @param to   destination agent ID
     * @return ordered list of agent IDs from source to destination (inclusive).
     *         Empty list if no path exists.
     */
    public List<String> findShortestPath(String from, String to) {
        if (from.equals(to)) {
            return List.of(from);
        }

        Queue<List<String>> queue = new LinkedList<>();
        Set<String> visited = new LinkedHashSet<>();
        queue.add(List.of(from));
        visited.add(from);

        while (!queue.isEmpty()) {
            List<String> path = queue.poll();
            String current = path.get(path.size() - 1);

            Set<String> peers = adjacencyMap.getOrDefault(current, Set.of());
            synchronized (peers) {
                for (String peer : peers) {
                    if (peer.equals(to)) {
                        List<String> result = new ArrayList<>(path);
                        result.add(to);
                        return result;
                    }
                    if (!visited.contains(peer)) {
                        visited.add(peer);
                        List<String> newPath = new ArrayList<>(path);
                        newPath.add(peer);
                        queue.add(newPath);
                    }
                }
            }
        }

        return List.of(); // No path found
    }

    /**
     * Removes all connections for an agent.
     *
     * @param agentId the agent ID
     */
    public void removeAgent(String agentId) {
        Set<String> peers = adjacencyMap.remove(agentId);
        if (peers != null) {
            for (String peer : peers) {
                Set<String> peerSet = adjacencyMap.get(peer);
                if (peerSet != null) {
                    peerSet.remove(agentId);
                }
            }
        }
    }

    /**
     * Returns the total number of connections.
     *
     * @return connection count (each bidirectional link counts once)
     */
    public int getConnectionCount() {
        int total = 0;
        for (Set<String> peers : adjacencyMap.values()) {
            total += peers.size();
        }
        return total / 2; // Bidirectional, so divide by 2
    }
}
