package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

/**
 * Hears members join and leave and leaders being elected. Every method does nothing unless overridden.
 */
public interface MembershipListener {

    default void onMemberJoined(String groupId, Agent agent) {
    }

    default void onMemberLeft(String groupId, String agentId, String reason) {
    }

    default void onLeaderElected(String groupId, Agent leader) {
    }
}
