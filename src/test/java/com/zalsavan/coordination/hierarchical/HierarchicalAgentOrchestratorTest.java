/*
 * Checks a three-level orchestrator: a strategic agent splits the goal into goals, a tactical
 * agent splits each goal into operations, and a worker pool runs the operations. Each
 * dash-prefixed line in a stub's reply becomes one task, as the counts show: two goals times two
 * operations give four leaf tasks. The busy set records which workers ran. The second test checks
 * that a slow worker makes the run fail once the timeout passes.
 */
package com.zalsavan.coordination.hierarchical;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.WorkerPool;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

class HierarchicalAgentOrchestratorTest {

    @Test
    @SuppressWarnings("unchecked")
    void decomposesAGoalAndSpreadsOperationsOverThePool() {
        Set<String> busy = ConcurrentHashMap.newKeySet();
        WorkerPool pool = new WorkerPool("ops");
        for (String id : List.of("W1", "W2")) {
            pool.addWorker(new Agent(id, id, new StubLLMClient(id, p -> {
                busy.add(id);
                // Each worker call takes 50 ms, and the test expects both workers to have taken
                // operations by the end.
                try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return "done";
            })));
        }
        HierarchicalResult result = HierarchicalAgentOrchestrator.builder()
                .strategicAgent(new Agent("S", "S", new StubLLMClient("S", p -> "- G1\n- G2")))
                .tacticalAgent(new Agent("T", "T", new StubLLMClient("T", p -> "- op1\n- op2")))
                .operationalAgents(pool).build().execute("goal");

        assertEquals(HierarchicalResult.Status.SUCCESS, result.status());
        assertEquals(2, result.tacticalTaskCount());
        assertEquals(4, result.operationalTaskCount());
        // The task tree nests maps: the root's subtasks are the tactical tasks, and their own
        // subtasks are the operational leaves with level, status and result entries.
        var tactical = (List<Map<String, Object>>) result.taskTree().get("subtasks");
        var leaves = tactical.stream().flatMap(t -> ((List<Map<String, Object>>) t.get("subtasks")).stream()).toList();
        assertEquals(4, leaves.size());
        leaves.forEach(leaf -> assertEquals(List.of("operational", "COMPLETED", "done"),
                List.of(leaf.get("level"), leaf.get("status"), leaf.get("result"))));
        assertEquals(4, pool.getStatistics().getTotalTasksCompleted());
        // No task may still be counted as active once execute has returned.
        assertEquals(0, pool.getStatistics().getActiveTasks());
        assertEquals(Set.of("W1", "W2"), busy);
    }

    @Test
    void parallelOperationsFailTheRunAfterTheTimeout() {
        WorkerPool pool = new WorkerPool("ops");
        pool.addWorker(new Agent("W", "W", new StubLLMClient("W", p -> {
            // Each operation takes a second, ten times the 100 ms timeout set on the builder.
            try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return "done";
        })));
        HierarchicalResult result = HierarchicalAgentOrchestrator.builder()
                .strategicAgent(new Agent("S", "S", new StubLLMClient("S", p -> "- G1")))
                .operationalAgents(pool).timeout(Duration.ofMillis(100)).build().execute("goal");
        assertEquals(HierarchicalResult.Status.FAILED, result.status());
        // The run must report failure well before the one-second worker would finish, so execute
        // does not wait out the slow operation.
        assertTrue(result.duration().toMillis() < 1000, result.duration().toString());
    }
}
