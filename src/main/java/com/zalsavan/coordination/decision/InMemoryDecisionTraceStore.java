/*
 * Keeps decision results in a concurrent map keyed by decision id, for the life of this object
 * only.
 */
package com.zalsavan.coordination.decision;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory implementation of DecisionTraceStore using ConcurrentHashMap.
 */
public class InMemoryDecisionTraceStore implements DecisionTraceStore {
    
    private final ConcurrentHashMap<String, DecisionResult> store = new ConcurrentHashMap<>();
    
    @Override
    public void save(DecisionResult result) {
        // A second save with the same decisionId replaces the earlier result, so size() counts
        // distinct ids.
        store.put(result.decisionId(), result);
    }
    
    @Override
    public Optional<DecisionResult> get(String decisionId) {
        return Optional.ofNullable(store.get(decisionId));
    }
    
    @Override
    public List<DecisionResult> list() {
        // Each call sorts a snapshot of the values by timestamp, newest first; results with equal
        // timestamps have no defined order.
        return store.values().stream()
                .sorted(Comparator.comparing(DecisionResult::timestamp).reversed())
                .toList();
    }
    
    @Override
    public List<DecisionResult> listByTopic(String topic) {
        // Matches on a case-insensitive substring of the topic, so "deploy" finds "Deploy plan";
        // results are sorted newest first, as in list().
        return store.values().stream()
                .filter(r -> r.topic().toLowerCase(Locale.ROOT).contains(topic.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(DecisionResult::timestamp).reversed())
                .toList();
    }
    
    @Override
    public int size() {
        return store.size();
    }
    
    @Override
    public void clear() {
        store.clear();
    }
}
