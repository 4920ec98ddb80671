package com.zalsavan.state;

import java.util.Map;

/**
 * Stores checkpoints of a thread's state. Handed in by the caller.
 */
public interface Checkpointer {

    /**
     * Stores a checkpoint.
     */
    void put(String threadId, String checkpointId, Map<String, Object> state, Map<String, Object> metadata);

    /**
     * Returns a checkpoint, or null if there is none.
     *
     * @param checkpointId the checkpoint, or null for the latest
     */
    CheckpointTuple getTuple(String threadId, String checkpointId);

    /**
     * A stored checkpoint.
     */
    record CheckpointTuple(String threadId, String checkpointId,
                           Map<String, Object> state, Map<String, Object> metadata) {
    }
}
