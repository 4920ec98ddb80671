/*
 * Checks that the flow DSL turns an arrow chain with parenthesised parallel stages into a graph,
 * and rejects cycles and malformed text.
 */
package com.zalsavan.coordination.flow;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class FlowDSLTest {

    @Test
    void parsesParallelStagesIntoAGraph() {
        // Fan-out and fan-in give 4 edges, preprocess to classify and extract and each of those to
        // aggregate; names are lower-cased, so "Extract" becomes "extract".
        FlowGraph graph = FlowDSL.parse("preprocess -> (classify, Extract) -> aggregate");

        assertEquals(4, graph.nodes().size());
        assertEquals(4, graph.edgeCount());
        assertEquals(List.of("preprocess"), graph.roots());
        assertEquals(List.of("aggregate"), graph.leaves());
        assertEquals(List.of("preprocess", "classify", "extract", "aggregate"), graph.topologicalOrder());
        assertEquals(Set.of("classify", "extract"), graph.predecessors("aggregate"));
    }

    @Test
    void refusesCyclesAndMalformedFlows() {
        FlowDSL.FlowParseException cycle = assertThrows(FlowDSL.FlowParseException.class, () -> FlowDSL.parse("a -> b -> a"));
        assertEquals("Cycle detected involving: [a, b]", cycle.getMessage());
        // A single name with no arrow, two names with no separator, a trailing arrow and blank
        // input are all parse errors.
        assertThrows(FlowDSL.FlowParseException.class, () -> FlowDSL.parse("a"));
        assertThrows(FlowDSL.FlowParseException.class, () -> FlowDSL.parse("a -> b c"));
        assertThrows(FlowDSL.FlowParseException.class, () -> FlowDSL.parse("a -> b ->"));
        assertThrows(FlowDSL.FlowParseException.class, () -> FlowDSL.parse(" "));
    }
}
