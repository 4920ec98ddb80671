package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;

/**
 * Listener for handoff lifecycle events.
 */
public interface HandoffListener {

    /**
     * Called before a handoff is executed.
     *
     * @param from source agent
     * @param to   target agent
     * @param ctx  handoff context
     */
    default void onBefore(Agent from, Agent to, HandoffContext ctx) {
        // no-op
    }

    /**
     * Called after a successful handoff.
     *
     * @param result handoff result
     */
    default void onAfter(HandoffResult result) {
        // no-op
    }

    /**
     * Called when a handoff fails.
     *
     * @param from source agent
     * @param to   target agent
     * @param ctx  handoff context
     * @param ex   exception that caused the failure
     */
    default void onFailed(Agent from, Agent to, HandoffContext ctx, Exception ex) {
        // no-op
    }
}
