/*
 * Bundles everything a deliberation produced. The lists are defensive copies. Helpers give the
 * final answer, the top-ranked member and the number of successful answers.
 */
package com.zalsavan.coordination.council;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The complete result of a council deliberation.
 * Contains all three stages, rankings, and metadata.
 *
 * @param stage1Responses    individual responses from all members
 * @param stage2Reviews      peer reviews with rankings from all members
 * @param stage3Synthesis    chairman's final synthesis
 * @param aggregateRanking   ranked members by average position
 * @param memberCount        number of council members
 * @param duration           total deliberation time
 */
public record CouncilResult(
    List<CouncilResponse> stage1Responses,
    List<CouncilReview> stage2Reviews,
    CouncilSynthesis stage3Synthesis,
    List<RankedMember> aggregateRanking,
    int memberCount,
    Duration duration
) {
    /**
     * List.copyOf rejects null lists and null elements and makes the lists immutable; memberCount
     * counts all configured members, not only those that answered.
     */
    public CouncilResult {
        stage1Responses = List.copyOf(stage1Responses);
        stage2Reviews = List.copyOf(stage2Reviews);
        Objects.requireNonNull(stage3Synthesis, "stage3Synthesis");
        aggregateRanking = List.copyOf(aggregateRanking);
    }
    
    /** The final synthesized answer from the chairman */
    public String finalAnswer() {
        return stage3Synthesis.synthesis();
    }
    
    /** The top-ranked member by aggregate ranking */
    public Optional<RankedMember> topRanked() {
        // The executor hands over the list sorted by average rank, so index 0 is the best; it is
        // empty when no reviewer gave a parsable ranking.
        return aggregateRanking.isEmpty() ? Optional.empty() : Optional.of(aggregateRanking.get(0));
    }
    
    /** Number of successful Stage 1 responses */
    public int successfulResponses() {
        // Counts answers with non-null content, so Stage 1 timeouts and errors are left out.
        return (int) stage1Responses.stream().filter(CouncilResponse::isSuccess).count();
    }
    
    /** Creates an empty result for total failure cases */
    static CouncilResult empty(int memberCount, Duration duration) {
        // Used when no member answered: both stage lists and the ranking are empty, the chairman
        // name is "none", and the synthesis holds a failure message.
        return new CouncilResult(
            List.of(), List.of(),
            new CouncilSynthesis("none", "Council deliberation failed: no responses collected"),
            List.of(), memberCount, duration
        );
    }
}
