package com.zalsavan.coordination.groups.pipeline;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for {@link PipelineOrganization} instances.
 *
 * <p>Constructs a pipeline by adding stages and agents. The builder
 * ensures stages are registered in order. Members are implicitly
 * added based on stage agents.</p>
 */
public final class PipelineBuilder {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private final List<StageEntry> stageEntries = new ArrayList<>();
    private boolean autoStart = false;

    PipelineBuilder() {}

    public PipelineBuilder id(String id) { this.id = id; return this; }
    public PipelineBuilder name(String name) { this.name = name; return this; }
    public PipelineBuilder description(String description) { this.description = description; return this; }
    public PipelineBuilder policy(GroupPolicy policy) { this.policy = policy; return this; }
    public PipelineBuilder addStage(String stageName, Agent agent) {
        this.stageEntries.add(new StageEntry(stageName, agent));
        return this;
    }
    public PipelineBuilder autoStart(boolean autoStart) { this.autoStart = autoStart; return this; }

    /**
     * Builds the PipelineOrganization instance.
     *
     * @return a fully configured pipeline
     */
    public PipelineOrganization build() {
        if (stageEntries.isEmpty()) {
            throw new IllegalStateException("At least one stage is required");
        }

        if (name == null || name.isBlank()) {
            name = "Pipeline-" + id.substring(0, Math.min(8, id.length()));
        }

        DefaultPipelineOrg pipeline = new DefaultPipelineOrg(id, name, description, policy);

        // Add members first
        for (StageEntry entry : stageEntries) {
            if (!pipeline.hasMember(entry.agent.getId())) {
                pipeline.addMember(entry.agent);
            }
        }

        // Then add stages in order
        for (StageEntry entry : stageEntries) {
            pipeline.addStage(entry.name, entry.agent.getId());
        }

        if (autoStart && policy.hasMinimumMembers(pipeline.getMemberCount())) {
            pipeline.start();
        }

        return pipeline;
    }

    private record StageEntry(String name, Agent agent) {}
}
