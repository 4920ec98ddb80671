package com.zalsavan.coordination.streaming;

/**
 * Strategies for handling backpressure when a streaming channel's
 * buffer is full.
 */
public enum BackpressureStrategy {

    /** Block the producer until space is available. */
    BLOCK,

    /** Drop the oldest buffered item to make room. */
    DROP_OLDEST,

    /** Drop the new item (reject the emission). */
    DROP_NEWEST,

    /** Throw an exception when the buffer is full. */
    ERROR
}
