/*
 * Holds one member's Stage 1 answer and its timing; a null answer marks a failure.
 */
package com.zalsavan.coordination.council;

import java.util.Objects;

/**
 * Stage 1 response from a single council member.
 *
 * @param llmName    display name of the member
 * @param response   raw response content (null if failed)
 * @param durationMs response time in milliseconds
 */
public record CouncilResponse(
    String llmName,
    String response,
    long durationMs
) {
    /**
     * Only the name is required; a null response is allowed and means the call failed.
     */
    public CouncilResponse {
        Objects.requireNonNull(llmName, "llmName");
    }
    
    /** Whether this response was successful */
    public boolean isSuccess() {
        return response != null;
    }
}
