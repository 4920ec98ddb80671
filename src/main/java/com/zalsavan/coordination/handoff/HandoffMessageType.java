/*
 * Marks handoff messages; among these constants, DefaultHandoff sends only HANDOFF_REQUEST.
 */
package com.zalsavan.coordination.handoff;

import com.zalsavan.communication.MessageTypeMarker;

/**
 * MessageTypeMarker implementation for handoff-related messages.
 */
public enum HandoffMessageType implements MessageTypeMarker {
    HANDOFF_REQUEST,
    HANDOFF_ACCEPT,
    HANDOFF_REJECT,
    HANDOFF_COMPLETE
}
