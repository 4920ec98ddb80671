/*
 * Holds the unchangeable outcome of one task run by one worker: a success flag, either a result
 * value or an error message, an optional execution time, and a completion timestamp. Instances are
 * made only through Builder. The success and failure factories return a builder already filled for
 * that case, and callers may add executionTime before build(). build() stamps completedAt with the
 * current time. ResultAggregator keys these results by taskId and splits them by isSuccess.
 */
package com.zalsavan.coordination;

import java.time.Duration;
import java.time.Instant;

/**
 * Résultat d'exécution d'une tâche.
 * 
 * Contient le résultat de l'exécution avec métadonnées.
 * Utilisé pour agréger les résultats dans le mode scatter-gather.
 */
public class TaskResult {
    private final String taskId;
    private final String workerId;
    private final boolean success;
    private final Object result;
    private final String error;
    private final Instant completedAt;
    /**
     * Null when executionTime was never set on the builder; toString then prints N/A.
     */
    private final Duration executionTime;
    
    private TaskResult(Builder builder) {
        this.taskId = builder.taskId;
        this.workerId = builder.workerId;
        this.success = builder.success;
        this.result = builder.result;
        this.error = builder.error;
        // The timestamp is taken when build() runs, not when the builder was created, so a builder
        // held for a while gives a later time.
        this.completedAt = Instant.now();
        this.executionTime = builder.executionTime;
    }
    
    /**
     * Crée un builder pour un résultat de succès.
     */
    public static Builder success(String taskId, String workerId, Object result) {
        // Leaves error null, so a successful result reports no error message.
        return new Builder(taskId, workerId)
            .success(true)
            .result(result);
    }
    
    /**
     * Crée un builder pour un résultat d'échec.
     */
    public static Builder failure(String taskId, String workerId, String error) {
        // Leaves result null, so getResult returns null for a failure.
        return new Builder(taskId, workerId)
            .success(false)
            .error(error);
    }
    
    public String getTaskId() {
        return taskId;
    }
    
    public String getWorkerId() {
        return workerId;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public Object getResult() {
        return result;
    }
    
    public String getError() {
        return error;
    }
    
    public Instant getCompletedAt() {
        return completedAt;
    }
    
    public Duration getExecutionTime() {
        return executionTime;
    }
    
    @Override
    public String toString() {
        // Each id is cut to at most 8 characters: "abcdefghij" prints as "abcdefgh...", while
        // "abc" prints as "abc..." since min(8, 3) = 3. Both ids must be non-null for this to
        // work.
        return "TaskResult{" +
                "taskId='" + taskId.substring(0, Math.min(8, taskId.length())) + "...'" +
                ", workerId='" + workerId.substring(0, Math.min(8, workerId.length())) + "...'" +
                ", success=" + success +
                (success ? ", result=" + result : ", error='" + error + "'") +
                ", executionTime=" + (executionTime != null ? executionTime.toMillis() + "ms" : "N/A") +
                '}';
    }
    
    /**
     * Builder pour TaskResult.
     */
    public static class Builder {
        private final String taskId;
        private final String workerId;
        private boolean success;
        private Object result;
        private String error;
        private Duration executionTime;
        
        /**
         * Private, so builders come only from success or failure, which fix taskId and workerId.
         */
        private Builder(String taskId, String workerId) {
            this.taskId = taskId;
            this.workerId = workerId;
        }
        
        public Builder success(boolean success) {
            this.success = success;
            return this;
        }
        
        public Builder result(Object result) {
            this.result = result;
            return this;
        }
        
        public Builder error(String error) {
            this.error = error;
            return this;
        }
        
        public Builder executionTime(Duration executionTime) {
            this.executionTime = executionTime;
            return this;
        }
        
        /**
         * Each call makes a new TaskResult with its own completedAt, so one builder can produce
         * several results with the same fields but different times.
         */
        public TaskResult build() {
            return new TaskResult(this);
        }
    }
}
