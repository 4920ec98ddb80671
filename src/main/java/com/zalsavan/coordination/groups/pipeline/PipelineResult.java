package com.zalsavan.coordination.groups.pipeline;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * Result of a pipeline execution.
 *
 * @param taskId       unique task identifier
 * @param success      whether the pipeline completed successfully
 * @param output       the final output from the last stage
 * @param stageOutputs outputs from each stage (for debugging/auditing)
 * @param failedStage  name of the stage that failed (if any)
 * @param startedAt    when execution started
 * @param completedAt  when execution completed
 * @param error        error message if failed
 */
public record PipelineResult(
        String taskId,
        boolean success,
        String output,
        Map<String, String> stageOutputs,
        String failedStage,
        Instant startedAt,
        Instant completedAt,
        String error
) {

    public static PipelineResult success(String taskId, String output,
                                          Map<String, String> stageOutputs, Instant startedAt) {
        return new PipelineResult(taskId, true, output, stageOutputs, null,
                startedAt, Instant.now(), null);
    }

    public static PipelineResult failure(String taskId, String error, String failedStage,
                                          Map<String, String> stageOutputs, Instant startedAt) {
        return new PipelineResult(taskId, false, null, stageOutputs, failedStage,
                startedAt, Instant.now(), error);
    }

    public Duration getDuration() {
        return Duration.between(startedAt, completedAt);
    }
}
