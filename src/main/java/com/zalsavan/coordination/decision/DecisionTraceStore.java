package com.zalsavan.coordination.decision;

import java.util.List;
import java.util.Optional;

/**
 * Stores decision traces.
 * Thread-safe — implementations must be safe for concurrent access.
 */
public interface DecisionTraceStore {
    
    /**
     * Saves a decision result to the store.
     */
    void save(DecisionResult result);
    
    /**
     * Retrieves a decision result by ID.
     */
    Optional<DecisionResult> get(String decisionId);
    
    /**
     * Lists all decisions, ordered by timestamp (most recent first).
     */
    List<DecisionResult> list();
    
    /**
     * Lists decisions for a specific topic.
     */
    List<DecisionResult> listByTopic(String topic);
    
    /**
     * Returns the total number of stored decisions.
     */
    int size();
    
    /**
     * Clears all stored decisions.
     */
    void clear();
}
