package com.zalsavan.coordination.pool;

/**
 * Configuration for a {@link LazyAgentPool}.
 *
 * <p>Controls pool sizing, idle timeout, activation behaviour, and eviction.
 *
 * @param minIdle           minimum number of idle agents to keep (default 0)
 * @param maxSize           maximum number of agents the pool can contain (default 10)
 * @param idleTimeoutMs     idle timeout in milliseconds; eviction runs every half of it, at least 1 second apart (default 60_000)
 * @param activationPolicy  how agents are activated on checkout (default ON_DEMAND)
 */
public record PoolConfig(
        int minIdle,
        int maxSize,
        long idleTimeoutMs,
        ActivationPolicy activationPolicy) {

    /**
     * Compact constructor for validation.
     */
    public PoolConfig {
        if (minIdle < 0) {
            throw new IllegalArgumentException("minIdle must be >= 0, got " + minIdle);
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be > 0, got " + maxSize);
        }
        if (maxSize < minIdle) {
            throw new IllegalArgumentException(
                "maxSize (" + maxSize + ") must be >= minIdle (" + minIdle + ")");
        }
        if (idleTimeoutMs <= 0) {
            throw new IllegalArgumentException("idleTimeoutMs must be > 0, got " + idleTimeoutMs);
        }
    }

    /**
     * Creates a default configuration with ON_DEMAND policy.
     *
     * @return default pool config
     */
    public static PoolConfig defaults() {
        return new PoolConfig(0, 10, 60_000L, ActivationPolicy.ON_DEMAND);
    }
}
