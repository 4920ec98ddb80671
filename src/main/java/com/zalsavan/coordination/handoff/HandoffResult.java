package com.zalsavan.coordination.handoff;

/**
 * Immutable result of a handoff operation.
 *
 * @param success     whether the handoff succeeded
 * @param fromAgentId source agent ID
 * @param toAgentId   target agent ID
 * @param durationMs  time taken in milliseconds
 * @param output      response from the target agent (if any)
 */
public record HandoffResult(
        boolean success,
        String fromAgentId,
        String toAgentId,
        long durationMs,
        Object output
) {
    /**
     * Creates a successful result.
     *
     * @param from source agent ID
     * @param to   target agent ID
     * @param durationMs time taken
     * @param output response output
     * @return success result
     */
    public static HandoffResult success(String from, String to, long durationMs, Object output) {
        return new HandoffResult(true, from, to, durationMs, output);
    }

    /**
     * Creates a failure result.
     *
     * @param from source agent ID
     * @param to   target agent ID
     * @param durationMs time taken
     * @return failure result
     */
    public static HandoffResult failure(String from, String to, long durationMs) {
        return new HandoffResult(false, from, to, durationMs, null);
    }
}
