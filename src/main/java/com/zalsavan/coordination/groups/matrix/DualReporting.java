package com.zalsavan.coordination.groups.matrix;

/**
 * Represents a reporting relationship of an agent to the lead of a dimension.
 *
 * @param agentId        the agent ID
 * @param dimension      the dimension
 * @param dimensionLeadId the lead agent ID for this relationship
 */
public record DualReporting(
        String agentId,
        String dimension,
        String dimensionLeadId
) {
    /**
     * Creates a dual reporting relationship.
     *
     * @param agentId        the agent ID
     * @param dimension      the dimension
     * @param dimensionLeadId the lead agent ID
     */
    public DualReporting {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId is required");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
    }
}
