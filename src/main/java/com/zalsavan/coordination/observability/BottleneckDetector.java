/*
 * Reads one InteractionGraph and reports structural problems as Bottleneck records. Each check
 * derives a mean over the nodes or edges, compares every item against a multiple of that mean, and
 * returns an empty list when there are too few items or the mean is zero. detect runs the five
 * checks in a fixed order with the default thresholds and joins their results. getHealthScore
 * folds the output of detect into a single score. isConnected is a breadth-first search over a
 * subset of nodes that treats edges as undirected; the single-point-of-failure check relies on it.
 */
package com.zalsavan.coordination.observability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓶颈检测引擎。
 *
 * <p>基于交互图分析多智能体系统中的结构性瓶颈，包括过载节点、
 * 单点故障、空闲节点、通信热点以及负载不均衡等问题。
 *
 * <p>检测项目与默认阈值：
 * <ul>
 *   <li>过载检测：入度超过平均入度的 2.0 倍</li>
 *   <li>空闲检测：出度低于平均出度的 0.1 倍</li>
 *   <li>通信热点：权重超过平均权重的 3.0 倍</li>
 *   <li>负载不均衡：最大最小活动度比值超过 2.0</li>
 * </ul>
 *
 * <p>所有检测方法均为只读遍历，不修改交互图状态。
 *
 * @see InteractionGraph
 */
public class BottleneckDetector {

    private static final Logger logger = LoggerFactory.getLogger(BottleneckDetector.class);

    /** 默认过载阈值倍数（相对于平均入度）。 */
    private static final double DEFAULT_OVERLOAD_THRESHOLD = 2.0;

    /** 默认空闲阈值比例（相对于平均出度）。 */
    private static final double DEFAULT_IDLE_THRESHOLD = 0.1;

    /** 默认通信热点阈值倍数（相对于平均边权重）。 */
    private static final double DEFAULT_HOTSPOT_THRESHOLD = 3.0;

    /** 默认负载不均衡阈值（最大/最小活动度比值）。 */
    private static final double DEFAULT_VARIANCE_THRESHOLD = 2.0;

    /**
     * Held by reference and only read, so every call sees the graph as it is at that moment.
     */
    private final InteractionGraph graph;

    /**
     * 瓶颈类型枚举。
     */
    public enum BottleneckType {
        /** 节点过载，入度过高。 */
        OVERLOADED,
        /** 单点故障，节点移除后导致图断连。 */
        SINGLE_POINT_FAILURE,
        /** 空闲节点，活动度异常低。 */
        IDLE,
        /** 通信热点，边权重异常高。 */
        COMMUNICATION_HOT_SPOT,
        /** 负载不均衡，节点间活动度差异过大。 */
        UNBALANCED_LOAD
    }

    /**
     * 瓶颈描述记录。
     *
     * @param agentId     涉及的智能体标识（或边描述如 "from -> to"）
     * @param type        瓶颈类型
     * @param severity    严重度 [0.0, 1.0]
     * @param description 详细描述
     */
    public record Bottleneck(
            String agentId,
            BottleneckType type,
            double severity,
            String description
    ) {
        /**
         * 校验瓶颈描述记录的构造参数。
         */
        public Bottleneck {
            // Only nulls are rejected here; each detector computes and bounds its own severity.
            // Hot-spot records put an edge label "from -> to" into agentId.
            Objects.requireNonNull(agentId, "agentId required");
            Objects.requireNonNull(type, "type required");
            Objects.requireNonNull(description, "description required");
        }
    }

    /**
     * 创建瓶颈检测引擎。
     *
     * @param graph 目标交互图，不可为 null
     */
    public BottleneckDetector(InteractionGraph graph) {
        this.graph = Objects.requireNonNull(graph, "graph required");
    }

    /**
     * 执行全量瓶颈检测。
     *
     * <p>依次运行各项检测并合并结果。
     *
     * @return 不可变的瓶颈列表
     */
    public List<Bottleneck> detect() {
        // The order of these calls only sets the order of the combined list; getHealthScore does
        // not depend on it.
        List<Bottleneck> bottlenecks = new ArrayList<>();
        bottlenecks.addAll(detectOverloaded(DEFAULT_OVERLOAD_THRESHOLD));
        bottlenecks.addAll(detectIdle(DEFAULT_IDLE_THRESHOLD));
        bottlenecks.addAll(detectSinglePointsOfFailure());
        bottlenecks.addAll(detectCommunicationHotSpots(DEFAULT_HOTSPOT_THRESHOLD));
        bottlenecks.addAll(detectUnbalancedLoad(DEFAULT_VARIANCE_THRESHOLD));
        return Collections.unmodifiableList(bottlenecks);
    }

    /**
     * 检测过载节点。
     *
     * <p>判定条件：节点的入度 &gt; 平均入度 * thresholdMultiplier。
     *
     * @param thresholdMultiplier 阈值倍数
     * @return 过载节点列表
     */
    public List<Bottleneck> detectOverloaded(double thresholdMultiplier) {
        List<Bottleneck> bottlenecks = new ArrayList<>();
        Set<String> nodeIds = graph.getNodeIds();
        // With a single node the mean equals its own in-degree, so nothing could exceed a multiple
        // of it above 1.
        if (nodeIds.size() < 2) {
            return bottlenecks;
        }

        // 计算平均入度
        double totalInDegree = 0;
        for (String nodeId : nodeIds) {
            totalInDegree += graph.getInDegree(nodeId);
        }
        double meanInDegree = totalInDegree / nodeIds.size();
        // A zero mean means no node has inbound weight, so no node can stand out. Returning early
        // also keeps the severity division below from dividing by zero.
        if (meanInDegree == 0) {
            return bottlenecks;
        }

        double threshold = meanInDegree * thresholdMultiplier;

        for (String nodeId : nodeIds) {
            double inDegree = graph.getInDegree(nodeId);
            if (inDegree > threshold) {
                // 严重度按入度相对平均入度的比例计算
                double severity = Math.min(1.0, inDegree / (meanInDegree * 4));
                bottlenecks.add(new Bottleneck(
                        nodeId,
                        BottleneckType.OVERLOADED,
                        severity,
                        String.format("Agent '%s' in-degree %.1f exceeds threshold %.1f (mean=%.1f)",
                                nodeId, inDegree, threshold, meanInDegree)
                ));
            }
        }

        return bottlenecks;
    }

    /**
     * 检测空闲节点。
     *
     * <p>判定条件：节点的活动度（出度）&lt; 平均出度 * minActivity。
     *
     * @param minActivity 相对于平均出度的最小比例
     * @return 空闲节点列表
     */
    public List<Bottleneck> detectIdle(double minActivity) {
        List<Bottleneck> bottlenecks = new ArrayList<>();
        Set<String> nodeIds = graph.getNodeIds();
        if (nodeIds.size() < 2) {
            return bottlenecks;
        }

        // 计算平均活动度
        double totalOutDegree = 0;
        for (String nodeId : nodeIds) {
            totalOutDegree += graph.getOutDegree(nodeId);
        }
        double meanOutDegree = totalOutDegree / nodeIds.size();
        if (meanOutDegree == 0) {
            return bottlenecks;
        }

        // Example: out-degrees 0, 10, 10, 20 give mean 10 and threshold 1, so only the node with 0
        // is reported, with severity 1 - 0 / 10 = 1.0.
        double threshold = minActivity * meanOutDegree;

        for (String nodeId : nodeIds) {
            double outDegree = graph.getOutDegree(nodeId);
            if (outDegree < threshold) {
                // 严重度按出度低于平均出度的比例计算
                double severity = 1.0 - (meanOutDegree > 0 ? outDegree / meanOutDegree : 0);
                // A node flagged under minActivity m has severity above 1 - m, so above 0.9 with
                // the default of 0.1. The clamp keeps the value within [0, 1].
                severity = Math.max(0, Math.min(1.0, severity));
                bottlenecks.add(new Bottleneck(
                        nodeId,
                        BottleneckType.IDLE,
                        severity,
                        String.format("Agent '%s' out-degree %.1f below threshold %.1f (mean=%.1f)",
                                nodeId, outDegree, threshold, meanOutDegree)
                ));
            }
        }

        return bottlenecks;
    }

    /**
     * 检测单点故障。
     *
     * <p>通过逐一移除节点并检查残余图的连通性来识别关键节点。
     *
     * <p>注意：由于不修改原图，通过临时排除计算的连通性。
     *
     * @return 单点故障节点列表
     */
    public List<Bottleneck> detectSinglePointsOfFailure() {
        List<Bottleneck> bottlenecks = new ArrayList<>();
        Set<String> nodeIds = graph.getNodeIds();
        // With two nodes, removing one leaves a single node, which isConnected always reports as
        // connected, so no result is possible.
        if (nodeIds.size() < 3) {
            return bottlenecks;
        }
        // 原图已不连通时，移除任何节点都不会导致断连
        if (!isConnected(nodeIds)) {
            return bottlenecks;
        }

        // Each candidate costs one breadth-first search over the other nodes, and each step of
        // that search scans all edge sources through getEdgesTo.
        for (String candidate : nodeIds) {
            // 建立临时节点集合（排除候选节点）
            Set<String> remaining = new HashSet<>(nodeIds);
            // The set is copied because getNodeIds returns an unmodifiable view. Example: for the
            // chain A-B-C, removing B leaves {A, C} unconnected, so only B is reported.
            remaining.remove(candidate);
            // 若移除后剩余节点构成的无向图不连通，则候选节点为单点故障
            if (!isConnected(remaining)) {
                double severity = 0.8; // 单点故障固定高严重度
                bottlenecks.add(new Bottleneck(
                        candidate,
                        BottleneckType.SINGLE_POINT_FAILURE,
                        severity,
                        String.format("Removing agent '%s' disconnects the graph", candidate)
                ));
            }
        }

        return bottlenecks;
    }

    /**
     * 检测通信热点。
     *
     * <p>判定条件：边权重 &gt; 平均权重 * thresholdMultiplier。
     *
     * @param thresholdMultiplier 阈值倍数
     * @return 通信热点列表
     */
    public List<Bottleneck> detectCommunicationHotSpots(double thresholdMultiplier) {
        List<Bottleneck> bottlenecks = new ArrayList<>();
        List<InteractionGraph.Edge> edges = graph.getEdges();
        // With one edge the mean equals its weight, so it can never exceed a multiple of itself
        // above 1.
        if (edges.size() < 2) {
            return bottlenecks;
        }

        // 计算平均边权重
        double totalWeight = 0;
        for (InteractionGraph.Edge edge : edges) {
            totalWeight += edge.weight();
        }
        double meanWeight = totalWeight / edges.size();
        if (meanWeight == 0) {
            return bottlenecks;
        }

        double threshold = meanWeight * thresholdMultiplier;

        for (InteractionGraph.Edge edge : edges) {
            if (edge.weight() > threshold) {
                // Severity reaches 1.0 at six times the mean. Example: nine edges of weight 1 and
                // one of weight 11 give mean 2 and threshold 6; the heavy edge scores 11 / 12,
                // about 0.917.
                double severity = Math.min(1.0, edge.weight() / (meanWeight * 6));
                // Each typed edge is checked on its own, so two types between the same pair can
                // produce two reports with the same label.
                String edgeId = edge.from() + " -> " + edge.to();
                bottlenecks.add(new Bottleneck(
                        edgeId,
                        BottleneckType.COMMUNICATION_HOT_SPOT,
                        severity,
                        String.format("Edge '%s' (%s) weight %.1f exceeds threshold %.1f (mean=%.1f)",
                                edgeId, edge.type(), edge.weight(), threshold, meanWeight)
                ));
            }
        }

        return bottlenecks;
    }

    /**
     * 检测负载不均衡。
     *
     * <p>计算各节点活动度（入度+出度）的最大最小比值，超过阈值则报告。
     *
     * @param maxVarianceRatio 最大最小活动度比值阈值
     * @return 负载不均衡描述列表
     */
    public List<Bottleneck> detectUnbalancedLoad(double maxVarianceRatio) {
        List<Bottleneck> bottlenecks = new ArrayList<>();
        Set<String> nodeIds = graph.getNodeIds();
        if (nodeIds.size() < 2) {
            return bottlenecks;
        }

        double minActivity = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, so a node becomes maxAgent only if its
        // activity is positive. When every activity is zero, minActivity is 0 and the ratio check
        // below makes no report.
        double maxActivity = Double.MIN_VALUE;
        String minAgent = null;
        String maxAgent = null;

        for (String nodeId : nodeIds) {
            // Activity is weighted, so a self-loop's weight is counted in both terms.
            double activity = graph.getInDegree(nodeId) + graph.getOutDegree(nodeId);
            if (activity < minActivity) {
                minActivity = activity;
                minAgent = nodeId;
            }
            if (activity > maxActivity) {
                maxActivity = activity;
                maxAgent = nodeId;
            }
        }

        // Any node with zero activity suppresses the report, since the ratio would be undefined.
        // Example: activities 2, 5, 10 give ratio 5, which exceeds 2, with severity 5 / 6, about
        // 0.833, reported against the busiest node.
        if (minActivity > 0 && (maxActivity / minActivity) > maxVarianceRatio) {
            double ratio = maxActivity / minActivity;
            double severity = Math.min(1.0, ratio / (maxVarianceRatio * 3));
            bottlenecks.add(new Bottleneck(
                    maxAgent,
                    BottleneckType.UNBALANCED_LOAD,
                    severity,
                    String.format("Load imbalance: max activity (%.1f, '%s') / min activity (%.1f, '%s') = %.1f exceeds threshold %.1f",
                            maxActivity, maxAgent, minActivity, minAgent, ratio, maxVarianceRatio)
            ));
        }

        return bottlenecks;
    }

    /**
     * 计算图健康度分数。
     *
     * <p>基于瓶颈数量、严重度和节点总数计算一个 [0.0, 1.0] 的健康评分。
     * 分数越高表示系统健康度越好，无任何瓶颈时为 1.0。
     *
     * @return 健康度分数
     */
    public double getHealthScore() {
        int nodeCount = graph.nodeCount();
        // An empty graph scores 1.0 without running any check.
        if (nodeCount == 0) return 1.0;

        List<Bottleneck> bottlenecks = detect();
        if (bottlenecks.isEmpty()) return 1.0;

        // 计算严重度总和，按节点数归一化
        double severitySum = 0;
        for (Bottleneck b : bottlenecks) {
            severitySum += b.severity();
        }

        // 公式：1.0 - (瓶颈数 * 严重度总和) / (节点数 * 10)
        double score = 1.0 - (bottlenecks.size() * severitySum) / (nodeCount * 10.0);
        // 限制在 [0, 1] 范围内
        return Math.max(0.0, Math.min(1.0, score));
    }

    /**
     * 检查指定节点集合是否构成连通图（无向）。
     *
     * @param nodes 要检查的节点集合
     * @return 若大小为 1、0 或图连通则为 true
     */
    private boolean isConnected(Set<String> nodes) {
        if (nodes.isEmpty()) return true;
        // Any start node works, because connectivity does not depend on where the search begins.
        String start = nodes.iterator().next();
        Set<String> visited = new HashSet<>();
        Queue<String> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            // 查找与当前节点相连的邻居（双向）
            for (InteractionGraph.Edge edge : graph.getEdgesFrom(current)) {
                // The contains test confines the search to the given subset, which is how an
                // excluded candidate is treated as removed. visited.add returns false for nodes
                // already seen, so each node is queued at most once.
                if (nodes.contains(edge.to()) && visited.add(edge.to())) {
                    queue.add(edge.to());
                }
            }
            for (InteractionGraph.Edge edge : graph.getEdgesTo(current)) {
                if (nodes.contains(edge.from()) && visited.add(edge.from())) {
                    queue.add(edge.from());
                }
            }
        }

        // visited only ever holds members of nodes, so equal sizes mean every node was reached.
        return visited.size() == nodes.size();
    }
}
