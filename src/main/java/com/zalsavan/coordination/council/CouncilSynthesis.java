/*
 * Holds the chairman's name and final text; both are required, and when the chairman call fails,
 * the text holds the error message.
 */
package com.zalsavan.coordination.council;

import java.util.Objects;

/**
 * Stage 3 synthesis from the chairman.
 *
 * @param chairmanName the chairman's display name
 * @param synthesis    the synthesized final answer
 */
public record CouncilSynthesis(
    String chairmanName,
    String synthesis
) {
    public CouncilSynthesis {
        Objects.requireNonNull(chairmanName, "chairmanName");
        Objects.requireNonNull(synthesis, "synthesis");
    }
}
