package com.zalsavan.coordination.handoff;

import java.util.Map;

/**
 * What one agent hands to another: the task, its payload and metadata, and the
 * handoff it descends from.
 *
 * @param taskId          id of the task being handed off
 * @param payload         task data; {@link HandoffChain} puts the previous step's output under "previousOutput"
 * @param metadata        caller metadata, passed along unchanged
 * @param parentHandoffId id of the handoff this one continues, or null
 */
public record HandoffContext(
        String taskId,
        Map<String, Object> payload,
        Map<String, Object> metadata,
        String parentHandoffId
) {
}
