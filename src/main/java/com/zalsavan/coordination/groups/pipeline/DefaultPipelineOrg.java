package com.zalsavan.coordination.groups.pipeline;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link PipelineOrganization}.
 *
 * <p>Extends {@link DefaultAgentGroup} to reuse lifecycle and membership
 * management. Adds ordered stage execution with metrics tracking
 * for bottleneck detection.</p>
 *
 * <h3>Execution Model</h3>
 * <p>Executes stages sequentially in index order. If a stage fails,
 * execution halts and returns a failure result identifying the failed stage.</p>
 *
 * <h3>Metrics</h3>
 * <p>Per-stage execution metrics are thread-safe and records success/failure
 * counts, total processing duration, and execution count.</p>
 */
public class DefaultPipelineOrg extends DefaultAgentGroup implements PipelineOrganization {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPipelineOrg.class);

    private final CopyOnWriteArrayList<Stage> stages = new CopyOnWriteArrayList<>();
    private final PipelineMetrics pipelineMetrics = new PipelineMetrics();

    /**
     * Creates a new pipeline organization with the specified configuration.
     *
     * @param id          unique identifier
     * @param name        human-readable name
     * @param description description of the pipeline
     * @param policy      lifecycle policy
     */
    public DefaultPipelineOrg(String id, String name, String description, GroupPolicy policy) {
        super(id, name, description, policy);
    }

    @Override
    public List<Stage> getStages() {
        return List.copyOf(stages);
    }

    @Override
    public void addStage(String name, String agentId) {
        if (!hasMember(agentId)) {
            throw new IllegalArgumentException("Agent is not a member: " + agentId);
        }

        Stage stage = Stage.of(name, agentId, stages.size());
        stages.add(stage);
        logger.debug("Stage '{}' added at index {} with agent {} in pipeline {}",
                name, stage.index(), agentId, getName());
    }

    @Override
    public PipelineResult execute(String input) {
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();
        Map<String, String> stageOutputs = new LinkedHashMap<>();

        if (stages.isEmpty()) {
            return PipelineResult.failure(taskId, "No stages in pipeline", null, stageOutputs, startedAt);
        }

        String currentInput = input;

        for (Stage stage : stages) {
            Optional<Agent> agentOpt = getMember(stage.agentId());
            if (agentOpt.isEmpty()) {
                return PipelineResult.failure(taskId,
                        "Agent not found for stage: " + stage.name(), stage.name(),
                        stageOutputs, startedAt);
            }

            Agent agent = agentOpt.get();
            long stageStart = System.currentTimeMillis();

            try {
                // Apply transform function
                String transformedInput = stage.transformFunction().apply(currentInput);

                // Execute stage
                String output = agent.chat(transformedInput);

                long durationMs = System.currentTimeMillis() - stageStart;
                pipelineMetrics.recordStageExecution(stage.name(), durationMs, true);

                stageOutputs.put(stage.name(), output);
                currentInput = output;

                logger.debug("Stage '{}' completed in {}ms in pipeline {}",
                        stage.name(), durationMs, getName());

            } catch (Exception e) {
                long durationMs = System.currentTimeMillis() - stageStart;
                pipelineMetrics.recordStageExecution(stage.name(), durationMs, false);

                logger.error("Stage '{}' failed in pipeline {}: {}",
                        stage.name(), getName(), e.getMessage());

                return PipelineResult.failure(taskId, e.getMessage(), stage.name(),
                        stageOutputs, startedAt);
            }
        }

        return PipelineResult.success(taskId, currentInput, stageOutputs, startedAt);
    }

    @Override
    public PipelineMetrics getPipelineMetrics() {
        return pipelineMetrics;
    }

    @Override
    public Optional<String> getBottleneck() {
        return pipelineMetrics.getBottleneck();
    }

    @Override
    public String toString() {
        return "PipelineOrg{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", stages=" + stages.size() +
                ", members=" + getMemberCount() +
                ", lifecycle=" + getLifecycle() +
                '}';
    }
}
