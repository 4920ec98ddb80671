package com.zalsavan.coordination.groups.team;

/**
 * Roles within a team.
 */
public enum TeamRole {

    /**
     * Team leader with coordination authority.
     */
    LEAD("Team leader with coordination authority", true),

    /**
     * Assistant leader.
     */
    CO_LEAD("Assistant leader", true),

    /**
     * Regular team member.
     */
    MEMBER("Regular team member", false),

    /**
     * Subject matter expert.
     */
    EXPERT("Subject matter expert", false),

    /**
     * Quality reviewer.
     */
    REVIEWER("Quality reviewer", false),

    /**
     * Observer that doesn't participate in task execution.
     */
    OBSERVER("Non-participating observer", false),

    /**
     * Discussion facilitator.
     */
    FACILITATOR("Discussion facilitator", true);

    private final String description;
    private final boolean hasAuthority;

    TeamRole(String description, boolean hasAuthority) {
        this.description = description;
        this.hasAuthority = hasAuthority;
    }

    /**
     * Returns a human-readable description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Whether this role has coordination authority.
     */
    public boolean hasAuthority() {
        return hasAuthority;
    }

    /**
     * Whether this is a leadership role.
     */
    public boolean isLeader() {
        return this == LEAD || this == CO_LEAD;
    }

    /**
     * Whether this role participates in task execution.
     */
    public boolean participates() {
        return this != OBSERVER;
    }
}
