package com.zalsavan.coordination.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Directed Acyclic Graph representing an agent workflow.
 *
 * Nodes = agent names; Edges = dependencies (left -> right).
 */
public final class FlowGraph {

    private final Set<String> nodes = new LinkedHashSet<>();
    private final Map<String, Set<String>> edges = new LinkedHashMap<>();
    private final Map<String, Set<String>> reverseEdges = new LinkedHashMap<>();

    // ------------------------------------------------------------------
    //  Mutation (package-private: only FlowDSL modifies)
    // ------------------------------------------------------------------

    void addNode(String node) {
        nodes.add(node);
        edges.putIfAbsent(node, new LinkedHashSet<>());
        reverseEdges.putIfAbsent(node, new LinkedHashSet<>());
    }

    void addEdge(String from, String to) {
        edges.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
        reverseEdges.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
    }

    // ------------------------------------------------------------------
    //  Queries
    // ------------------------------------------------------------------

    /** @return all node names */
    public Set<String> nodes() {
        return Collections.unmodifiableSet(nodes);
    }

    /** @return direct successors of a node (left -> right) */
    public Set<String> successors(String node) {
        return Collections.unmodifiableSet(
            edges.getOrDefault(node, Set.of())
        );
    }

    /** @return direct predecessors / dependencies of a node */
    public Set<String> predecessors(String node) {
        return Collections.unmodifiableSet(
            reverseEdges.getOrDefault(node, Set.of())
        );
    }

    /** @return root nodes (no incoming edges) */
    public List<String> roots() {
        return nodes.stream()
                .filter(n -> reverseEdges.getOrDefault(n, Set.of()).isEmpty())
                .collect(Collectors.toList());
    }

    /** @return leaf nodes (no outgoing edges) */
    public List<String> leaves() {
        return nodes.stream()
                .filter(n -> edges.getOrDefault(n, Set.of()).isEmpty())
                .collect(Collectors.toList());
    }

    /** @return immediate dependencies of a node (incoming edges) */
    public List<String> dependenciesOf(String node) {
        return List.copyOf(reverseEdges.getOrDefault(node, Set.of()));
    }

    // ------------------------------------------------------------------
    //  Topology
    // ------------------------------------------------------------------

    /**
     * Topological sort using Kahn's algorithm.
     * Nodes on a cycle are left out of the result.
     *
     * @return list of nodes in dependency order (roots first)
     */
    public List<String> topologicalOrder() {
        // Compute in-degrees
        Map<String, Integer> inDegree = new LinkedHashMap<>();
        for (String node : nodes) {
            inDegree.put(node, reverseEdges.getOrDefault(node, Set.of()).size());
        }

        Queue<String> queue = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<String> sorted = new ArrayList<>();
        while (!queue.isEmpty()) {
            String node = queue.poll();
            sorted.add(node);

            for (String successor : edges.getOrDefault(node, Set.of())) {
                int newDegree = inDegree.get(successor) - 1;
                inDegree.put(successor, newDegree);
                if (newDegree == 0) {
                    queue.add(successor);
                }
            }
        }

        return sorted;
    }

    /** @throws FlowDSL.FlowParseException if cyclic */
    void validate() {
        List<String> sorted = topologicalOrder();
        if (sorted.size() != nodes.size()) {
            Set<String> cycleNodes = new LinkedHashSet<>(nodes);
            cycleNodes.removeAll(sorted);
            throw new FlowDSL.FlowParseException(
                "Cycle detected involving: " + cycleNodes
            );
        }
    }

    // ------------------------------------------------------------------
    //  Convenience
    // ------------------------------------------------------------------

    /** @return total edge count */
    public int edgeCount() {
        return edges.values().stream().mapToInt(Set::size).sum();
    }

    /**
     * Human-readable representation.
     *
     * Example:
     *   FlowGraph{
     *     a -> b, c
     *     b -> d
     *     c -> d
     *   }
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FlowGraph{\n");
        for (String node : nodes) {
            Set<String> succ = edges.getOrDefault(node, Set.of());
            if (!succ.isEmpty()) {
                sb.append("  ").append(node).append(" -> ")
                  .append(String.join(", ", succ)).append("\n");
            } else {
                sb.append("  ").append(node).append(" (leaf)\n");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
