/*
 * Exercises StreamingChannel and AgentStreamBridge through their public calls. It covers emits
 * into bounded buffers under each BackpressureStrategy, map/filter chains whose subscribers run
 * off the test thread, completion and close reaching derived channels, and a bridge that owns
 * named channels. Asynchronous delivery is awaited with a CountDownLatch capped at five seconds,
 * so a lost completion shows up as a false await rather than a hung test.
 */
package com.zalsavan.coordination.streaming;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class StreamingChannelTest {

    /**
     * Every channel built here shares a 20 ms offer timeout, which bounds how long a full BLOCK
     * channel waits before emit gives up.
     */
    static <T> StreamingChannel<T> channel(int size, BackpressureStrategy strategy) {
        return StreamingChannel.<T>builder().bufferSize(size).backpressure(strategy)
                .offerTimeout(Duration.ofMillis(20)).build();
    }

    @Test
    void dropNewestRejectsWhenTheBufferIsFull() {
        StreamingChannel<Integer> ch = channel(2, BackpressureStrategy.DROP_NEWEST);

        // With room for two, the third emit is refused: DROP_NEWEST returns false for the incoming
        // item and counts exactly one drop.
        assertEquals(List.of(true, true, false), List.of(ch.emit(1), ch.emit(2), ch.emit(3)));
        assertEquals(1, ch.droppedCount());
        ch.close();
    }

    @Test
    void mappedAndFilteredStreamDeliversThenCompletes() throws InterruptedException {
        StreamingChannel<String> source = StreamingChannel.<String>builder().build();
        // The derived channel runs on its own thread (see the close test below), so delivered
        // items go into a thread-safe list and completion is awaited through the latch.
        List<String> got = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Trace: 'info a' becomes 'INFO A' and fails the filter, while 'warning b' becomes
        // 'WARNING B' and passes, so exactly one item arrives before completion reaches the end of
        // the chain.
        source.map(s -> s.toUpperCase()).filter(s -> s.contains("WARNING"))
                .subscribe(got::add).onComplete(done::countDown);

        source.emit("info a");
        source.emit("warning b");
        source.complete();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("WARNING B"), got);
        // Once complete() has run, emit throws instead of quietly accepting the item.
        assertThrows(IllegalStateException.class, () -> source.emit("late"));
    }

    @Test
    void closingTheSourceCompletesTheDerivedChannelAndEndsItsThread() throws InterruptedException {
        StreamingChannel<String> source = StreamingChannel.<String>builder().id("closed-source").build();
        CountDownLatch done = new CountDownLatch(1);
        source.map(s -> s).subscribe(s -> { }).onComplete(done::countDown);

        source.close();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only a thread named after the source id plus '-mapped' is checked; if it has already
        // exited, it is absent from the map and the loop asserts nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("stream-channel-closed-source-mapped")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    void otherStrategiesWhenFull() {
        StreamingChannel<Integer> oldest = channel(2, BackpressureStrategy.DROP_OLDEST);
        // The non-short-circuit & makes all three emits run even if one returned false;
        // DROP_OLDEST accepts each of them although the buffer holds only two.
        assertTrue(oldest.emit(1) & oldest.emit(2) & oldest.emit(3));
        assertEquals(new StreamingChannel.ChannelMetrics(oldest.id(), 3, 1, 2, 2, 0, false), oldest.metrics());

        StreamingChannel<Integer> error = channel(1, BackpressureStrategy.ERROR);
        error.emit(1);
        assertThrows(StreamingChannel.BufferOverflowException.class, () -> error.emit(2));

        StreamingChannel<Integer> block = channel(1, BackpressureStrategy.BLOCK);
        block.emit(1);
        // The single slot is still occupied, so BLOCK returns false once the offer timeout passes.
        assertFalse(block.emit(2));
        List.of(oldest, error, block).forEach(StreamingChannel::close);
        assertThrows(IllegalStateException.class, () -> block.emit(3));
    }

    @Test
    void bridgeDeliversOnNamedChannels() throws InterruptedException {
        try (AgentStreamBridge bridge = new AgentStreamBridge()) {
            StreamingChannel<String> logs = bridge.createChannel("logs", String.class);
            CountDownLatch got = new CountDownLatch(1);
            bridge.subscribe("logs", String.class, s -> got.countDown());
            logs.emit("started");

            assertTrue(got.await(5, TimeUnit.SECONDS));
            // Channel names are unique within a bridge, and subscribing to an unknown name throws
            // rather than creating the channel.
            assertThrows(IllegalStateException.class, () -> bridge.createChannel("logs", String.class));
            assertThrows(IllegalStateException.class, () -> bridge.subscribe("none", String.class, s -> { }));
            bridge.removeChannel("logs");
            assertTrue(logs.isClosed());
            assertNull(bridge.getChannel("logs", String.class));
            StreamingChannel<Integer> other = bridge.createChannel("n", Integer.class);
            // Closing the bridge closes the channel it still holds and refuses new ones; the
            // try-with-resources then closes it a second time.
            bridge.close();
            assertTrue(other.isClosed());
            assertThrows(IllegalStateException.class, () -> bridge.createChannel("x", String.class));
        }
    }
}
