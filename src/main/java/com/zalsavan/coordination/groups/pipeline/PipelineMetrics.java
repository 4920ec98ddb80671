package com.zalsavan.coordination.groups.pipeline;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics for pipeline stages.
 *
 * <p>Tracks execution times and success rates per stage to identify
 * bottlenecks and monitor pipeline health.</p>
 *
 * @thread-safety Thread-safe via ConcurrentHashMap
 */
public class PipelineMetrics {

    private final ConcurrentHashMap<String, StageMetric> stageMetrics = new ConcurrentHashMap<>();

    /**
     * Records a stage execution.
     *
     * @param stageName the stage name
     * @param durationMs execution duration in milliseconds
     * @param success whether execution succeeded
     */
    public void recordStageExecution(String stageName, long durationMs, boolean success) {
        stageMetrics.computeIfAbsent(stageName, k -> new StageMetric())
                .record(durationMs, success);
    }

    /**
     * Returns the average execution duration for a stage.
     *
     * @param stageName the stage name
     * @return average duration, or Optional.empty() if no executions
     */
    public Optional<Duration> getAverageDuration(String stageName) {
        StageMetric metric = stageMetrics.get(stageName);
        if (metric == null || metric.executionCount.get() == 0) {
            return Optional.empty();
        }
        long avgMs = metric.totalDurationMs.get() / metric.executionCount.get();
        return Optional.of(Duration.ofMillis(avgMs));
    }

    /**
     * Returns the execution count for a stage.
     *
     * @param stageName the stage name
     * @return number of executions
     */
    public int getExecutionCount(String stageName) {
        StageMetric metric = stageMetrics.get(stageName);
        return metric != null ? metric.executionCount.get() : 0;
    }

    /**
     * Returns the failure count for a stage.
     *
     * @param stageName the stage name
     * @return number of failures
     */
    public int getFailureCount(String stageName) {
        StageMetric metric = stageMetrics.get(stageName);
        return metric != null ? metric.failureCount.get() : 0;
    }

    /**
     * Returns the stage with the highest average execution time.
     * This is considered the bottleneck.
     *
     * @return bottleneck stage name, or Optional.empty() if no data
     */
    public Optional<String> getBottleneck() {
        String bottleneck = null;
        long maxAvg = 0;

        for (var entry : stageMetrics.entrySet()) {
            StageMetric metric = entry.getValue();
            if (metric.executionCount.get() > 0) {
                long avg = metric.totalDurationMs.get() / metric.executionCount.get();
                if (avg > maxAvg) {
                    maxAvg = avg;
                    bottleneck = entry.getKey();
                }
            }
        }

        return Optional.ofNullable(bottleneck);
    }

    /**
     * Returns a summary of all stage metrics.
     *
     * @return map of stage name to formatted metric string
     */
    public Map<String, String> getSummary() {
        Map<String, String> summary = new ConcurrentHashMap<>();
        for (var entry : stageMetrics.entrySet()) {
            StageMetric m = entry.getValue();
            int count = m.executionCount.get();
            long avgMs = count > 0 ? m.totalDurationMs.get() / count : 0;
            summary.put(entry.getKey(),
                    String.format("executions=%d, failures=%d, avgMs=%d",
                            count, m.failureCount.get(), avgMs));
        }
        return summary;
    }

    private static class StageMetric {
        final AtomicInteger executionCount = new AtomicInteger(0);
        final AtomicInteger failureCount = new AtomicInteger(0);
        final AtomicLong totalDurationMs = new AtomicLong(0);

        void record(long durationMs, boolean success) {
            executionCount.incrementAndGet();
            totalDurationMs.addAndGet(durationMs);
            if (!success) {
                failureCount.incrementAndGet();
            }
        }
    }
}
