package com.zalsavan.coordination.workflow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared state of one workflow run: its id, its data variables and the result of
 * every step, in the order they were recorded.
 *
 * <p>Thread-safe, so steps running in parallel (see {@link DAGExecutor}) may record
 * results and put data at the same time.
 */
public class WorkflowContext {

    private final String workflowId;
    private final Map<String, Object> data = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, StepResult> stepResults = new LinkedHashMap<>();

    /**
     * @param workflowId id of the workflow run
     */
    public WorkflowContext(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    /**
     * @return the live, thread-safe map of workflow variables
     */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Sets a workflow variable, e.g. {@code "step.<id>.output"}.
     */
    public void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Records a step's result; a later result for the same id replaces the earlier one.
     */
    public synchronized void recordStepResult(String stepId, StepResult result) {
        stepResults.put(stepId, result);
    }

    /**
     * @return the step's recorded result, or null if none
     */
    public synchronized StepResult getStepResult(String stepId) {
        return stepResults.get(stepId);
    }

    /**
     * @return a snapshot of all recorded results, in recording order
     */
    public synchronized Map<String, StepResult> getAllStepResults() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(stepResults));
    }

    /**
     * Outcome of one workflow step.
     *
     * @param stepId     the step's id
     * @param success    whether the step completed
     * @param output     the agent's reply (null on failure)
     * @param error      the failure message (null on success)
     * @param durationMs time the step took
     */
    public record StepResult(String stepId, boolean success, String output, String error, long durationMs) {

        public static StepResult success(String stepId, String output, long durationMs) {
            return new StepResult(stepId, true, output, null, durationMs);
        }

        public static StepResult failure(String stepId, String error, long durationMs) {
            return new StepResult(stepId, false, null, error, durationMs);
        }
    }
}
