package com.zalsavan.coordination.production;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token budget manager with per-agent and global allocation.
 *
 * <p>Tracks token consumption against per-agent budgets and a global cap,
 * warning when usage gets close to a limit, to help prevent runaway costs in
 * multi-agent orchestration.
 *
 * <p>Example:
 * <pre>
 * TokenBudget budget = new TokenBudget(10_000L);
 * budget.allocate("agent-architect", 2_000L);
 * budget.allocate("agent-developer", 4_000L);
 *
 * budget.consume("agent-architect", 1_500L);
 * if (budget.canConsume("agent-developer", 3_000L)) {
 *     budget.consume("agent-developer", 3_000L);
 * }
 *
 * double remaining = budget.remaining("agent-architect");
 * double globalUsage = budget.globalUsagePercent();
 * </pre>
 */
public final class TokenBudget {

    private static final Logger logger = LoggerFactory.getLogger(TokenBudget.class);

    private final long globalBudget;
    private final ConcurrentHashMap<String, AgentBudget> agentBudgets;
    private volatile long globalConsumed;

    /**
     * Create token budget with global limit.
     *
     * @param globalBudget maximum total tokens across all agents
     */
    public TokenBudget(long globalBudget) {
        if (globalBudget <= 0) {
            throw new IllegalArgumentException("Global budget must be > 0");
        }
        this.globalBudget = globalBudget;
        this.agentBudgets = new ConcurrentHashMap<>();
        this.globalConsumed = 0L;
    }

    /**
     * Allocate budget to agent.
     *
     * @param agentId agent identifier
     * @param allocation token allocation
     */
    public void allocate(String agentId, long allocation) {
        Objects.requireNonNull(agentId);
        if (allocation <= 0) {
            throw new IllegalArgumentException("Allocation must be > 0");
        }

        agentBudgets.put(agentId, new AgentBudget(allocation));
        logger.debug("Allocated {} tokens to agent {}", allocation, agentId);
    }

    /**
     * Consume tokens for agent.
     *
     * @param agentId agent identifier
     * @param tokens tokens to consume
     * @throws IllegalArgumentException if tokens is negative
     * @throws IllegalStateException if no budget allocated
     */
    public synchronized void consume(String agentId, long tokens) {
        Objects.requireNonNull(agentId);
        if (tokens < 0) {
            throw new IllegalArgumentException("Tokens must be >= 0");
        }

        AgentBudget budget = agentBudgets.get(agentId);
        if (budget == null) {
            throw new IllegalStateException("No budget allocated for agent: " + agentId);
        }

        budget.consumed += tokens;
        globalConsumed += tokens;

        double agentUsage = budget.usagePercent();
        if (agentUsage >= 90.0) {
            logger.warn("Agent {} at {}% token budget ({}/{})",
                agentId,
                String.format("%.1f", agentUsage),
                budget.consumed,
                budget.allocated);
        }

        double globalUsage = globalUsagePercent();
        if (globalUsage >= 90.0) {
            logger.warn("Global token budget at {}% ({}/{})",
                String.format("%.1f", globalUsage),
                globalConsumed,
                globalBudget);
        }
    }

    /**
     * Check if agent can consume tokens without exceeding budget.
     */
    public boolean canConsume(String agentId, long tokens) {
        AgentBudget budget = agentBudgets.get(agentId);
        if (budget == null) {
            return false;
        }

        return budget.consumed + tokens <= budget.allocated &&
               globalConsumed + tokens <= globalBudget;
    }

    /**
     * Get remaining budget for agent.
     */
    public long remaining(String agentId) {
        AgentBudget budget = agentBudgets.get(agentId);
        if (budget == null) {
            return 0;
        }

        return Math.max(0, budget.allocated - budget.consumed);
    }

    /**
     * Get remaining global budget.
     */
    public long globalRemaining() {
        return Math.max(0, globalBudget - globalConsumed);
    }

    /**
     * Get usage percentage for agent.
     */
    public double usagePercent(String agentId) {
        AgentBudget budget = agentBudgets.get(agentId);
        if (budget == null) {
            return 0.0;
        }

        return budget.usagePercent();
    }

    /**
     * Get global usage percentage.
     */
    public double globalUsagePercent() {
        return (double) globalConsumed / globalBudget * 100.0;
    }

    /**
     * Get all agent allocations.
     */
    public Map<String, Long> allAllocations() {
        ConcurrentHashMap<String, Long> result = new ConcurrentHashMap<>();
        agentBudgets.forEach((id, budget) -> result.put(id, budget.allocated));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Get global budget total.
     */
    public long globalBudget() {
        return globalBudget;
    }

    /**
     * Get total consumed across all agents.
     */
    public long globalConsumed() {
        return globalConsumed;
    }

    private static class AgentBudget {
        final long allocated;
        volatile long consumed;

        AgentBudget(long allocated) {
            this.allocated = allocated;
            this.consumed = 0L;
        }

        double usagePercent() {
            return (double) consumed / allocated * 100.0;
        }
    }
}
