package com.zalsavan.coordination.choreography;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects livelock conditions in choreography message patterns.
 * <p>
 * Livelock occurs when agents continuously change state in response to each
 * other, but make no forward progress. Unlike deadlock (which stops execution),
 * livelock wastes resources without accomplishing anything.
 * <p>
 * This detector analyzes:
 * <ul>
 *   <li>Repeated messages — the same message sent repeatedly within a time window</li>
 *   <li>Oscillating states — agents alternating between a small set of states</li>
 *   <li>Progress stalls — no new unique actions within a time window</li>
 * </ul>
 * <p>
 * Listeners are notified of detected violations; once the total violation
 * count reaches the threshold, a circuit breaker is tripped.
 *
 * @see DeadlockDetector
 */
public final class LivelockDetector {
    
    private static final Logger logger = LoggerFactory.getLogger(LivelockDetector.class);
    
    /** Number of identical messages within the repeat window that triggers a violation. */
    private final int repeatThreshold;
    
    /** Time window in which repeated messages are counted. */
    private final Duration repeatWindow;
    
    /** Number of recent state transitions needed to flag oscillation. */
    private final int oscillationThreshold;
    
    /** How long to wait without a new unique action before considering a stall. */
    private final Duration stallWindow;
    
    /** Total violation count at which the circuit breaker trips. */
    private final int circuitBreakerThreshold;
    
    /** Livelock violation types. */
    public enum ViolationType {
        /** Same message sent repeatedly within the repeat window. */
        REPEATED_MESSAGE,
        /** Agent alternating between a small set of states without progress. */
        OSCILLATING_STATE,
        /** No new unique actions within the stall window. */
        PROGRESS_STALL
    }
    
    /**
     * Represents a detected livelock violation.
     *
     * @param type the type of livelock violation
     * @param agentId the agent involved
     * @param detail human-readable description
     */
    public record Violation(ViolationType type, String agentId, String detail) {
        public Violation {
            Objects.requireNonNull(type, "type required");
            Objects.requireNonNull(agentId, "agentId required");
            Objects.requireNonNull(detail, "detail required");
        }
    }
    
    /**
     * Result of a livelock analysis.
     *
     * @param violations list of detected violations
     * @param circuitBroken whether the circuit breaker has been tripped
     */
    public record DetectionResult(List<Violation> violations, boolean circuitBroken) {
        public DetectionResult {
            violations = List.copyOf(violations);
        }
        
        /** @return true if any livelock violations were found */
        public boolean hasLivelock() {
            return !violations.isEmpty();
        }
        
        /** Create an empty (safe) result. */
        public static DetectionResult safe() {
            return new DetectionResult(List.of(), false);
        }
    }
    
    /** A recorded value with its timestamp for windowed analysis. */
    private record TimestampedEvent(String value, Instant timestamp) {}
    
    /** Per-agent message history for repeat detection. */
    private final ConcurrentHashMap<String, List<TimestampedEvent>> messageHistory = new ConcurrentHashMap<>();
    
    /** Per-agent state history for oscillation detection. */
    private final ConcurrentHashMap<String, List<TimestampedEvent>> stateHistory = new ConcurrentHashMap<>();
    
    /** Per-agent set of unique actions seen — used for stall detection. */
    private final ConcurrentHashMap<String, Set<String>> uniqueActions = new ConcurrentHashMap<>();
    
    /** Timestamp of the last new unique action per agent. */
    private final ConcurrentHashMap<String, Instant> lastNewAction = new ConcurrentHashMap<>();
    
    /** Total violation count for circuit breaker. */
    private final AtomicInteger violationCount = new AtomicInteger(0);
    
    /** Whether the circuit breaker has been tripped. */
    private final AtomicBoolean circuitBroken = new AtomicBoolean(false);
    
    /** Listeners notified when livelock is detected. */
    private final CopyOnWriteArrayList<LivelockListener> listeners = new CopyOnWriteArrayList<>();
    
    /** Callback interface for livelock detection events. */
    @FunctionalInterface
    public interface LivelockListener {
        void onLivelockDetected(DetectionResult result);
    }
    
    /**
     * Create a livelock detector with specific thresholds.
     */
    private LivelockDetector(
        int repeatThreshold,
        Duration repeatWindow,
        int oscillationThreshold,
        Duration stallWindow,
        int circuitBreakerThreshold
    ) {
        this.repeatThreshold = repeatThreshold;
        this.repeatWindow = repeatWindow;
        this.oscillationThreshold = oscillationThreshold;
        this.stallWindow = stallWindow;
        this.circuitBreakerThreshold = circuitBreakerThreshold;
    }
    
    /** Record a message sent by an agent. */
    public void recordMessage(String agentId, String messageContent) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(messageContent, "messageContent required");
        if (circuitBroken.get()) {
            throw new IllegalStateException("Circuit breaker is tripped — call reset() before recording");
        }
        messageHistory.computeIfAbsent(agentId, k -> Collections.synchronizedList(new ArrayList<>()))
            .add(new TimestampedEvent(messageContent, Instant.now()));
    }
    
    /** Record a state change for an agent. */
    public void recordStateChange(String agentId, String newState) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(newState, "newState required");
        if (circuitBroken.get()) {
            throw new IllegalStateException("Circuit breaker is tripped — call reset() before recording");
        }
        stateHistory.computeIfAbsent(agentId, k -> Collections.synchronizedList(new ArrayList<>()))
            .add(new TimestampedEvent(newState, Instant.now()));
    }
    
    /** Record an action (non-message) performed by an agent — used for stall detection. */
    public void recordAction(String agentId, String action) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(action, "action required");
        if (circuitBroken.get()) {
            throw new IllegalStateException("Circuit breaker is tripped — call reset() before recording");
        }
        var actions = uniqueActions.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet());
        if (actions.add(action)) {
            lastNewAction.put(agentId, Instant.now());
        }
    }
    
    /**
     * Analyze current message patterns for livelock conditions.
     * If livelock is detected, increments the circuit breaker counter.
     *
     * @return detection result with any violations found
     */
    public DetectionResult analyze() {
        List<Violation> violations = new ArrayList<>();
        
        // Check for repeated message patterns
        checkRepeatedMessages(violations);
        
        // Check for oscillating states
        checkOscillatingStates(violations);
        
        // Check for progress stalls
        checkProgressStalls(violations);
        
        if (!violations.isEmpty()) {
            int total = violationCount.addAndGet(violations.size());
            if (total >= circuitBreakerThreshold && circuitBroken.compareAndSet(false, true)) {
                logger.warn("Circuit breaker tripped after {} violations", total);
                notifyListeners(violations, true);
                return new DetectionResult(violations, true);
            }
            notifyListeners(violations, false);
        }
        
        return new DetectionResult(violations, circuitBroken.get());
    }
    
    /** Reset all state and the circuit breaker. */
    public void reset() {
        circuitBroken.set(false);
        violationCount.set(0);
        messageHistory.clear();
        stateHistory.clear();
        uniqueActions.clear();
        lastNewAction.clear();
        logger.info("LivelockDetector reset");
    }
    
    /** @return true if the circuit breaker has been tripped */
    public boolean isCircuitBroken() {
        return circuitBroken.get();
    }
    
    /** @return total violation count since last reset */
    public int getViolationCount() {
        return violationCount.get();
    }
    
    /** Add a listener for livelock detection events. */
    public void addListener(LivelockListener listener) {
        Objects.requireNonNull(listener, "listener required");
        listeners.add(listener);
    }
    
    /** Remove a listener. */
    public void removeListener(LivelockListener listener) {
        listeners.remove(listener);
    }
    
    /** Detect repeated message patterns within the repeat window. */
    private void checkRepeatedMessages(List<Violation> violations) {
        Instant cutoff = Instant.now().minus(repeatWindow);
        
        for (var entry : messageHistory.entrySet()) {
            String agentId = entry.getKey();
            List<TimestampedEvent> events = entry.getValue();
            
            Map<String, Integer> counts = new HashMap<>();
            synchronized (events) {
                // Messages outside the window are never counted again
                events.removeIf(event -> !event.timestamp().isAfter(cutoff));
                for (var event : events) {
                    counts.merge(event.value(), 1, Integer::sum);
                }
            }
            
            for (var countEntry : counts.entrySet()) {
                if (countEntry.getValue() >= repeatThreshold) {
                    violations.add(new Violation(
                        ViolationType.REPEATED_MESSAGE,
                        agentId,
                        String.format("Message '%s' repeated %d times in %s",
                            countEntry.getKey(), countEntry.getValue(), repeatWindow)
                    ));
                }
            }
        }
    }
    
    /** Detect oscillating state patterns — rapid alternation between a small set. */
    private void checkOscillatingStates(List<Violation> violations) {
        for (var entry : stateHistory.entrySet()) {
            String agentId = entry.getKey();
            List<TimestampedEvent> events = entry.getValue();
            
            synchronized (events) {
                if (events.size() < oscillationThreshold) continue;
                
                // Only look at the last `oscillationThreshold * 2` states; older ones are dropped
                int checkCount = Math.min(events.size(), oscillationThreshold * 2);
                events.subList(0, events.size() - checkCount).clear();
                List<TimestampedEvent> recent = events.subList(events.size() - checkCount, events.size());
                
                if (isOscillating(recent)) {
                    violations.add(new Violation(
                        ViolationType.OSCILLATING_STATE,
                        agentId,
                        String.format("State oscillating among %d recent transitions", checkCount)
                    ));
                    // Report these transitions once: keep only the current state
                    events.subList(0, events.size() - 1).clear();
                }
            }
        }
    }
    
    private boolean isOscillating(List<TimestampedEvent> events) {
        if (events.size() < oscillationThreshold) return false;
        
        // Count distinct states
        Set<String> distinctValues = new HashSet<>();
        int alternations = 0;
        for (int i = 1; i < events.size(); i++) {
            String prev = events.get(i - 1).value();
            String curr = events.get(i).value();
            distinctValues.add(prev);
            distinctValues.add(curr);
            if (!curr.equals(prev)) alternations++;
        }
        
        // Oscillation detected if few distinct values and high alternation rate
        return distinctValues.size() <= 3 && alternations >= (oscillationThreshold - 1);
    }
    
    /** Detect agents that have stopped making progress (no new unique actions). */
    private void checkProgressStalls(List<Violation> violations) {
        Instant cutoff = Instant.now().minus(stallWindow);
        
        for (var entry : lastNewAction.entrySet()) {
            if (entry.getValue().isBefore(cutoff)) {
                violations.add(new Violation(
                    ViolationType.PROGRESS_STALL,
                    entry.getKey(),
                    String.format("No new unique action in %s (last new action at %s)",
                        stallWindow, entry.getValue())
                ));
            }
        }
    }
    
    private void notifyListeners(List<Violation> violations, boolean circuitTripped) {
        var result = new DetectionResult(violations, circuitTripped);
        for (var listener : listeners) {
            try {
                listener.onLivelockDetected(result);
            } catch (Exception e) {
                logger.warn("LivelockListener threw exception: {}", e.getMessage());
            }
        }
    }
    
    /** Create a builder for a LivelockDetector. */
    public static Builder builder() {
        return new Builder();
    }
    
    /** Builder for {@link LivelockDetector}. */
    public static final class Builder {
        private int repeatThreshold = 5;
        private Duration repeatWindow = Duration.ofSeconds(10);
        private int oscillationThreshold = 4;
        private Duration stallWindow = Duration.ofSeconds(30);
        private int circuitBreakerThreshold = 3;
        
        private Builder() {}
        
        /** Identical messages within the window needed to flag (default: 5). */
        public Builder repeatThreshold(int threshold) {
            if (threshold < 2) throw new IllegalArgumentException("repeatThreshold must be >= 2");
            this.repeatThreshold = threshold;
            return this;
        }
        
        /** Time window for repeat detection (default: 10s). */
        public Builder repeatWindow(Duration window) {
            Objects.requireNonNull(window, "window required");
            if (window.isNegative() || window.isZero()) throw new IllegalArgumentException("window must be positive");
            this.repeatWindow = window;
            return this;
        }
        
        /** State transitions needed to flag oscillation (default: 4). */
        public Builder oscillationThreshold(int threshold) {
            if (threshold < 3) throw new IllegalArgumentException("oscillationThreshold must be >= 3");
            this.oscillationThreshold = threshold;
            return this;
        }
        
        /** Time window for stall detection (default: 30s). */
        public Builder stallWindow(Duration window) {
            Objects.requireNonNull(window, "window required");
            if (window.isNegative() || window.isZero()) throw new IllegalArgumentException("window must be positive");
            this.stallWindow = window;
            return this;
        }
        
        /** Violations before circuit breaker trip (default: 3). */
        public Builder circuitBreakerThreshold(int threshold) {
            if (threshold < 1) throw new IllegalArgumentException("circuitBreakerThreshold must be >= 1");
            this.circuitBreakerThreshold = threshold;
            return this;
        }
        
        public LivelockDetector build() {
            return new LivelockDetector(repeatThreshold, repeatWindow,
                oscillationThreshold, stallWindow, circuitBreakerThreshold);
        }
    }
}
