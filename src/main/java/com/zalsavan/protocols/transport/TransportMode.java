package com.zalsavan.protocols.transport;

/**
 * How a protocol handler reaches other agents.
 */
public enum TransportMode {

    /** In-process delivery through method calls on registered agents. */
    INTERNAL,

    /** JSON over HTTP POST to a remote agent endpoint. */
    HTTP,

    /** WebSocket delivery (not implemented). */
    WEBSOCKET,

    /** INTERNAL when no endpoint is given, HTTP otherwise. */
    AUTO
}
