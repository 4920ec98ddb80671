/*
 * Holds one message for an agent; create fills in a random id and the current time.
 */
package com.zalsavan.communication;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A message delivered to an agent.
 */
public record AgentMessage(String id, String fromAgentId, String toAgentId, MessageTypeMarker type,
                           Map<String, Object> content, Instant timestamp) {

    public static AgentMessage create(String fromAgentId, String toAgentId, MessageTypeMarker type,
                                      Map<String, Object> content) {
        // Null content becomes an empty map; other content is copied, so later edits to the
        // caller's map never reach the message.
        return new AgentMessage(UUID.randomUUID().toString(), fromAgentId, toAgentId, type,
                content == null ? Map.of() : Collections.unmodifiableMap(new HashMap<>(content)), Instant.now());
    }
}
