/*
 * Solves a task by splitting it once, solving the two parts with a stub agent and aggregating the
 * results, then checks the order of the trace.
 */
package com.zalsavan.coordination.roma;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecursiveTaskSolverTest {

    @Test
    void decomposesSolvesVerifiesAndAggregates() {
        // The stub answers AGG to aggregation prompts and wraps any other prompt in sol(...).
        Agent solver = new Agent("s", "s", new StubLLMClient("s",
                p -> p.startsWith("Aggregate these sub-task results") ? "AGG" : "sol(" + p + ")"));
        var result = RecursiveTaskSolver.builder().solver(solver)
                .decomposer((task, depth) -> depth == 0 ? List.of("t.1", "t.2") : List.of())
                .atomizer(Atomizer.depthBased(1)).verifier(Verifier.alwaysAccept()).build().solve("t");
        assertTrue(result.success());
        assertEquals("AGG", result.output());
        // Each part is solved and verified at depth 1 before the aggregate is built and verified
        // at depth 0.
        assertEquals(List.of("DECOMPOSED@0", "SOLVED@1", "VERIFIED@1", "SOLVED@1", "VERIFIED@1", "AGGREGATED@0", "VERIFIED@0"),
                result.traces().stream().map(t -> t.type() + "@" + t.depth()).toList());
    }
}
