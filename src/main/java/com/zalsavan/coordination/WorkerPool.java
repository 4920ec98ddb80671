/*
 * Keeps a named set of agents and, for each agent id, a status that tracks which task ids are in
 * progress and how many have finished. Callers pick an agent either in round-robin order or by the
 * fewest in-progress tasks. They then report task start and completion by agent id so those counts
 * stay current. Membership changes and agent selection are synchronized on the pool. Task reports
 * go straight to the per-agent status, whose synchronized set and atomic counter handle their own
 * concurrency.
 */
package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkerPool - Manages a pool of worker agents.
 *
 * <p>
 * Provides load balancing, worker tracking, and task assignment capabilities.
 * </p>
 *
 */
public class WorkerPool {

    private static final Logger logger = LoggerFactory.getLogger(WorkerPool.class);

    private final String name;
    /**
     * Iterating this copy-on-write list reads a fixed snapshot, so the selection stream and size
     * reads need no copy of their own.
     */
    private final List<Agent> workers;
    /**
     * Keyed by agent id; an entry is created in addWorker and dropped in removeWorker, so an id
     * absent here is not in the pool.
     */
    private final Map<String, WorkerStatus> workerStatus;
    /**
     * Holds the next round-robin position; after a removal it can be left larger than the list,
     * which getNextWorker corrects.
     */
    private final AtomicInteger nextWorkerIndex;

    public WorkerPool(String name) {
        this.name = name;
        this.workers = new CopyOnWriteArrayList<>();
        this.workerStatus = new ConcurrentHashMap<>();
        this.nextWorkerIndex = new AtomicInteger(0);
    }

    /**
     * Add a worker to the pool
     */
    public synchronized void addWorker(Agent worker) {
        // An agent whose id is already present is appended a second time, and its status is
        // replaced by a fresh one with zero counts.
        workers.add(worker);
        workerStatus.put(worker.id(), new WorkerStatus(worker.id()));
        logger.info("Worker added to pool '{}': {} (total: {})",
                name, worker.name(), workers.size());
    }

    /**
     * Remove a worker from the pool
     */
    public synchronized boolean removeWorker(String workerId) {
        // Removes every list entry with this id, not just the first, so any duplicates go together
        // with the single status entry.
        boolean removed = workers.removeIf(w -> w.id().equals(workerId));
        if (removed) {
            workerStatus.remove(workerId);
            logger.info("Worker removed from pool '{}': {}", name, workerId);
        }
        return removed;
    }

    /**
     * Get next worker using round-robin
     */
    public synchronized Agent getNextWorker() {
        if (workers.isEmpty()) {
            return null;
        }
        int size = workers.size();
        // The stored value advances modulo the current size, and the result is reduced again
        // because a removal can shrink the list below the stored value: with three workers and
        // stored index 2, removing one gives size 2, the call stores 1 and returns 2 % 2 = 0.
        int index = nextWorkerIndex.getAndUpdate(i -> (i + 1) % size) % size;
        return workers.get(index);
    }

    /**
     * Get least loaded worker
     */
    public synchronized Agent getLeastLoadedWorker() {
        // Compares agents by how many task ids are currently marked active in their status; an
        // empty pool yields null.
        return workers.stream()
                .min(Comparator.comparingInt(w -> workerStatus.get(w.id()).getActiveTasks()))
                .orElse(null);
    }

    /**
     * Mark task started on worker
     */
    public void taskStarted(String workerId, String taskId) {
        // Unknown worker ids are ignored, so reports for a removed worker are dropped without
        // effect.
        WorkerStatus status = workerStatus.get(workerId);
        if (status != null) {
            status.taskStarted(taskId);
        }
    }

    /**
     * Mark task completed on worker
     */
    public void taskCompleted(String workerId, String taskId) {
        WorkerStatus status = workerStatus.get(workerId);
        if (status != null) {
            status.taskCompleted(taskId);
        }
    }

    /**
     * Get all workers
     */
    public List<Agent> getWorkers() {
        // Returns an unmodifiable copy, so callers cannot change pool membership through it.
        return List.copyOf(workers);
    }

    /**
     * Get pool size
     */
    public int size() {
        return workers.size();
    }

    /**
     * Check if pool is empty
     */
    public boolean isEmpty() {
        return workers.isEmpty();
    }

    /**
     * Get worker status
     */
    public WorkerStatus getWorkerStatus(String workerId) {
        return workerStatus.get(workerId);
    }

    /**
     * Get pool statistics
     */
    public PoolStatistics getStatistics() {
        // Each sum walks the current statuses separately, so with tasks reported concurrently the
        // two totals may come from slightly different moments.
        int totalTasks = workerStatus.values().stream()
                .mapToInt(WorkerStatus::getTotalTasksCompleted)
                .sum();
        int activeTasks = workerStatus.values().stream()
                .mapToInt(WorkerStatus::getActiveTasks)
                .sum();

        return new PoolStatistics(workers.size(), activeTasks, totalTasks);
    }

    /**
     * Get pool name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "WorkerPool{" +
                "name='" + name + '\'' +
                ", workers=" + workers.size() +
                ", statistics=" + getStatistics() +
                '}';
    }

    /**
     * Worker status tracking
     */
    public static class WorkerStatus {
        private final String workerId;
        /**
         * Holds task ids, so starting the same id twice counts as one active task.
         */
        private final Set<String> activeTasks;
        private final AtomicInteger totalTasksCompleted;

        public WorkerStatus(String workerId) {
            this.workerId = workerId;
            this.activeTasks = Collections.synchronizedSet(new HashSet<>());
            this.totalTasksCompleted = new AtomicInteger(0);
        }

        void taskStarted(String taskId) {
            activeTasks.add(taskId);
        }

        void taskCompleted(String taskId) {
            // Only a task id that was active increments the completed count, so completing an
            // unknown id, or the same id twice, changes nothing.
            if (activeTasks.remove(taskId)) {
                totalTasksCompleted.incrementAndGet();
            }
        }

        public String getWorkerId() {
            return workerId;
        }

        public int getActiveTasks() {
            return activeTasks.size();
        }

        public int getTotalTasksCompleted() {
            return totalTasksCompleted.get();
        }

        @Override
        public String toString() {
            return "WorkerStatus{" +
                    "workerId='" + workerId.substring(0, Math.min(8, workerId.length())) + "...'" +
                    ", active=" + activeTasks.size() +
                    ", completed=" + totalTasksCompleted.get() +
                    '}';
        }
    }

    /**
     * Pool statistics
     */
    public static class PoolStatistics {
        /**
         * Values are copied when getStatistics runs and do not follow later changes in the pool.
         */
        private final int workerCount;
        private final int activeTasks;
        private final int totalTasksCompleted;

        public PoolStatistics(int workerCount, int activeTasks, int totalTasksCompleted) {
            this.workerCount = workerCount;
            this.activeTasks = activeTasks;
            this.totalTasksCompleted = totalTasksCompleted;
        }

        public int getWorkerCount() {
            return workerCount;
        }

        public int getActiveTasks() {
            return activeTasks;
        }

        public int getTotalTasksCompleted() {
            return totalTasksCompleted;
        }

        @Override
        public String toString() {
            return "PoolStatistics{" +
                    "workers=" + workerCount +
                    ", active=" + activeTasks +
                    ", completed=" + totalTasksCompleted +
                    '}';
        }
    }
}
