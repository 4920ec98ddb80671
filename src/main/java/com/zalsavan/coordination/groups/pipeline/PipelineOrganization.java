package com.zalsavan.coordination.groups.pipeline;

import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Optional;

/**
 * A sequence of stages where agents process data in order.
 *
 * <p>Pipeline organizations execute stages sequentially, passing output
 * from one stage to the next. Each stage is handled by a specific agent,
 * and transform functions can modify data between stages.</p>
 *
 * <h3>Use Cases</h3>
 * <ul>
 *   <li>Data processing pipelines (ETL)</li>
 *   <li>Content generation workflows (draft -> edit -> review -> publish)</li>
 *   <li>Analysis pipelines (collect -> analyze -> report)</li>
 *   <li>Multi-step transformations</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>
 * var pipeline = PipelineOrganization.builder()
 *     .name("Content-Pipeline")
 *     .addStage("draft", drafter)
 *     .addStage("review", reviewer)
 *     .addStage("publish", publisher)
 *     .build();
 *
 * var result = pipeline.execute("Write about AI agents");
 * if (result.success()) {
 *     System.out.println(result.output());
 * }
 * </pre>
 *
 * @see Stage
 * @see PipelineResult
 * @see PipelineMetrics
 */
public interface PipelineOrganization extends AgentGroup {

    /**
     * Returns all stages in this pipeline, in execution order.
     *
     * @return immutable list of stages
     */
    List<Stage> getStages();

    /**
     * Adds a stage to the pipeline.
     *
     * @param name    unique name for the stage
     * @param agentId ID of the agent to handle this stage
     */
    void addStage(String name, String agentId);

    /**
     * Executes the pipeline with the given input.
     *
     * @param input initial input for the first stage
     * @return result containing final output and stage-level details
     */
    PipelineResult execute(String input);

    /**
     * Returns the pipeline metrics.
     *
     * @return metrics including per-stage timing and success rates
     */
    PipelineMetrics getPipelineMetrics();

    /**
     * Identifies the bottleneck stage (highest average execution time).
     *
     * @return the name of the bottleneck stage, or empty if no data
     */
    Optional<String> getBottleneck();

    /**
     * Creates a new PipelineBuilder.
     *
     * @return a new builder instance
     */
    static PipelineBuilder builder() {
        return new PipelineBuilder();
    }
}
