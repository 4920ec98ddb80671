/*
 * Records one team's mission lifecycle and per-task outcomes, and pushes an event to registered
 * listeners on every change. start moves the mission status from PENDING to IN_PROGRESS, and
 * complete or cancel then move it to exactly one of COMPLETED, FAILED or CANCELLED. Each move is a
 * compareAndSet, so repeated or out-of-order calls are ignored. taskStarted and taskCompleted
 * update the counters and the task-history map regardless of mission status. getProgress derives
 * pending count, success rate and elapsed time from them, and listener exceptions never interrupt
 * tracking.
 */
package com.zalsavan.coordination.groups.team;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks mission progress for a team.
 * 
 * <p>The MissionTracker monitors task execution, collects metrics,
 * and notifies listeners of mission progress.</p>
 */
public class MissionTracker {
    
    private final String teamId;
    private final String mission;
    private final AtomicReference<MissionStatus> status;
    /**
     * Null until start succeeds, and completedAt is null until complete or cancel succeeds;
     * getElapsedTime depends on both.
     */
    private final AtomicReference<Instant> startedAt;
    private final AtomicReference<Instant> completedAt;
    /**
     * Counts taskStarted calls, while tasksCompleted and tasksFailed count taskCompleted calls, so
     * the pending count is the difference.
     */
    private final AtomicInteger tasksTotal;
    private final AtomicInteger tasksCompleted;
    private final AtomicInteger tasksFailed;
    /**
     * Keyed by task id; reusing an id overwrites the earlier record but still adds to tasksTotal.
     */
    private final ConcurrentHashMap<String, TaskRecord> taskHistory;
    /**
     * Copy-on-write, so a notification loops over a snapshot: listeners added or removed during it
     * take effect from the next event.
     */
    private final CopyOnWriteArrayList<MissionListener> listeners;
    
    /**
     * Creates a new mission tracker.
     */
    public MissionTracker(String teamId, String mission) {
        this.teamId = teamId;
        this.mission = mission;
        this.status = new AtomicReference<>(MissionStatus.PENDING);
        this.startedAt = new AtomicReference<>();
        this.completedAt = new AtomicReference<>();
        this.tasksTotal = new AtomicInteger(0);
        this.tasksCompleted = new AtomicInteger(0);
        this.tasksFailed = new AtomicInteger(0);
        this.taskHistory = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
    }
    
    /**
     * Gets the current mission status.
     */
    public MissionStatus getStatus() {
        return status.get();
    }
    
    /**
     * Starts the mission.
     */
    public void start() {
        // Only the first call from PENDING has effect; a finished mission cannot be restarted.
        if (status.compareAndSet(MissionStatus.PENDING, MissionStatus.IN_PROGRESS)) {
            startedAt.set(Instant.now());
            notifyListeners(MissionEvent.started(teamId, mission));
        }
    }
    
    /**
     * Completes the mission.
     */
    public void complete(boolean successful) {
        MissionStatus newStatus = successful ? MissionStatus.COMPLETED : MissionStatus.FAILED;
        // Ignored unless IN_PROGRESS, so completing a mission that never started or already ended
        // changes nothing and fires no event.
        if (status.compareAndSet(MissionStatus.IN_PROGRESS, newStatus)) {
            completedAt.set(Instant.now());
            notifyListeners(MissionEvent.completed(teamId, mission, successful));
        }
    }
    
    /**
     * Cancels the mission.
     */
    public void cancel() {
        // Same rule as complete: only a running mission can be cancelled, and it then records its
        // end time.
        if (status.compareAndSet(MissionStatus.IN_PROGRESS, MissionStatus.CANCELLED)) {
            completedAt.set(Instant.now());
            notifyListeners(MissionEvent.cancelled(teamId, mission));
        }
    }
    
    /**
     * Records task start.
     */
    public void taskStarted(String taskId, String taskDescription) {
        // Counted whatever the mission status, so tasks run after the mission ends still add to
        // the counters.
        tasksTotal.incrementAndGet();
        taskHistory.put(taskId, new TaskRecord(taskId, taskDescription, TaskStatus.RUNNING, Instant.now(), null, null));
        notifyListeners(MissionEvent.taskStarted(teamId, taskId, taskDescription));
    }
    
    /**
     * Records task completion.
     */
    public void taskCompleted(String taskId, TeamResult result) {
        // result must be non-null. The counters move even for a task id that taskStarted never
        // saw; only the history update below needs the existing record.
        if (result.success()) {
            tasksCompleted.incrementAndGet();
        } else {
            tasksFailed.incrementAndGet();
        }
        
        TaskRecord existing = taskHistory.get(taskId);
        if (existing != null) {
            // Replaced rather than mutated because records are immutable; the description and
            // start time carry over.
            taskHistory.put(taskId, new TaskRecord(
                existing.taskId(), existing.description(),
                result.success() ? TaskStatus.COMPLETED : TaskStatus.FAILED,
                existing.startedAt(), Instant.now(), result));
        }
        
        notifyListeners(MissionEvent.taskCompleted(teamId, taskId, result));
    }
    
    /**
     * Gets mission progress.
     */
    public MissionProgress getProgress() {
        int total = tasksTotal.get();
        int completed = tasksCompleted.get();
        int failed = tasksFailed.get();
        // Example: 5 started, 2 completed and 1 failed give 2 pending and a successRate of 0.4,
        // because the rate divides by all started tasks, not only finished ones.
        int pending = total - completed - failed;
        
        double successRate = total > 0 ? (double) completed / total : 0.0;
        Duration elapsed = getElapsedTime();
        
        return new MissionProgress(
            mission, status.get(), total, completed, failed, pending,
            successRate, elapsed, startedAt.get(), completedAt.get());
    }
    
    /**
     * Gets elapsed time since start.
     */
    public Duration getElapsedTime() {
        Instant start = startedAt.get();
        // Zero before start. While running, the time is measured up to now; once finished, it is
        // fixed at the end instant.
        if (start == null) return Duration.ZERO;
        
        Instant end = completedAt.get();
        return Duration.between(start, end != null ? end : Instant.now());
    }
    
    /**
     * Checks if mission is complete.
     */
    public boolean isComplete() {
        MissionStatus s = status.get();
        return s == MissionStatus.COMPLETED || s == MissionStatus.FAILED || s == MissionStatus.CANCELLED;
    }
    
    /**
     * Gets task history.
     */
    public List<TaskRecord> getTaskHistory() {
        // List.copyOf returns an unmodifiable snapshot; its order follows the concurrent map's
        // iteration, not start order.
        return List.copyOf(taskHistory.values());
    }
    
    /**
     * Gets a specific task record.
     */
    public Optional<TaskRecord> getTaskRecord(String taskId) {
        return Optional.ofNullable(taskHistory.get(taskId));
    }
    
    /**
     * Adds a mission listener.
     */
    public void addListener(MissionListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Removes a mission listener.
     */
    public void removeListener(MissionListener listener) {
        listeners.remove(listener);
    }
    
    private void notifyListeners(MissionEvent event) {
        // Listeners run synchronously on the calling thread, so a slow listener delays the caller,
        // such as a team's execute.
        for (MissionListener listener : listeners) {
            try {
                listener.onMissionEvent(event);
            } catch (Exception e) {
                // Don't let listener failures affect tracking
            }
        }
    }
    
    // === Nested Types ===
    
    public enum MissionStatus {
        PENDING,
        IN_PROGRESS,
        COMPLETED,
        FAILED,
        CANCELLED
    }
    
    public enum TaskStatus {
        PENDING,
        RUNNING,
        COMPLETED,
        FAILED
    }
    
    public record MissionProgress(
        String mission,
        MissionStatus status,
        int tasksTotal,
        int tasksCompleted,
        int tasksFailed,
        int tasksPending,
        double successRate,
        Duration elapsed,
        Instant startedAt,
        Instant completedAt
    ) {
        /**
         * Uses the same terminal set as MissionTracker.isComplete, applied to this snapshot's
         * status.
         */
        public boolean isComplete() {
            return status == MissionStatus.COMPLETED || 
                   status == MissionStatus.FAILED || 
                   status == MissionStatus.CANCELLED;
        }
        
        public double getCompletionPercentage() {
            // Failed tasks count as done. For example, 4 tasks with 2 completed and 1 failed give
            // 75.0; zero tasks give 0.
            return tasksTotal > 0 ? (double)(tasksCompleted + tasksFailed) / tasksTotal * 100 : 0;
        }
    }
    
    public record TaskRecord(
        String taskId,
        String description,
        TaskStatus status,
        Instant startedAt,
        Instant completedAt,
        TeamResult result
    ) {
        public Duration getDuration() {
            // A record with no start time has zero duration; a running task is measured up to now.
            if (startedAt == null) return Duration.ZERO;
            Instant end = completedAt != null ? completedAt : Instant.now();
            return Duration.between(startedAt, end);
        }
    }
    
    /**
     * Mission event.
     */
    public record MissionEvent(
        String teamId,
        MissionEventType type,
        String taskId,
        String description,
        boolean success,
        TeamResult result,
        Instant timestamp
    ) {
        /**
         * success is false in every event except MISSION_COMPLETED and TASK_COMPLETED, where it
         * carries the outcome.
         */
        public static MissionEvent started(String teamId, String mission) {
            return new MissionEvent(teamId, MissionEventType.MISSION_STARTED, null, mission, false, null, Instant.now());
        }
        
        public static MissionEvent completed(String teamId, String mission, boolean success) {
            return new MissionEvent(teamId, MissionEventType.MISSION_COMPLETED, null, mission, success, null, Instant.now());
        }
        
        public static MissionEvent cancelled(String teamId, String mission) {
            return new MissionEvent(teamId, MissionEventType.MISSION_CANCELLED, null, mission, false, null, Instant.now());
        }
        
        public static MissionEvent taskStarted(String teamId, String taskId, String description) {
            return new MissionEvent(teamId, MissionEventType.TASK_STARTED, taskId, description, false, null, Instant.now());
        }
        
        public static MissionEvent taskCompleted(String teamId, String taskId, TeamResult result) {
            // Reads success from result, so result must not be null.
            return new MissionEvent(teamId, MissionEventType.TASK_COMPLETED, taskId, null, result.success(), result, Instant.now());
        }
    }
    
    public enum MissionEventType {
        MISSION_STARTED,
        MISSION_COMPLETED,
        MISSION_CANCELLED,
        TASK_STARTED,
        TASK_COMPLETED
    }
    
    @FunctionalInterface
    public interface MissionListener {
        void onMissionEvent(MissionEvent event);
    }
}
