package com.zalsavan.communication;

/**
 * Message types of plain information exchange.
 */
public enum QueryMessageType implements MessageTypeMarker {
    INFORM
}
