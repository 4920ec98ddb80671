package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;

/**
 * Synchronous handoff of a task context from one agent to another.
 */
public interface Handoff {

    /**
     * Executes a handoff synchronously.
     *
     * @param from source agent
     * @param to   target agent
     * @param ctx  handoff context
     * @return result of the handoff
     */
    HandoffResult handoff(Agent from, Agent to, HandoffContext ctx);
}
