/*
 * Stores a directed multigraph of agents in which each ordered pair can carry one edge per type
 * string. Nodes live in one map and edges in a three-level adjacency map. Adding or incrementing
 * an edge creates any missing endpoint node, while nodes can also exist without edges. Degrees,
 * neighbours and edge lists are computed on demand by walking the adjacency map, and queries on
 * incoming edges scan every source. The graph can be exported as Graphviz DOT text or as nested
 * maps and lists for JSON.
 */
package com.zalsavan.coordination.observability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 智能体交互图。
 *
 * <p>以有向图结构记录多智能体系统中各智能体之间的交互关系，
 * 节点表示智能体，有向边表示交互方向，边权重可表示交互频率或强度。
 *
 * <p>支持增量构建、邻域查询、度数分析以及 DOT 格式可视化导出。
 *
 * <p>内部使用 {@link ConcurrentHashMap} 存储节点与边。
 *
 * @see BottleneckDetector
 */
public class InteractionGraph {

    /**
     * 图节点记录。
     *
     * @param agentId    智能体标识
     * @param attributes 节点属性
     */
    public record Node(
            String agentId,
            Map<String, Object> attributes
    ) {
        /**
         * 校验节点记录的构造参数。
         */
        public Node {
            // A null attributes map becomes an empty map. Any other map is stored as given;
            // addNode hands in fresh HashMaps.
            Objects.requireNonNull(agentId, "agentId required");
            if (attributes == null) attributes = Map.of();
        }
    }

    /**
     * 图边记录。
     *
     * @param from       起始智能体标识
     * @param to         目标智能体标识
     * @param weight     边权重（交互频率或强度）
     * @param type       交互类型描述
     * @param attributes 边属性
     */
    public record Edge(
            String from,
            String to,
            double weight,
            String type,
            Map<String, Object> attributes
    ) {
        /**
         * 校验边记录的构造参数。
         */
        public Edge {
            Objects.requireNonNull(from, "from required");
            Objects.requireNonNull(to, "to required");
            Objects.requireNonNull(type, "type required");
            if (attributes == null) attributes = Map.of();
        }
    }

    /**
     * Keyed by agentId. Entries come from addNode or from the endpoints of added edges, and clear
     * empties this map together with the adjacency map.
     */
    private final ConcurrentHashMap<String, Node> nodes = new ConcurrentHashMap<>();

    /** 邻接表存储所有边：from -> (to -> (type -> Edge))。 */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Edge>>> adjacency =
            new ConcurrentHashMap<>();

    /**
     * 向图中添加智能体节点。
     *
     * @param agentId 智能体标识
     */
    public void addNode(String agentId) {
        // An empty map leaves the attributes of an existing node unchanged, although the node is
        // rebuilt as a new record.
        addNode(agentId, Map.of());
    }

    /**
     * 向图中添加智能体节点。
     *
     * <p>若节点已存在，合并其属性。
     *
     * @param agentId    智能体标识
     * @param attributes 节点属性
     */
    public void addNode(String agentId, Map<String, Object> attributes) {
        Objects.requireNonNull(agentId, "agentId required");
        // ConcurrentHashMap.compute runs atomically per key, so concurrent merges into the same
        // node do not lose attributes.
        nodes.compute(agentId, (id, existing) -> {
            if (existing == null) {
                // attributes must be non-null; the HashMap copy constructor throws on null.
                return new Node(agentId, new HashMap<>(attributes));
            }
            // 合并属性
            Map<String, Object> merged = new HashMap<>(existing.attributes());
            // Incoming values win on shared keys. Example: existing {role: a, x: 1} merged with
            // {x: 2} gives {role: a, x: 2}.
            merged.putAll(attributes);
            return new Node(agentId, merged);
        });
    }

    /**
     * 判断节点是否存在。
     *
     * @param agentId 智能体标识
     * @return 若节点存在则为 true
     */
    public boolean hasNode(String agentId) {
        return nodes.containsKey(agentId);
    }

    /**
     * 获取节点信息。
     *
     * @param agentId 智能体标识
     * @return 节点 Optional
     */
    public Optional<Node> getNode(String agentId) {
        return Optional.ofNullable(nodes.get(agentId));
    }

    /**
     * 获取所有节点标识。
     *
     * @return 不可变节点标识集合
     */
    public Set<String> getNodeIds() {
        // The result is a read-only view of the live key set, so it reflects later additions
        // rather than a snapshot.
        return Collections.unmodifiableSet(nodes.keySet());
    }

    /**
     * 获取图的节点数量。
     *
     * @return 节点数量
     */
    public int nodeCount() {
        return nodes.size();
    }

    /**
     * 向图中添加一条有向边。
     *
     * <p>默认权重为 1.0。若同类型同方向边已存在，则替换。
     *
     * @param from 起始智能体标识
     * @param to   目标智能体标识
     * @param type 交互类型
     */
    public void addEdge(String from, String to, String type) {
        addEdge(from, to, type, 1.0);
    }

    /**
     * 向图中添加一条有向边。
     *
     * <p>若同类型同方向边已存在，则替换其权重。
     * 若起始节点或目标节点不存在，会自动创建。
     *
     * @param from   起始智能体标识
     * @param to     目标智能体标识
     * @param type   交互类型
     * @param weight 边权重
     */
    public void addEdge(String from, String to, String type, double weight) {
        Objects.requireNonNull(from, "from required");
        Objects.requireNonNull(to, "to required");
        Objects.requireNonNull(type, "type required");

        // 自动创建不存在的节点
        nodes.putIfAbsent(from, new Node(from, Map.of()));
        nodes.putIfAbsent(to, new Node(to, Map.of()));

        // The inner maps are created on first use. put replaces any edge of the same type
        // wholesale, weight included, and edges of other types between the same pair are kept.
        // Edges created here always carry empty attributes.
        adjacency.computeIfAbsent(from, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(to, k -> new ConcurrentHashMap<>())
                .put(type, new Edge(from, to, weight, type, Map.of()));
    }

    /**
     * 递增边的权重。
     *
     * <p>若边不存在，则创建权重为 1.0 的新边。
     * 若边已存在，则在现有权重基础上增加 1.0。
     *
     * @param from 起始智能体标识
     * @param to   目标智能体标识
     * @param type 交互类型
     */
    public void incrementEdge(String from, String to, String type) {
        Objects.requireNonNull(from, "from required");
        Objects.requireNonNull(to, "to required");
        Objects.requireNonNull(type, "type required");

        nodes.putIfAbsent(from, new Node(from, Map.of()));
        nodes.putIfAbsent(to, new Node(to, Map.of()));

        adjacency.computeIfAbsent(from, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(to, k -> new ConcurrentHashMap<>())
                .compute(type, (t, existing) -> {
                    // Example: two increments on a new edge give 1.0 and then 2.0. After addEdge
                    // with weight 5.0, one increment gives 6.0.
                    double newWeight = existing != null ? existing.weight() + 1.0 : 1.0;
                    return new Edge(from, to, newWeight, type, Map.of());
                });
    }

    /**
     * 获取图中所有边。
     *
     * @return 不可变边列表
     */
    public List<Edge> getEdges() {
        // Builds a fresh snapshot by walking all three levels. The order follows hash-map
        // iteration, not insertion.
        List<Edge> edges = new ArrayList<>();
        for (var fromEntry : adjacency.entrySet()) {
            for (var toEntry : fromEntry.getValue().entrySet()) {
                edges.addAll(toEntry.getValue().values());
            }
        }
        return Collections.unmodifiableList(edges);
    }

    /**
     * 获取从指定节点出发的边。
     *
     * @param agentId 起始智能体标识
     * @return 不可变边列表
     */
    public List<Edge> getEdgesFrom(String agentId) {
        List<Edge> edges = new ArrayList<>();
        // An agent with no outgoing edges, or an unknown agent, gives an empty list.
        var fromMap = adjacency.get(agentId);
        if (fromMap != null) {
            for (var toEntry : fromMap.entrySet()) {
                edges.addAll(toEntry.getValue().values());
            }
        }
        return Collections.unmodifiableList(edges);
    }

    /**
     * 获取指向指定节点的边。
     *
     * @param agentId 目标智能体标识
     * @return 不可变边列表
     */
    public List<Edge> getEdgesTo(String agentId) {
        List<Edge> edges = new ArrayList<>();
        // Incoming edges are not indexed, so every source's target map is probed.
        for (var fromEntry : adjacency.entrySet()) {
            var typeMap = fromEntry.getValue().get(agentId);
            if (typeMap != null) {
                edges.addAll(typeMap.values());
            }
        }
        return Collections.unmodifiableList(edges);
    }

    /**
     * 获取特定边。
     *
     * @param from 起始智能体标识
     * @param to   目标智能体标识
     * @param type 交互类型
     * @return 边 Optional
     */
    public Optional<Edge> getEdge(String from, String to, String type) {
        // A missing level at any of the three steps gives an empty result.
        var fromMap = adjacency.get(from);
        if (fromMap == null) return Optional.empty();
        var toMap = fromMap.get(to);
        if (toMap == null) return Optional.empty();
        return Optional.ofNullable(toMap.get(type));
    }

    /**
     * 获取图中边的总数。
     *
     * @return 边总数
     */
    public int edgeCount() {
        int count = 0;
        for (var fromEntry : adjacency.entrySet()) {
            for (var toEntry : fromEntry.getValue().entrySet()) {
                // Counts typed edges, so two types between the same pair count as two.
                count += toEntry.getValue().size();
            }
        }
        return count;
    }

    /**
     * 计算节点的入度（所有入边的权重之和）。
     *
     * @param agentId 智能体标识
     * @return 入度
     */
    public double getInDegree(String agentId) {
        // In-degree is weighted, not a count. Edges of weight 1 and 3 into the same node give 4.0.
        double sum = 0;
        for (var fromEntry : adjacency.entrySet()) {
            var typeMap = fromEntry.getValue().get(agentId);
            if (typeMap != null) {
                for (Edge edge : typeMap.values()) {
                    sum += edge.weight();
                }
            }
        }
        return sum;
    }

    /**
     * 计算节点的出度（所有出边的权重之和）。
     *
     * @param agentId 智能体标识
     * @return 出度
     */
    public double getOutDegree(String agentId) {
        double sum = 0;
        var fromMap = adjacency.get(agentId);
        if (fromMap != null) {
            for (var toEntry : fromMap.entrySet()) {
                for (Edge edge : toEntry.getValue().values()) {
                    sum += edge.weight();
                }
            }
        }
        return sum;
    }

    /**
     * 获取节点的邻居（出边目标与入边来源）。
     *
     * @param agentId 智能体标识
     * @return 不可变邻居标识集合
     */
    public Set<String> getNeighbors(String agentId) {
        Set<String> neighbors = new HashSet<>();
        var fromMap = adjacency.get(agentId);
        if (fromMap != null) {
            // Targets of outgoing edges are added first, then sources of incoming ones. The set
            // merges a node linked in both directions, and a self-loop makes agentId its own
            // neighbour.
            neighbors.addAll(fromMap.keySet());
        }
        for (var fromEntry : adjacency.entrySet()) {
            if (fromEntry.getValue().containsKey(agentId)) {
                neighbors.add(fromEntry.getKey());
            }
        }
        return Collections.unmodifiableSet(neighbors);
    }

    /**
     * 导出为 DOT 格式（Graphviz）。
     *
     * @return DOT 格式字符串
     */
    public String toDotFormat() {
        StringBuilder sb = new StringBuilder();
        sb.append("digraph AgentInteractions {\n");
        sb.append("  rankdir=LR;\n");
        sb.append("  node [shape=ellipse];\n");
        sb.append("  \n");

        // 添加节点
        for (String nodeId : nodes.keySet()) {
            // Every node is emitted, including ones without edges, and IDs are quoted so names
            // with spaces or symbols stay single DOT identifiers.
            sb.append("  \"").append(escapeQuotes(nodeId)).append("\" [label=\"")
                    .append(escapeQuotes(nodeId)).append("\"];\n");
        }

        // 计算最大权重用于边宽度缩放
        double maxWeight = 0;
        List<Edge> allEdges = getEdges();
        for (Edge edge : allEdges) {
            if (edge.weight() > maxWeight) {
                maxWeight = edge.weight();
            }
        }

        // 添加边
        if (!allEdges.isEmpty()) {
            sb.append("  \n");
            for (Edge edge : allEdges) {
                // Widths scale linearly to a maximum of 5. Example: with a maximum weight of 10,
                // an edge of weight 4 gets 2.0. If every weight is zero or less, each edge gets 1.
                double penwidth = maxWeight > 0 ? (edge.weight() / maxWeight) * 5 : 1;
                sb.append("  \"").append(escapeQuotes(edge.from())).append("\" -> \"")
                        .append(escapeQuotes(edge.to())).append("\" ")
                        .append("[label=\"").append(escapeQuotes(edge.type()))
                        .append(" (").append((int) edge.weight()).append(")\", ")
                        .append("penwidth=").append(String.format(Locale.ROOT, "%.1f", penwidth)).append("];\n");
            }
        }

        sb.append("}\n");
        return sb.toString();
    }

    /**
     * 导出为字典表示（用于 JSON 序列化）。
     *
     * @return Map，含 nodes 和 edges 两个键
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps nodes before edges and each entry's fields in insertion order. An
        // attributes key appears only when non-empty, and is copied so changes to the result do
        // not reach the graph's maps.
        Map<String, Object> result = new LinkedHashMap<>();

        // 节点列表
        List<Map<String, Object>> nodeList = new ArrayList<>();
        for (Node node : nodes.values()) {
            Map<String, Object> nodeMap = new LinkedHashMap<>();
            nodeMap.put("agentId", node.agentId());
            if (!node.attributes().isEmpty()) {
                nodeMap.put("attributes", new HashMap<>(node.attributes()));
            }
            nodeList.add(nodeMap);
        }
        result.put("nodes", nodeList);

        // 边列表
        List<Map<String, Object>> edgeList = new ArrayList<>();
        for (Edge edge : getEdges()) {
            Map<String, Object> edgeMap = new LinkedHashMap<>();
            edgeMap.put("from", edge.from());
            edgeMap.put("to", edge.to());
            edgeMap.put("weight", edge.weight());
            edgeMap.put("type", edge.type());
            if (!edge.attributes().isEmpty()) {
                edgeMap.put("attributes", new HashMap<>(edge.attributes()));
            }
            edgeList.add(edgeMap);
        }
        result.put("edges", edgeList);

        return result;
    }

    /**
     * 清空图中所有节点和边。
     */
    public void clear() {
        nodes.clear();
        adjacency.clear();
    }

    /**
     * 转义字符串中的双引号。
     *
     * @param s 原始字符串
     * @return 转义后的字符串
     */
    private static String escapeQuotes(String s) {
        // Each double quote becomes backslash-quote, which is how a DOT quoted ID carries a
        // literal quote.
        return s.replace("\"", "\\\"");
    }
}
