package com.zalsavan.agents.groups;

/**
 * The states of a group, in the order a group passes through them.
 */
public enum GroupLifecycle {
    /** Gathering members; the minimum is not met yet. */
    FORMING,
    /** The minimum number of members is met; not started. */
    FORMED,
    /** Started and working. */
    ACTIVE,
    STOPPING,
    /** Stopped; can be started again. */
    STOPPED,
    DISSOLVING,
    /** Gone for good. */
    DISSOLVED;

    /**
     * @return true unless the group is stopping or being dissolved
     */
    public boolean canAcceptMembers() {
        return this != STOPPING && this != DISSOLVING && this != DISSOLVED;
    }
}
