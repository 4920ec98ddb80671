/*
 * Checks that the queue hands out higher priority first, breaks ties by the older timestamp, and
 * returns null from a timed dequeue once it is empty.
 */
package com.zalsavan.coordination;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TaskQueueTest {

    @Test
    void dequeuesHigherPriorityFirstThenOlderFirst() throws InterruptedException {
        Instant t0 = Instant.parse("2024-01-01T00:00:00Z");
        Task low = new Task("low", 1, t0);
        Task highLate = new Task("high-late", 5, t0.plusSeconds(2));
        Task highEarly = new Task("high-early", 5, t0.plusSeconds(1));
        TaskQueue queue = new TaskQueue("q");
        queue.enqueue(low);
        // highLate goes in before highEarly, so the order seen comes from the timestamps, not from
        // insertion order.
        queue.enqueue(highLate);
        queue.enqueue(highEarly);
        assertSame(highEarly, queue.dequeue());
        assertSame(highLate, queue.dequeue());
        assertSame(low, queue.dequeue(1, TimeUnit.SECONDS));
        assertNull(queue.dequeue(10, TimeUnit.MILLISECONDS));
    }
}
