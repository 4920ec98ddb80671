package com.zalsavan.coordination.groups.team;

/**
 * Formations defining how team members collaborate.
 */
public enum TeamFormation {

    /**
     * All members work on the task simultaneously.
     */
    PARALLEL("All members work simultaneously"),

    /**
     * Members work in sequence.
     */
    SEQUENTIAL("Members work in sequence"),

    /**
     * Lead coordinates members.
     */
    HIERARCHICAL("Lead coordinates members"),

    /**
     * Formation adapts to the task.
     */
    ADAPTIVE("Formation adapts to task"),

    /**
     * Members discuss and debate.
     */
    DEBATE("Members discuss and debate"),

    /**
     * Members take turns.
     */
    ROUND_ROBIN("Members take turns");

    private final String description;

    TeamFormation(String description) {
        this.description = description;
    }

    /**
     * Returns a human-readable description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Whether this formation requires a designated lead.
     */
    public boolean requiresLead() {
        return this == HIERARCHICAL;
    }

    /**
     * Whether this formation processes members in order.
     */
    public boolean isOrdered() {
        return this == SEQUENTIAL || this == ROUND_ROBIN;
    }
}
