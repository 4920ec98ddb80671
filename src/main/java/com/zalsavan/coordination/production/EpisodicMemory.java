/*
 * Keeps a bounded log of task episodes in the order they were recorded, and callers read it back
 * through filtered queries. Once the log grows past its capacity, the oldest entries are dropped
 * first. Each query scans the whole log, keeps the matches, sorts them newest first by timestamp
 * and cuts the result to the requested limit.
 */
package com.zalsavan.coordination.production;

import java.time.Instant;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

/**
 * Episodic memory for agent experiences and task history.
 *
 * <p>Stores past task episodes (what was done, what happened, what worked)
 * to enable experience-based decision making.
 */
public final class EpisodicMemory {

    private final int maxEpisodes;
    /**
     * The head holds the oldest episode and the tail the newest; eviction and all() both rely on
     * this order.
     */
    private final Deque<Episode> episodes;

    public EpisodicMemory(int maxEpisodes) {
        if (maxEpisodes <= 0) {
            throw new IllegalArgumentException("maxEpisodes must be > 0");
        }
        this.maxEpisodes = maxEpisodes;
        this.episodes = new ConcurrentLinkedDeque<>();
    }

    /**
     * Record a task episode.
     */
    public void record(Episode episode) {
        // Appends first, then evicts from the head until the size is back at the cap; with a cap
        // of 2 and three records, the first episode recorded is removed.
        episodes.addLast(episode);
        while (episodes.size() > maxEpisodes) {
            episodes.pollFirst(); // FIFO eviction
        }
    }

    /**
     * Query episodes by task type similarity.
     */
    public List<Episode> querySimilar(String taskType, int limit) {
        // Matches when the stored type contains the query as a substring, ignoring case under the
        // root locale, so "review" matches "Code-Review". A null taskType throws
        // NullPointerException.
        return episodes.stream()
                .filter(e -> e.taskType().toLowerCase(Locale.ROOT).contains(taskType.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(Episode::timestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Query episodes by agent.
     */
    public List<Episode> queryByAgent(String agentId, int limit) {
        // Agent ids must match exactly, including case; a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return episodes.stream()
                .filter(e -> e.agentId().equals(agentId))
                .sorted(Comparator.comparing(Episode::timestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Query episodes by outcome.
     */
    public List<Episode> queryByOutcome(String outcome, int limit) {
        // Outcomes match ignoring case, so "SUCCESS" and "success" select the same episodes.
        return episodes.stream()
                .filter(e -> e.outcome().equalsIgnoreCase(outcome))
                .sorted(Comparator.comparing(Episode::timestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get total episode count.
     */
    public int size() {
        return episodes.size();
    }

    /**
     * Get all episodes (oldest first).
     */
    public List<Episode> all() {
        // Returns an immutable snapshot in head-to-tail order, so later records or evictions do
        // not change it.
        return List.copyOf(episodes);
    }

    /**
     * Clear all episodes.
     */
    public void clear() {
        episodes.clear();
    }

    /**
     * A single task episode.
     */
    public record Episode(
            String taskId,
            String agentId,
            String taskType,
            String outcome,
            Map<String, String> metadata,
            Instant timestamp
    ) {
        /**
         * The four text fields are required, metadata becomes an immutable copy or an empty map,
         * and a missing timestamp defaults to the current instant.
         */
        public Episode {
            Objects.requireNonNull(taskId);
            Objects.requireNonNull(agentId);
            Objects.requireNonNull(taskType);
            Objects.requireNonNull(outcome);
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
            if (timestamp == null) {
                timestamp = Instant.now();
            }
        }

        /**
         * Stamps the episode with the current time.
         */
        public static Episode of(String taskId, String agentId, String taskType,
                                 String outcome, Map<String, String> metadata) {
            return new Episode(taskId, agentId, taskType, outcome, metadata, Instant.now());
        }
    }
}
