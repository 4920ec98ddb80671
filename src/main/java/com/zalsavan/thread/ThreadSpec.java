/*
 * Holds the immutable settings for an agent thread, built through a fluent Builder whose field
 * initialisers supply the defaults. Three factories return preset specs: plain defaults, a small
 * quota with checkpointing off, and a large quota with periodic checkpoints and auto-resume. The
 * builder's metadata map is copied once at build time, so one builder can produce several specs
 * and later puts affect only later builds. Getters return the stored values as they are.
 */
package com.zalsavan.thread;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration for an agent thread.
 *
 * <p>Defines default settings for threads created from this spec.
 */
public final class ThreadSpec {

    private final String name;
    private final ResourceQuota quota;
    private final boolean autoCheckpoint;
    private final Duration checkpointInterval;
    private final boolean autoResume;
    private final int maxRetries;
    private final Duration retryDelay;
    private final Map<String, Object> metadata;
    private final boolean inheritParentState;
    private final boolean propagateExceptions;

    private ThreadSpec(Builder builder) {
        this.name = builder.name;
        this.quota = builder.quota;
        this.autoCheckpoint = builder.autoCheckpoint;
        this.checkpointInterval = builder.checkpointInterval;
        this.autoResume = builder.autoResume;
        this.maxRetries = builder.maxRetries;
        this.retryDelay = builder.retryDelay;
        // Map.copyOf yields an unmodifiable map and throws NullPointerException on a null key or
        // value. So metadata(key, null) is accepted by the builder's HashMap but makes build fail
        // here.
        this.metadata = Map.copyOf(builder.metadata);
        this.inheritParentState = builder.inheritParentState;
        this.propagateExceptions = builder.propagateExceptions;
    }

    /**
     * Get default spec.
     */
    public static ThreadSpec defaults() {
        // Uses every builder default: no name, ResourceQuota.defaults(), checkpointing every five
        // minutes, no auto-resume, three retries five seconds apart, and inheritParentState and
        // propagateExceptions both true.
        return builder().build();
    }

    /**
     * Create a spec for short-lived threads.
     */
    public static ThreadSpec shortLived() {
        // The quota allows 10,000 tokens, 10 tool calls and five minutes. Automatic checkpointing
        // is off, and every other field keeps its builder default.
        return builder()
                .quota(ResourceQuota.builder()
                        .maxTokens(10_000L)
                        .maxToolCalls(10)
                        .maxDuration(Duration.ofMinutes(5))
                        .build())
                .autoCheckpoint(false)
                .build();
    }

    /**
     * Create a spec for long-running threads.
     */
    public static ThreadSpec longRunning() {
        // The quota allows 500,000 tokens, 200 tool calls and four hours, with checkpoints every
        // ten minutes and auto-resume on. The maxRetries(3) call matches the builder default.
        return builder()
                .quota(ResourceQuota.builder()
                        .maxTokens(500_000L)
                        .maxToolCalls(200)
                        .maxDuration(Duration.ofHours(4))
                        .build())
                .autoCheckpoint(true)
                .checkpointInterval(Duration.ofMinutes(10))
                .autoResume(true)
                .maxRetries(3)
                .build();
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public ResourceQuota getQuota() {
        return quota;
    }

    public boolean isAutoCheckpoint() {
        return autoCheckpoint;
    }

    public Duration getCheckpointInterval() {
        return checkpointInterval;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public Duration getRetryDelay() {
        return retryDelay;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public boolean isInheritParentState() {
        return inheritParentState;
    }

    public boolean isPropagateExceptions() {
        return propagateExceptions;
    }

    /**
     * Get metadata value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key) {
        // The cast is unchecked, so a type mismatch appears as a ClassCastException where the
        // caller assigns the result, not here. A missing key returns null.
        return (T) metadata.get(key);
    }

    /**
     * Get metadata value with default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key, T defaultValue) {
        // Because the map cannot hold null values, the default is returned exactly when the key is
        // absent. The cast carries the same risk as the single-argument version.
        return (T) metadata.getOrDefault(key, defaultValue);
    }

    @Override
    public String toString() {
        // Prints only the name, quota and the two auto flags; the other fields are left out.
        return "ThreadSpec{name='" + name + "', quota=" + quota +
               ", autoCheckpoint=" + autoCheckpoint +
               ", autoResume=" + autoResume + "}";
    }

    /**
     * Builder for ThreadSpec.
     */
    public static class Builder {
        private String name;
        private ResourceQuota quota = ResourceQuota.defaults();
        private boolean autoCheckpoint = true;
        private Duration checkpointInterval = Duration.ofMinutes(5);
        private boolean autoResume = false;
        private int maxRetries = 3;
        private Duration retryDelay = Duration.ofSeconds(5);
        private final Map<String, Object> metadata = new HashMap<>();
        private boolean inheritParentState = true;
        private boolean propagateExceptions = true;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder quota(ResourceQuota quota) {
            // The quota, checkpointInterval and retryDelay setters reject null at once, while name
            // and the primitive fields accept any value without checks.
            this.quota = Objects.requireNonNull(quota);
            return this;
        }

        public Builder autoCheckpoint(boolean autoCheckpoint) {
            this.autoCheckpoint = autoCheckpoint;
            return this;
        }

        public Builder checkpointInterval(Duration checkpointInterval) {
            this.checkpointInterval = Objects.requireNonNull(checkpointInterval);
            return this;
        }

        public Builder autoResume(boolean autoResume) {
            this.autoResume = autoResume;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder retryDelay(Duration retryDelay) {
            this.retryDelay = Objects.requireNonNull(retryDelay);
            return this;
        }

        /**
         * A later put with the same key replaces the earlier value. The map-taking overload throws
         * NullPointerException if the map itself is null.
         */
        public Builder metadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata.putAll(metadata);
            return this;
        }

        public Builder inheritParentState(boolean inheritParentState) {
            this.inheritParentState = inheritParentState;
            return this;
        }

        public Builder propagateExceptions(boolean propagateExceptions) {
            this.propagateExceptions = propagateExceptions;
            return this;
        }

        public ThreadSpec build() {
            return new ThreadSpec(this);
        }
    }
}
