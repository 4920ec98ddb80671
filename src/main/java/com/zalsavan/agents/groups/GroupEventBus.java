package com.zalsavan.agents.groups;

import java.util.function.Consumer;

/**
 * Publishes a group's events to its subscribers.
 */
public interface GroupEventBus {

    void publish(GroupEvent event);

    /**
     * @return the subscription id, for {@link #unsubscribe(String)}
     */
    String subscribe(Consumer<GroupEvent> handler);

    /**
     * @return true if the subscription existed
     */
    boolean unsubscribe(String subscriptionId);
}
