/*
 * Holds one reviewer's full text and the ordered labels parsed from it; an empty ranking means
 * parsing found nothing.
 */
package com.zalsavan.coordination.council;

import java.util.List;
import java.util.Objects;

/**
 * Stage 2 review from a single council member.
 * Includes the evaluation text and parsed ranking.
 *
 * @param reviewerName display name of the reviewer
 * @param evaluation   the full evaluation text
 * @param parsedRanking the parsed ranking list (e.g., ["Model A", "Model C", "Model B"])
 */
public record CouncilReview(
    String reviewerName,
    String evaluation,
    List<String> parsedRanking
) {
    public CouncilReview {
        Objects.requireNonNull(reviewerName, "reviewerName");
        Objects.requireNonNull(evaluation, "evaluation");
        // A null ranking becomes empty and any list is copied, so the ranking is always immutable
        // and never null.
        parsedRanking = parsedRanking != null ? List.copyOf(parsedRanking) : List.of();
    }
    
    /** Whether ranking extraction was successful */
    public boolean hasRanking() {
        return !parsedRanking.isEmpty();
    }
}
