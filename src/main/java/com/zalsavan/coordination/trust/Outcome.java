package com.zalsavan.coordination.trust;

/**
 * Possible outcome of an agent interaction.
 */
public enum Outcome {
    SUCCESS,
    PARTIAL,
    FAILURE
}
