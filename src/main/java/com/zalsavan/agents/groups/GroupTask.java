package com.zalsavan.agents.groups;

import java.util.Set;

/**
 * A task handed to a group, to be assigned to a member that has every required capability.
 *
 * @param description          what is to be done
 * @param requiredCapabilities action names the assignee must offer; empty for any member
 */
public record GroupTask(String description, Set<String> requiredCapabilities) {

    public GroupTask {
        requiredCapabilities = requiredCapabilities == null ? Set.of() : Set.copyOf(requiredCapabilities);
    }

    public boolean hasRequirements() {
        return !requiredCapabilities.isEmpty();
    }
}
