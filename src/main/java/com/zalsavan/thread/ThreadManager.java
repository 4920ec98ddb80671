/*
 * Keeps a registry of agent threads keyed by ID and supports creating, recovering, querying,
 * counting and pruning them. Creation and recovery both end in registerThread, which rejects
 * duplicate IDs and gives each thread one forwarding listener that passes its events to the shared
 * global listener list. A single daemon scheduler runs cleanup at a fixed rate unless the interval
 * is null or zero, and cleanup drops terminal threads created before the retention cutoff. After
 * shutdown, creation and recovery throw and cleanup returns at once, but forceCleanup and the
 * query methods still work.
 */
package com.zalsavan.thread;

import com.zalsavan.state.Checkpointer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages multiple agent threads.
 *
 * <p>ThreadManager provides:
 * <ul>
 *   <li>Thread lifecycle management</li>
 *   <li>Thread discovery and querying</li>
 *   <li>Recovery of threads from checkpoints</li>
 *   <li>Concurrent thread limits and periodic cleanup</li>
 *   <li>Global statistics</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * ThreadManager manager = ThreadManager.create(checkpointer);
 *
 * // Create a new thread
 * AgentThread thread = manager.createThread(config);
 *
 * // Recover a thread from its checkpoint
 * AgentThread recovered = manager.recoverThread(threadId);
 * }</pre>
 */
public class ThreadManager implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ThreadManager.class);

    private final Checkpointer checkpointer;
    private final int maxConcurrentThreads;
    private final Duration cleanupInterval;
    private final Duration threadRetentionPeriod;

    /**
     * Every query, limit check and statistic reads only this map, so removing an entry makes the
     * manager forget that thread. ConcurrentHashMap rejects null keys, so a null ID throws
     * NullPointerException in the lookups below.
     */
    private final Map<String, AgentThread> threads;
    /**
     * Copy-on-write, so the forwarding loop in registerThread can iterate while listeners are
     * added or removed, with each loop seeing a fixed snapshot.
     */
    private final List<Consumer<ThreadEvent>> globalListeners;
    private final ScheduledExecutorService scheduler;

    /**
     * Stays null when cleanup is disabled, which is why shutdown checks it before cancelling.
     */
    private volatile ScheduledFuture<?> cleanupTask;
    /**
     * Volatile so the scheduler thread running cleanup sees the flag that shutdown sets on a
     * caller's thread.
     */
    private volatile boolean shutdown;

    private ThreadManager(Builder builder) {
        this.checkpointer = builder.checkpointer;
        this.maxConcurrentThreads = builder.maxConcurrentThreads;
        this.cleanupInterval = builder.cleanupInterval;
        this.threadRetentionPeriod = builder.threadRetentionPeriod;
        this.threads = new ConcurrentHashMap<>();
        this.globalListeners = new CopyOnWriteArrayList<>();
        // Uses a daemon thread, so the cleanup thread does not by itself keep the JVM alive if
        // shutdown is never called.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "thread-manager-cleanup");
            t.setDaemon(true);
            return t;
        });
        this.shutdown = false;

        // A null or zero interval, as set by noCleanup, skips scheduling entirely, so terminal
        // threads are then removed only by calling cleanup or forceCleanup by hand.
        if (cleanupInterval != null && !cleanupInterval.isZero()) {
            startCleanupTask();
        }
    }

    /**
     * Create a builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create with default settings.
     */
    public static ThreadManager create() {
        return builder().build();
    }

    /**
     * Create with checkpointer.
     */
    public static ThreadManager create(Checkpointer checkpointer) {
        return builder().checkpointer(checkpointer).build();
    }

    // ========== Thread Creation ==========

    /**
     * Create a new thread.
     */
    public AgentThread createThread(ThreadSpec config) {
        checkNotShutdown();
        // The shutdown check runs first, so a closed manager reports that it is shut down rather
        // than a limit error.
        checkConcurrentLimit();

        AgentThread thread = AgentThread.create(config, checkpointer);
        registerThread(thread);

        logger.info("Created thread: {}", thread.getThreadId());
        return thread;
    }

    /**
     * Create a thread with explicit ID.
     */
    public AgentThread createThread(String threadId, ThreadSpec config) {
        checkNotShutdown();
        checkConcurrentLimit();

        // Gives an early, clear error for a known ID. The putIfAbsent in registerThread still
        // catches a thread with the same ID that is registered between this check and that call.
        if (threads.containsKey(threadId)) {
            throw new ThreadException("Thread already exists: " + threadId);
        }

        AgentThread thread = AgentThread.withId(threadId, config, checkpointer);
        registerThread(thread);

        logger.info("Created thread with ID: {}", threadId);
        return thread;
    }

    private void registerThread(AgentThread thread) {
        // The putIfAbsent is atomic, so on a duplicate the existing entry is kept and the listener
        // below is never attached to the rejected thread.
        if (threads.putIfAbsent(thread.getThreadId(), thread) != null) {
            throw new ThreadException("Thread already exists: " + thread.getThreadId());
        }
        // The global list is read when each event fires, so listeners added later also receive
        // events from threads that already exist. An exception from one listener is logged and the
        // remaining listeners still run.
        thread.addListener(event -> {
            for (Consumer<ThreadEvent> listener : globalListeners) {
                try {
                    listener.accept(event);
                } catch (Exception e) {
                    logger.warn("Global listener error: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * Counts only RUNNING and PAUSED threads, so CREATED and terminal threads never count toward
     * the limit. For example, with a maximum of 2 and one RUNNING plus one PAUSED thread, the
     * count is 2, 2 >= 2 holds, and creation throws. A maximum of 0 or less makes every creation
     * throw.
     */
    private void checkConcurrentLimit() {
        long activeCount = threads.values().stream()
                .filter(t -> t.getThreadState().isActive())
                .count();
        if (activeCount >= maxConcurrentThreads) {
            throw new ThreadException("Max concurrent threads exceeded: " +
                activeCount + "/" + maxConcurrentThreads);
        }
    }

    // ========== Thread Discovery ==========

    /**
     * Get a thread by ID.
     */
    public Optional<AgentThread> getThread(String threadId) {
        return Optional.ofNullable(threads.get(threadId));
    }

    /**
     * Get a thread by ID, throwing if not found.
     */
    public AgentThread getThreadOrThrow(String threadId) {
        return getThread(threadId).orElseThrow(() ->
                new ThreadException("Thread not found: " + threadId));
    }

    /**
     * Get all threads.
     */
    public List<AgentThread> getAllThreads() {
        // Returns a new list, so changes to the returned list do not touch the registry.
        return new ArrayList<>(threads.values());
    }

    /**
     * Get active threads.
     */
    public List<AgentThread> getActiveThreads() {
        return threads.values().stream()
                .filter(t -> t.getThreadState().isActive())
                .collect(Collectors.toList());
    }

    /**
     * Get threads by state.
     */
    public List<AgentThread> getThreadsByState(ThreadState state) {
        return threads.values().stream()
                .filter(t -> t.getThreadState() == state)
                .collect(Collectors.toList());
    }

    /**
     * Check if thread exists.
     */
    public boolean hasThread(String threadId) {
        return threads.containsKey(threadId);
    }

    // ========== Recovery ==========

    /**
     * Recover a thread from checkpoint.
     */
    public AgentThread recoverThread(String threadId) {
        return recoverThread(threadId, ThreadSpec.defaults());
    }

    /**
     * Recover a thread from checkpoint with specified config.
     */
    public AgentThread recoverThread(String threadId, ThreadSpec config) {
        checkNotShutdown();

        // The checks run in order: shutdown, then the checkpointer, then an existing entry, and
        // only then the checkpoint lookup.
        if (checkpointer == null) {
            throw new ThreadException("No checkpointer configured for recovery");
        }

        // Check if already exists
        if (threads.containsKey(threadId)) {
            // A CREATED, RUNNING or PAUSED entry blocks recovery. A terminal entry is removed
            // before the checkpoint lookup, so it stays removed even if no checkpoint is then
            // found.
            AgentThread existing = threads.get(threadId);
            if (!existing.getThreadState().isTerminal()) {
                throw new ThreadException("Thread already active: " + threadId);
            }
            // Clean up terminal thread
            threads.remove(threadId);
        }

        // Find checkpoint
        Checkpointer.CheckpointTuple checkpoint = checkpointer.getTuple(threadId, null);
        // The tuple is used here only to confirm that a checkpoint exists and to log its ID.
        if (checkpoint == null) {
            throw new ThreadException.RecoveryException("No checkpoint found for thread: " + threadId);
        }

        // Create and restore thread
        AgentThread thread = AgentThread.withId(threadId, config, checkpointer);
        // Restoring happens before registration, so if restore throws, no new entry is left in the
        // registry.
        thread.restore();
        registerThread(thread);

        logger.info("Recovered thread: {} from checkpoint: {}", threadId, checkpoint.checkpointId());
        return thread;
    }

    /**
     * Get all recoverable threads.
     */
    public List<String> getRecoverableThreadIds() {
        // Without a checkpointer the list is empty. Otherwise only threads already in the registry
        // are returned, namely those in PAUSED or FAILED state; the checkpointer is not searched
        // for unknown IDs. FAILED threads are terminal, so cleanup can remove them once they pass
        // the retention cutoff.
        if (checkpointer == null) {
            return Collections.emptyList();
        }

        // Known threads in a resumable state (PAUSED or FAILED)
        return threads.values().stream()
                .filter(t -> t.getThreadState().isResumable())
                .map(AgentThread::getThreadId)
                .collect(Collectors.toList());
    }

    // ========== Global Listeners ==========

    /**
     * Add a global event listener.
     */
    public void addGlobalListener(Consumer<ThreadEvent> listener) {
        // Duplicates are allowed, so a listener added twice receives each event twice. Removal
        // drops only its first occurrence.
        globalListeners.add(listener);
    }

    /**
     * Remove a global event listener.
     */
    public void removeGlobalListener(Consumer<ThreadEvent> listener) {
        globalListeners.remove(listener);
    }

    // ========== Cleanup ==========

    private void startCleanupTask() {
        // The first run comes one full interval after construction. An interval shorter than one
        // millisecond truncates to zero, which scheduleAtFixedRate rejects. If a cleanup run
        // throws, the executor suppresses all later runs.
        cleanupTask = scheduler.scheduleAtFixedRate(
                this::cleanup,
                cleanupInterval.toMillis(),
                cleanupInterval.toMillis(),
                TimeUnit.MILLISECONDS
        );
        logger.debug("Started cleanup task with interval: {}", cleanupInterval);
    }

    /**
     * Run cleanup of terminal threads.
     */
    public void cleanup() {
        if (shutdown) return;

        // Age is measured from creation, not from when the thread ended. With the default one-hour
        // retention, a thread that completed 90 minutes after creation is removed on the next run,
        // while one created 30 minutes ago that has already FAILED is kept.
        Instant cutoff = Instant.now().minus(threadRetentionPeriod);
        // Collects the IDs first, then removes them, so the map is not changed while the stream
        // walks it.
        List<String> toRemove = threads.values().stream()
                .filter(t -> t.getThreadState().isTerminal())
                .filter(t -> t.getCreatedAt().isBefore(cutoff))
                .map(AgentThread::getThreadId)
                .toList();

        for (String threadId : toRemove) {
            threads.remove(threadId);
            logger.debug("Cleaned up thread: {}", threadId);
        }

        if (!toRemove.isEmpty()) {
            logger.info("Cleaned up {} threads", toRemove.size());
        }
    }

    /**
     * Force cleanup of all terminal threads regardless of retention.
     */
    public void forceCleanup() {
        // Ignores both the retention period and the shutdown flag, and it logs the count even when
        // that count is zero.
        List<String> toRemove = threads.values().stream()
                .filter(t -> t.getThreadState().isTerminal())
                .map(AgentThread::getThreadId)
                .toList();

        toRemove.forEach(threads::remove);
        logger.info("Force cleaned {} threads", toRemove.size());
    }

    // ========== Statistics ==========

    /**
     * Get thread statistics.
     */
    public ThreadStats getStats() {
        // Each figure comes from a separate pass over the live map, so concurrent changes can make
        // the figures disagree. Active equals running plus paused. The total also includes CREATED
        // and CANCELLED threads, which have no field of their own. Token totals include terminal
        // threads that cleanup has not yet removed.
        long total = threads.size();
        long active = threads.values().stream()
                .filter(t -> t.getThreadState().isActive())
                .count();
        long running = threads.values().stream()
                .filter(t -> t.getThreadState() == ThreadState.RUNNING)
                .count();
        long paused = threads.values().stream()
                .filter(t -> t.getThreadState() == ThreadState.PAUSED)
                .count();
        long completed = threads.values().stream()
                .filter(t -> t.getThreadState() == ThreadState.COMPLETED)
                .count();
        long failed = threads.values().stream()
                .filter(t -> t.getThreadState() == ThreadState.FAILED)
                .count();
        long totalTokens = threads.values().stream()
                .mapToLong(t -> t.getUsage().getTotalTokens())
                .sum();

        return new ThreadStats(total, active, running, paused, completed, failed, totalTokens);
    }

    /**
     * Thread statistics.
     */
    public record ThreadStats(
            long total,
            long active,
            long running,
            long paused,
            long completed,
            long failed,
            long totalTokens
    ) {}

    // ========== Lifecycle ==========

    private void checkNotShutdown() {
        if (shutdown) {
            throw new ThreadException("ThreadManager is shut down");
        }
    }

    /**
     * Shutdown the manager.
     */
    public void shutdown() {
        // The flag is set first, so creation, recovery and any later cleanup run stop at once.
        // cancel(false) lets a cleanup run already in progress finish. The method then waits up to
        // five seconds before forcing the scheduler down, and it restores the interrupt flag if
        // that wait is interrupted. Registered threads are neither stopped nor removed.
        shutdown = true;
        if (cleanupTask != null) {
            cleanupTask.cancel(false);
        }
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        logger.info("ThreadManager shutdown complete");
    }

    @Override
    public void close() {
        // Lets the manager be used in try-with-resources.
        shutdown();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    // ========== Builder ==========

    /**
     * Builder for ThreadManager.
     */
    public static class Builder {
        private Checkpointer checkpointer;
        /**
         * The defaults are a limit of 1000, cleanup every five minutes and one hour of retention.
         * With no checkpointer, recovery throws and the recoverable list is empty.
         */
        private int maxConcurrentThreads = 1000;
        private Duration cleanupInterval = Duration.ofMinutes(5);
        private Duration threadRetentionPeriod = Duration.ofHours(1);

        public Builder checkpointer(Checkpointer checkpointer) {
            this.checkpointer = checkpointer;
            return this;
        }

        public Builder maxConcurrentThreads(int maxConcurrentThreads) {
            this.maxConcurrentThreads = maxConcurrentThreads;
            return this;
        }

        public Builder cleanupInterval(Duration cleanupInterval) {
            this.cleanupInterval = cleanupInterval;
            return this;
        }

        public Builder threadRetentionPeriod(Duration threadRetentionPeriod) {
            this.threadRetentionPeriod = threadRetentionPeriod;
            return this;
        }

        /**
         * Setting the interval to Duration.ZERO makes the constructor skip scheduling.
         */
        public Builder noCleanup() {
            this.cleanupInterval = Duration.ZERO;
            return this;
        }

        public ThreadManager build() {
            return new ThreadManager(this);
        }
    }
}
