package com.zalsavan.agents.groups;

import com.zalsavan.annotations.GroupMember;

/**
 * How an agent takes part in groups, as declared by its {@code @AgentSpec(groups = @GroupMember(...))}.
 *
 * @param priority           higher is chosen first
 * @param maxConcurrentTasks group tasks the member runs at once
 * @param role               the member's role in the group, or null
 */
public record GroupMemberSpec(int priority, int maxConcurrentTasks, String role) {

    public static GroupMemberSpec from(GroupMember annotation) {
        return new GroupMemberSpec(annotation.priority(), annotation.maxConcurrentTasks(),
                annotation.role().isEmpty() ? null : annotation.role());
    }

    /**
     * @return the spec of an agent that declares none: priority 0, one task at a time, no role
     */
    public static GroupMemberSpec empty() {
        return new GroupMemberSpec(0, 1, null);
    }
}
