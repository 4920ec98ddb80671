/*
 * Holds an immutable set of limits for a thread's tokens, tool calls, run time, child threads,
 * memory and concurrent tools, built through a fluent builder whose fields start at the class
 * defaults. The defaults, unlimited and minimal presets all go through the builder, so any limit a
 * preset leaves unset keeps its default. The check methods compare a caller-supplied usage figure
 * against a stored limit, and the remaining methods report how much headroom is left, never less
 * than zero.
 */
package com.zalsavan.thread;

import java.time.Duration;
import java.util.Objects;

/**
 * Resource quota for agent thread execution.
 * 
 * <p>Defines resource limits for an agent thread including:</p>
 * <ul>
 *   <li>Token limits (input + output)</li>
 *   <li>Tool call limits</li>
 *   <li>Duration limits</li>
 *   <li>Memory limits</li>
 *   <li>Child thread limits</li>
 * </ul>
 */
public final class ResourceQuota {
    
    /**
     * Default quota values.
     */
    public static final long DEFAULT_MAX_TOKENS = 100_000L;
    public static final int DEFAULT_MAX_TOOL_CALLS = 100;
    public static final Duration DEFAULT_MAX_DURATION = Duration.ofHours(1);
    public static final int DEFAULT_MAX_CHILD_THREADS = 10;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; the trailing L makes the last multiplication long.
     */
    public static final long DEFAULT_MAX_MEMORY_BYTES = 100 * 1024 * 1024L; // 100MB
    
    private final long maxTokens;
    private final int maxToolCalls;
    private final Duration maxDuration;
    private final int maxChildThreads;
    private final long maxMemoryBytes;
    /**
     * Has no DEFAULT_ constant; its default of 5 is set directly in the Builder.
     */
    private final int maxConcurrentTools;
    
    private ResourceQuota(Builder builder) {
        this.maxTokens = builder.maxTokens;
        this.maxToolCalls = builder.maxToolCalls;
        this.maxDuration = builder.maxDuration;
        this.maxChildThreads = builder.maxChildThreads;
        this.maxMemoryBytes = builder.maxMemoryBytes;
        this.maxConcurrentTools = builder.maxConcurrentTools;
    }
    
    /**
     * Create a default quota with sensible defaults.
     */
    public static ResourceQuota defaults() {
        return builder().build();
    }
    
    /**
     * Create an effectively unlimited quota.
     */
    public static ResourceQuota unlimited() {
        // Unlimited in name only: limits are set to the type maximums and the duration to 365
        // days, while the concurrent-tool limit keeps the default of 5.
        return builder()
            .maxTokens(Long.MAX_VALUE)
            .maxToolCalls(Integer.MAX_VALUE)
            .maxDuration(Duration.ofDays(365))
            .maxChildThreads(Integer.MAX_VALUE)
            .maxMemoryBytes(Long.MAX_VALUE)
            .build();
    }
    
    /**
     * Create a minimal quota for quick tasks.
     */
    public static ResourceQuota minimal() {
        // Memory and concurrent-tool limits are not set here, so they keep the defaults of 100 MB
        // and 5.
        return builder()
            .maxTokens(1000)
            .maxToolCalls(5)
            .maxDuration(Duration.ofSeconds(30))
            .maxChildThreads(1)
            .build();
    }
    
    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    // Getters (no setters - immutable)
    
    public long getMaxTokens() {
        return maxTokens;
    }
    
    public int getMaxToolCalls() {
        return maxToolCalls;
    }
    
    public Duration getMaxDuration() {
        return maxDuration;
    }
    
    public int getMaxChildThreads() {
        return maxChildThreads;
    }
    
    public long getMaxMemoryBytes() {
        return maxMemoryBytes;
    }
    
    public int getMaxConcurrentTools() {
        return maxConcurrentTools;
    }
    
    /**
     * Check if a value exceeds the token limit.
     */
    public boolean isTokenLimitExceeded(long usedTokens) {
        // Strict comparison lets usage reach the limit exactly: with maxTokens 1000, 1000 used
        // tokens is not exceeded but 1001 is.
        return usedTokens > maxTokens;
    }
    
    /**
     * Check if tool call count exceeds limit.
     */
    public boolean isToolCallLimitExceeded(int usedToolCalls) {
        // As with tokens, a count equal to the limit still passes.
        return usedToolCalls > maxToolCalls;
    }
    
    /**
     * Check if duration exceeds limit.
     */
    public boolean isDurationExceeded(Duration elapsed) {
        // An elapsed time equal to maxDuration is not exceeded; elapsed must be non-null.
        return elapsed.compareTo(maxDuration) > 0;
    }
    
    /**
     * Get remaining tokens.
     */
    public long remainingTokens(long usedTokens) {
        // Clamps at zero: with maxTokens 1000 and 1200 used, 1000 - 1200 = -200 is reported as 0.
        return Math.max(0, maxTokens - usedTokens);
    }
    
    /**
     * Get remaining tool calls.
     */
    public int remainingToolCalls(int usedToolCalls) {
        // With the unlimited preset, Integer.MAX_VALUE minus any non-negative count cannot
        // overflow.
        return Math.max(0, maxToolCalls - usedToolCalls);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceQuota that = (ResourceQuota) o;
        // Compares all six limits, including memory and concurrent tools, so two quotas that look
        // alike in toString can still be unequal.
        return maxTokens == that.maxTokens &&
               maxToolCalls == that.maxToolCalls &&
               maxChildThreads == that.maxChildThreads &&
               maxMemoryBytes == that.maxMemoryBytes &&
               maxConcurrentTools == that.maxConcurrentTools &&
               Objects.equals(maxDuration, that.maxDuration);
    }
    
    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal quotas hash alike.
        return Objects.hash(maxTokens, maxToolCalls, maxDuration, maxChildThreads, maxMemoryBytes, maxConcurrentTools);
    }
    
    @Override
    public String toString() {
        // Memory and concurrent-tool limits are left out of this text.
        return "ResourceQuota{" +
                "maxTokens=" + maxTokens +
                ", maxToolCalls=" + maxToolCalls +
                ", maxDuration=" + maxDuration +
                ", maxChildThreads=" + maxChildThreads +
                '}';
    }
    
    /**
     * Builder for ResourceQuota.
     */
    public static class Builder {
        /**
         * Every field starts at its default, so a bare build() matches defaults().
         */
        private long maxTokens = DEFAULT_MAX_TOKENS;
        private int maxToolCalls = DEFAULT_MAX_TOOL_CALLS;
        private Duration maxDuration = DEFAULT_MAX_DURATION;
        private int maxChildThreads = DEFAULT_MAX_CHILD_THREADS;
        private long maxMemoryBytes = DEFAULT_MAX_MEMORY_BYTES;
        private int maxConcurrentTools = 5;
        
        public Builder maxTokens(long maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }
        
        public Builder maxToolCalls(int maxToolCalls) {
            this.maxToolCalls = maxToolCalls;
            return this;
        }
        
        public Builder maxDuration(Duration maxDuration) {
            // The only setter that checks its argument; numeric limits accept any value, including
            // zero or negatives.
            this.maxDuration = Objects.requireNonNull(maxDuration);
            return this;
        }
        
        public Builder maxChildThreads(int maxChildThreads) {
            this.maxChildThreads = maxChildThreads;
            return this;
        }
        
        public Builder maxMemoryBytes(long maxMemoryBytes) {
            this.maxMemoryBytes = maxMemoryBytes;
            return this;
        }
        
        public Builder maxConcurrentTools(int maxConcurrentTools) {
            this.maxConcurrentTools = maxConcurrentTools;
            return this;
        }
        
        public ResourceQuota build() {
            // Copies the builder's current values, so one builder can produce several quotas with
            // changes in between.
            return new ResourceQuota(this);
        }
    }
}
