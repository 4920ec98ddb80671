/*
 * Checks that a ResultAggregator expecting 2 results completes only once two distinct task ids
 * have reported. The second result for t2 replaces its failure instead of counting again, so the
 * statistics show 2 collected and 2 successful.
 */
package com.zalsavan.coordination;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ResultAggregatorTest {

    @Test
    void countsEachTaskOnceAndKeepsTheLatestResult() throws InterruptedException {
        ResultAggregator aggregator = new ResultAggregator("agg", 2);
        aggregator.addResult(TaskResult.success("t1", "w1", "r1").build());
        // With only one of the two results in, the wait times out and returns false.
        assertFalse(aggregator.awaitCompletion(10, TimeUnit.MILLISECONDS));
        aggregator.addResult(TaskResult.failure("t2", "w2", "boom").build());
        aggregator.addResult(TaskResult.success("t2", "w2", "r2").build());

        assertTrue(aggregator.awaitCompletion(1, TimeUnit.SECONDS));
        assertTrue(aggregator.isComplete());
        ResultAggregator.AggregationStatistics stats = aggregator.getStatistics();
        assertEquals(2, stats.getCollected());
        assertEquals(2, stats.getSuccessful());
        assertEquals("r2", aggregator.getResult("t2").getResult());
    }
}
