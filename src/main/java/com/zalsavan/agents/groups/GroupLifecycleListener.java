package com.zalsavan.agents.groups;

/**
 * Hears a group's lifecycle changes. Every method does nothing unless overridden.
 */
public interface GroupLifecycleListener {

    default void onGroupStarted(String groupId) {
    }

    default void onGroupStopped(String groupId) {
    }

    default void onGroupDissolved(String groupId) {
    }

    default void onLifecycleChanged(String groupId, GroupLifecycle oldState, GroupLifecycle newState) {
    }
}
