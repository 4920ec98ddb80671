package com.zalsavan.coordination.pool;

import com.zalsavan.agents.Agent;

import java.util.function.Consumer;

/**
 * A handle to a pooled agent that returns it to the pool when closed.
 *
 * <p>Implements {@link AutoCloseable} so it can be used with try-with-resources.
 * Provides a convenient API for agent execution.
 *
 * <pre>{@code
 * try (AgentHandle handle = pool.checkout()) {
 *     String result = handle.execute("Analyze this data");
 * }
 * // agent automatically returned to pool
 * }</pre>
 *
 * @see LazyAgentPool
 */
public class AgentHandle implements AutoCloseable {

    private final Agent agent;
    private final Consumer<Agent> returnAction;
    private final long checkoutTime;
    private volatile boolean closed;

    /**
     * Package-private constructor used by the pool.
     */
    AgentHandle(Agent agent, Consumer<Agent> returnAction) {
        this.agent = agent;
        this.returnAction = returnAction;
        this.checkoutTime = System.currentTimeMillis();
    }

    /**
     * Execute a task on the pooled agent.
     *
     * @param task the task or prompt to execute
     * @return the agent's response as a String
     * @throws IllegalStateException if this handle is already closed
     */
    public String execute(String task) {
        if (closed) {
            throw new IllegalStateException("AgentHandle is already closed");
        }
        return agent.chat(task);
    }

    /**
     * Get the underlying agent instance.
     *
     * @return the pooled agent
     */
    public Agent getAgent() {
        return agent;
    }

    /**
     * Get the duration this agent has been checked out.
     *
     * @return duration in milliseconds
     */
    public long getCheckoutDurationMs() {
        return System.currentTimeMillis() - checkoutTime;
    }

    /**
     * Return the agent to the pool.
     * This method is idempotent; calling it multiple times has no additional effect.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            returnAction.accept(agent);
        }
    }
}
