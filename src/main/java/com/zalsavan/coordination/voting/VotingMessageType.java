package com.zalsavan.coordination.voting;

import com.zalsavan.communication.MessageTypeMarker;

/**
 * Voting-related message types for agent communication.
 *
 * <ul>
 *   <li>{@link #VOTE_REQUEST} — sent to agents asking them to cast a vote
 *   <li>{@link #VOTE_CAST} — contains an agent's vote
 *   <li>{@link #VOTE_RESULT} — broadcasts the tally result
 * </ul>
 */
public enum VotingMessageType implements MessageTypeMarker {
    VOTE_REQUEST,
    VOTE_CAST,
    VOTE_RESULT;
}
