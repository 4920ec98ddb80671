package com.zalsavan.communication;

/**
 * Marks the enums that type an {@link AgentMessage}.
 */
public interface MessageTypeMarker {

    String name();
}
