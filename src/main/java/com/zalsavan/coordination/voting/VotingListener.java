package com.zalsavan.coordination.voting;

/**
 * Listener interface for receiving callbacks during the voting process.
 *
 * <p>All methods have default no-op implementations so that consumers
 * may override only the events they care about.
 */
public interface VotingListener {

    /**
     * Called when an individual vote is received from an agent.
     *
     * @param vote the vote that was received
     */
    default void onVoteReceived(Vote vote) {
    }

    /**
     * Called when the voting quorum is reached.
     *
     * @param current  the number of votes received so far
     * @param required the quorum requirement
     */
    default void onQuorumReached(int current, int required) {
    }

    /**
     * Called when voting is complete and results are available.
     *
     * @param result the final voting result
     */
    default void onComplete(VotingResult result) {
    }
}
