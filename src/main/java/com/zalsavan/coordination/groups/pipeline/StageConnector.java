package com.zalsavan.coordination.groups.pipeline;

import java.util.function.UnaryOperator;

/**
 * Defines how data flows between stages.
 *
 * <p>A StageConnector transforms the output of one stage into the
 * appropriate input for the next stage.</p>
 */
public record StageConnector(
        String fromStage,
        String toStage,
        UnaryOperator<String> transformer
) {
    public StageConnector {
        if (fromStage == null || fromStage.isBlank()) {
            throw new IllegalArgumentException("fromStage is required");
        }
        if (toStage == null || toStage.isBlank()) {
            throw new IllegalArgumentException("toStage is required");
        }
        if (transformer == null) {
            transformer = UnaryOperator.identity();
        }
    }

    /**
     * Creates a connector with identity transform (passes data unchanged).
     *
     * @param from source stage
     * @param to   destination stage
     * @return connector with identity transform
     */
    public static StageConnector passThrough(String from, String to) {
        return new StageConnector(from, to, UnaryOperator.identity());
    }
}
