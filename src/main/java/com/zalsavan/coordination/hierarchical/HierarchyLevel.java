package com.zalsavan.coordination.hierarchical;

/**
 * The three tiers of a {@link HierarchicalAgentOrchestrator}.
 */
public enum HierarchyLevel {
    /** High-level goal decomposition. */
    STRATEGIC("strategic"),
    /** Sub-goals broken into actionable tasks. */
    TACTICAL("tactical"),
    /** Execution of single tasks. */
    OPERATIONAL("operational");

    private final String name;

    HierarchyLevel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
