/*
 * Immutable outcome of one workflow run: the id, a success flag, the step results in run order,
 * the total time, and error text that is null on success.
 */
package com.zalsavan.coordination.workflow;

import java.util.List;

public record WorkflowResult(
    String workflowId,
    boolean success,
    List<WorkflowContext.StepResult> stepResults,
    long totalDurationMs,
    String error
) {
    public static WorkflowResult success(String workflowId, List<WorkflowContext.StepResult> results, long durationMs) {
        return new WorkflowResult(workflowId, true, results, durationMs, null);
    }

    public static WorkflowResult failure(String workflowId, List<WorkflowContext.StepResult> results,
                                         long durationMs, String error) {
        return new WorkflowResult(workflowId, false, results, durationMs, error);
    }

    /**
     * Counts entries, not distinct steps; saga results [A ok, B failed, compensation ok] give
     * completedCount 2 and failedCount 1.
     */
    public long completedCount() {
        return stepResults.stream().filter(WorkflowContext.StepResult::success).count();
    }

    public long failedCount() {
        return stepResults.stream().filter(r -> !r.success()).count();
    }
}
