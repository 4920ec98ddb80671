/*
 * Holds one member's average peer position, where lower is better, and how many reviewers ranked
 * it; the name must not be null.
 */
package com.zalsavan.coordination.council;

import java.util.Objects;

/**
 * Aggregate ranking of a single member based on peer reviews.
 *
 * @param llmName       the member's real name
 * @param averageRank   average position across all reviewers (lower is better)
 * @param rankingsCount number of reviewers who ranked this member
 */
public record RankedMember(
    String llmName,
    double averageRank,
    int rankingsCount
) {
    public RankedMember {
        Objects.requireNonNull(llmName, "llmName");
    }
}
