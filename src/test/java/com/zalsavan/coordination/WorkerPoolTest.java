/*
 * Drives a worker pool through round-robin selection, load tracking by task id, statistics, status
 * text and worker removal.
 */
package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkerPoolTest {

    @Test
    void roundRobinsAndTracksLoad() {
        WorkerPool pool = new WorkerPool("p");
        pool.addWorker(new Agent("w1", "w1", new StubLLMClient("w1")));
        pool.addWorker(new Agent("w2", "w2", new StubLLMClient("w2")));

        assertEquals("w1", pool.getNextWorker().id());
        assertEquals("w2", pool.getNextWorker().id());
        assertEquals("w1", pool.getNextWorker().id());

        pool.taskStarted("w1", "t1");
        // With task t1 running on w1, w2 has the lower load and is picked.
        assertEquals("w2", pool.getLeastLoadedWorker().id());
        pool.taskCompleted("w1", "t1");
        pool.taskCompleted("w1", "t1"); // a second completion of the same task is not counted
        WorkerPool.PoolStatistics stats = pool.getStatistics();
        // Only the first completion of t1 is counted, so active tasks drop to 0 and the completed
        // total is 1.
        assertEquals(0, stats.getActiveTasks());
        assertEquals(1, stats.getTotalTasksCompleted());
        // ids shorter than 8 characters
        assertEquals("WorkerStatus{workerId='w1...', active=0, completed=1}", pool.getWorkerStatus("w1").toString());

        assertTrue(pool.removeWorker("w1"));
        // With w1 gone the rotation holds only w2; once both are removed getNextWorker returns
        // null.
        assertEquals("w2", pool.getNextWorker().id());
        assertTrue(pool.removeWorker("w2"));
        assertNull(pool.getNextWorker());
    }
}
