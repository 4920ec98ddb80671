package com.zalsavan.coordination.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the flow DSL into a {@link FlowGraph}.
 *
 * Syntax:
 *   - Agents are separated by {@code ->} to show dependencies (left runs before right).
 *   - Agents in parentheses separated by commas run in parallel:
 *     {@code (a1, a2) -> a3} means a1 and a2 run in parallel, then a3.
 *
 * Examples:
 *   - "a1 -> a2 -> a3"              → strict sequence
 *   - "(a1, a2) -> a3"              → a1, a2 parallel; a3 after both
 *   - "a1 -> (a2, a3) -> a4"        → a2, a3 parallel; a4 after both
 *   - "(a1, a2) -> (a3, a4)"        → cross-layer parallel edges
 *   - "preprocess -> (classify, extract) -> aggregate"
 *
 * The DSL is a thin wrapper over the graph: it does not introduce additional
 * semantics. Left/right adjacency is the dependency graph.
 */
public final class FlowDSL {

    private FlowDSL() {}

    private static final Pattern ARROW = Pattern.compile("\\s*->\\s*");
    private static final Pattern GROUP = Pattern.compile("\\(([^)]+)\\)");

    /**
     * Parse a flow definition string into a FlowGraph.
     *
     * @throws FlowParseException if the flow is malformed
     */
    public static FlowGraph parse(String flow) {
        if (flow == null || flow.isBlank()) {
            throw new FlowParseException("Flow definition is empty");
        }

        String[] stages = ARROW.split(flow.trim(), -1);
        if (stages.length < 2) {
            throw new FlowParseException("Flow must have at least two stages separated by '->'");
        }

        FlowGraph graph = new FlowGraph();
        List<String> previousNodes = null;

        for (String stage : stages) {
            List<String> currentNodes = parseStage(stage.trim());
            if (currentNodes.isEmpty()) {
                throw new FlowParseException("Empty stage in flow: '" + stage + "'");
            }

            // Register nodes
            for (String node : currentNodes) {
                graph.addNode(node);
            }

            // Connect previous to current (fan-out or fan-in)
            if (previousNodes != null) {
                for (String from : previousNodes) {
                    for (String to : currentNodes) {
                        graph.addEdge(from, to);
                    }
                }
            }

            previousNodes = currentNodes;
        }

        graph.validate();
        return graph;
    }

    private static List<String> parseStage(String stage) {
        // Check for parenthesized group
        Matcher groupMatcher = GROUP.matcher(stage);
        if (groupMatcher.matches()) {
            stage = groupMatcher.group(1);
        }

        // Split by comma and trim
        List<String> nodes = new ArrayList<>();
        for (String part : stage.split(",")) {
            String trimmed = part.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                if (!trimmed.matches("[a-z0-9_-]+")) {
                    throw new FlowParseException(
                        "Invalid agent name: '" + trimmed + "'. Only lowercase alphanumeric, hyphens, and underscores allowed."
                    );
                }
                nodes.add(trimmed);
            }
        }
        return nodes;
    }

    /**
     * Exception thrown when parsing fails.
     */
    public static final class FlowParseException extends RuntimeException {
        public FlowParseException(String message) {
            super(message);
        }
    }
}
