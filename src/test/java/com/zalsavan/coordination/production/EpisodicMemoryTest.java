/*
 * Records task episodes in a bounded memory and queries them by task-type text, by agent and by
 * outcome. Reaching capacity drops the oldest entries, and text and outcome matching ignore case.
 * Results come newest first, cut to the given limit.
 */
package com.zalsavan.coordination.production;

import com.zalsavan.coordination.production.EpisodicMemory.Episode;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EpisodicMemoryTest {

    static List<String> ids(List<Episode> episodes) {
        return episodes.stream().map(Episode::taskId).toList();
    }

    @Test
    void keepsTheNewestEpisodesAndFindsSimilarOnes() {
        EpisodicMemory memory = new EpisodicMemory(2);
        memory.record(Episode.of("t1", "a", "code-review", "success", null));
        memory.record(Episode.of("t2", "a", "code-gen", "success", null));
        memory.record(Episode.of("t3", "b", "code-review", "failure", null));

        // Capacity 2 evicts t1, the oldest episode.
        assertEquals(List.of("t2", "t3"), ids(memory.all()));
        // review matches t3's code-review as part of the task type; t1 would also match, but it
        // has been evicted.
        assertEquals(List.of("t3"), ids(memory.querySimilar("review", 5)));
    }

    @Test
    void queriesReturnNewestFirstUpToTheLimit() {
        EpisodicMemory memory = new EpisodicMemory(10);
        // Fixed timestamps one second apart pin down the newest-first order.
        Instant t = Instant.parse("2025-01-01T00:00:00Z");
        memory.record(new Episode("t1", "a", "Code-Review", "SUCCESS", null, t));
        memory.record(new Episode("t2", "b", "review", "failure", null, t.plusSeconds(1)));
        memory.record(new Episode("t3", "a", "deploy", "success", null, t.plusSeconds(2)));

        assertEquals(List.of("t2", "t1"), ids(memory.querySimilar("REVIEW", 5)));
        assertEquals(List.of("t3"), ids(memory.queryByAgent("a", 1)));
        assertEquals(List.of("t3", "t1"), ids(memory.queryByOutcome("success", 5)));
    }
}
