package com.zalsavan.coordination.groups.pipeline;

import java.util.function.UnaryOperator;

/**
 * A single stage in a pipeline.
 *
 * <p>Each stage binds an agent to a named processing step and optionally
 * applies a transformation function to the input before passing it to the agent.</p>
 */
public record Stage(
        String name,
        String agentId,
        int index,
        UnaryOperator<String> transformFunction
) {
    public Stage {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Stage name is required");
        }
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("Agent ID is required");
        }
        if (index < 0) {
            throw new IllegalArgumentException("Index must be non-negative");
        }
        if (transformFunction == null) {
            transformFunction = UnaryOperator.identity();
        }
    }

    /**
     * Creates a stage with an identity transform function.
     */
    public static Stage of(String name, String agentId, int index) {
        return new Stage(name, agentId, index, UnaryOperator.identity());
    }
}
