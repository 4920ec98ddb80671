package com.zalsavan.agents.groups;

/**
 * Thrown when an operation would break a group's policy.
 */
public class GroupPolicyViolationException extends RuntimeException {

    private final String groupId;

    public GroupPolicyViolationException(String groupId, String message) {
        super("Group " + groupId + ": " + message);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
