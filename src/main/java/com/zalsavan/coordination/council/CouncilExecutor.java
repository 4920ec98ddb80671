/*
 * Runs one question through a council of LLM clients in three rounds and returns every round in a
 * CouncilResult. deliberate drives the flow. executeStage1 asks every member in parallel and
 * failed answers are dropped. The answers that remain get labels from buildAnonymizationMap.
 * executeStage2 sends one shared review prompt to every member, and parseRanking pulls an ordered
 * label list from each reply. computeAggregateRanking averages those positions, and executeStage3
 * hands everything to the chairman. The label map built once per call links the review prompt, the
 * parsed rankings and the chairman prompt.
 */
package com.zalsavan.coordination.council;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the LLM Council 3-stage deliberation process.
 * 
 * <h2>Stage 1: Parallel Execution</h2>
 * All council members answer the question independently and concurrently.
 * Responses are collected within a shared timeout.
 * 
 * <h2>Stage 2: Cross-Review with Ranking</h2>
 * Each member reviews all responses (anonymized) and ranks them.
 * Uses a structured format for ranking extraction.
 * 
 * <h2>Stage 3: Chairman Synthesis</h2>
 * The chairman LLM synthesizes the best answer from all responses
 * and peer reviews, incorporating insights from rankings.
 * 
 * <h2>Key Design Decisions</h2>
 * <ul>
 *   <li>Anonymized labels ("Model A", "Model B") when anonymization is enabled</li>
 *   <li>Virtual threads for parallel IO</li>
 *   <li>Regex-based ranking extraction with fallback strategies</li>
 * </ul>
 */
public final class CouncilExecutor {
    
    private static final Logger log = LoggerFactory.getLogger(CouncilExecutor.class);
    
    /**
     * Captures the text after "FINAL RANKING" (the colon is optional) up to the first blank line
     * or the end of input; DOTALL lets the capture run across single newlines. For "...\nFINAL
     * RANKING: Model C, Model A", group 1 is "Model C, Model A".
     */
    private static final Pattern RANKING_PATTERN = Pattern.compile(
        "FINAL\\s+RANKING\\s*:?\\s*(.*?)(?:\\n\\n|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches one numbered entry such as "1. Model B", "2) Model A" or "3: Model C" and captures
     * the text after the number up to the end of the line.
     */
    private static final Pattern RANK_ENTRY_PATTERN = Pattern.compile(
        "\\d+[.):]?\\s+(.+?)(?:\\n|$)");
    
    /**
     * String.format fills this with the question, the labelled answers block and the comma-joined
     * label list, which is also the format reviewers are asked to echo back.
     */
    private static final String REVIEW_PROMPT = """
            You are evaluating multiple responses to the following question:
            
            QUESTION: %s
            
            Below are anonymized responses from different models. Evaluate each response for accuracy, completeness, reasoning quality, and clarity.
            
            %s
            
            After your evaluation, provide your ranking from best to worst.
            Use this EXACT format at the end of your response:
            
            FINAL RANKING: %s
            
            Replace with the actual labels in order from best to worst, separated by commas.
            For example: FINAL RANKING: Model C, Model A, Model B
            """;
    
    /**
     * Filled, in order, with the question, the labelled answers, the reviews and the numbered
     * aggregate ranking.
     */
    private static final String CHAIRMAN_PROMPT = """
            You are the chairman of an expert council. Multiple models have independently answered the following question, and peer reviews with rankings have been collected.
            
            QUESTION: %s
            
            === INDIVIDUAL RESPONSES ===
            %s
            
            === PEER REVIEWS ===
            %s
            
            === AGGREGATE RANKING (by average position) ===
            %s
            
            Your task: Synthesize the best possible answer by:
            1. Considering the highest-ranked responses more heavily
            2. Incorporating unique insights from lower-ranked responses where valuable
            3. Resolving contradictions using the peer review analysis
            4. Producing a comprehensive, authoritative final answer
            
            Provide your synthesis below:
            """;
    
    /**
     * An immutable copy taken at build time, so later edits to the Builder do not reach a built
     * executor; its order sets the order of Stage 1 results.
     */
    private final List<LLMClient> members;
    private final LLMClient chairman;
    private final boolean anonymize;
    /**
     * The same timeout bounds the Stage 1 wait and, separately, the Stage 2 wait; the chairman
     * call has no bound here, so a full run can last about twice this value plus the synthesis.
     */
    private final Duration timeout;
    
    private CouncilExecutor(Builder builder) {
        // The member count is checked here rather than in the Builder, so a short member list
        // fails at build().
        if (builder.members.size() < 2) {
            throw new IllegalArgumentException("Council requires at least 2 members");
        }
        this.members = List.copyOf(builder.members);
        // A chairman that was never set makes build() throw NullPointerException.
        this.chairman = Objects.requireNonNull(builder.chairman, "chairman is required");
        this.anonymize = builder.anonymize;
        this.timeout = builder.timeout;
    }
    
    /**
     * Run the full 3-stage deliberation process.
     *
     * @param question the question to deliberate on
     * @return the deliberation result containing all stages and final answer
     */
    public CouncilResult deliberate(String question) {
        Objects.requireNonNull(question, "question is required");
        log.debug("Starting council deliberation with {} members", members.size());
        
        // Timing starts before Stage 1, so the reported duration covers every stage and also the
        // early empty return.
        Instant start = Instant.now();
        
        // Stage 1: Collect individual responses (parallel)
        List<CouncilResponse> stage1 = executeStage1(question);
        
        // Member order is kept among successes: with members X, Y, Z where Y failed, X becomes
        // Model A and Z becomes Model B.
        List<CouncilResponse> successfulResponses = stage1.stream()
            .filter(CouncilResponse::isSuccess)
            .toList();
        
        // With no usable answers, Stages 2 and 3 are skipped and the result holds empty lists and
        // a failure message; a single success still goes on to review and synthesis.
        if (successfulResponses.isEmpty()) {
            log.error("No successful responses in Stage 1");
            return CouncilResult.empty(members.size(), Duration.between(start, Instant.now()));
        }
        
        // Build anonymization mapping
        Map<String, String> nameToLabel = buildAnonymizationMap(successfulResponses);
        // Reverse lookup that turns the labels reviewers write back into real names for the
        // aggregate ranking.
        Map<String, String> labelToName = invertMap(nameToLabel);
        
        // Stage 2: Cross-review with ranking (parallel)
        List<CouncilReview> stage2 = executeStage2(question, successfulResponses, nameToLabel);
        
        // Compute aggregate ranking
        List<RankedMember> aggregateRanking = computeAggregateRanking(stage2, labelToName);
        
        // Stage 3: Chairman synthesis (single model)
        CouncilSynthesis stage3 = executeStage3(
            question, successfulResponses, stage2, aggregateRanking, nameToLabel);
        
        // Stage 1 is stored whole, failures included, while Stages 2 and 3 only ever saw the
        // successful answers.
        return new CouncilResult(
            stage1, stage2, stage3, aggregateRanking, members.size(),
            Duration.between(start, Instant.now())
        );
    }
    
    // ========== Stage 1: Individual Responses (Parallel) ==========
    
    private List<CouncilResponse> executeStage1(String question) {
        log.debug("Stage 1: Collecting individual responses from {} members", members.size());
        
        // A fresh virtual-thread executor is made for each stage; the finally block shuts it down
        // on every return path.
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<CompletableFuture<CouncilResponse>> futures = IntStream.range(0, members.size())
                .mapToObj(i -> CompletableFuture.supplyAsync(
                    () -> queryMember(members.get(i), memberName(i), question), executor))
                .toList();
            
            try {
                // Waits up to the timeout for all answers; a timeout or interruption is only
                // logged, so whatever finished can still be used.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("Stage 1 timeout or error: {}", e.getMessage());
            }
            
            return futures.stream()
                .map(f -> {
                    try {
                        // A future still running after the wait yields a placeholder named
                        // "unknown" with no content, which isSuccess counts as a failure; the
                        // catch covers a future that completed exceptionally.
                        return f.getNow(new CouncilResponse("unknown", null, 0));
                    } catch (Exception ex) {
                        return new CouncilResponse("unknown", null, 0);
                    }
                })
                .toList();
        } finally {
            // shutdownNow interrupts calls still in flight after a timeout, then up to five
            // seconds are spent waiting for them to stop.
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private CouncilResponse queryMember(LLMClient member, String modelName, String question) {
        // Wall-clock time is measured on both paths, so a failed call still reports how long it
        // took.
        long callStart = System.currentTimeMillis();
        
        try {
            ChatResponse response = member.chat(question);
            long duration = System.currentTimeMillis() - callStart;
            
            log.debug("{} responded in {}ms", modelName, duration);
            
            // A reply whose getContent() is null also counts as a failure, because isSuccess tests
            // only for null content.
            return new CouncilResponse(modelName, response.getContent(), duration);
            
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - callStart;
            log.error("{} failed in Stage 1: {}", modelName, e.getMessage());
            // An exception becomes a response with null content instead of failing the future, so
            // one bad member never aborts the stage.
            return new CouncilResponse(modelName, null, duration);
        }
    }
    
    /**
     * The model name of the member at this index, with " #2", " #3" and so on added when earlier
     * members report the same name, so that each answer keeps its own label.
     */
    private String memberName(int index) {
        String model = members.get(index).getModel();
        long earlier = members.subList(0, index).stream().filter(m -> model.equals(m.getModel())).count();
        return earlier == 0 ? model : model + " #" + (earlier + 1);
    }
    
    // ========== Anonymization ==========
    
    /**
     * Build mapping from real model names to anonymous labels.
     * When anonymize is true: {"modelA": "Model A", "modelB": "Model B"}
     * When anonymize is false: {"modelA": "modelA", "modelB": "modelB"}
     */
    Map<String, String> buildAnonymizationMap(List<CouncilResponse> responses) {
        // Insertion follows the response order, so with anonymization on, labels go out as A, B, C
        // in member order among the successes.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < responses.size(); i++) {
            String label = anonymize
                ? "Model " + toLabel(i)
                : responses.get(i).llmName();
            map.put(responses.get(i).llmName(), label);
        }
        return Collections.unmodifiableMap(map);
    }
    
    /**
     * Turns a zero-based index into spreadsheet-style letters. 0 gives A and 25 gives Z. 26 gives
     * AA: 26 % 26 picks A, then 26 / 26 - 1 = 0 picks another A, and the loop stops at -1. 27
     * gives AB.
     */
    private static String toLabel(int index) {
        StringBuilder sb = new StringBuilder();
        int i = index;
        do {
            sb.insert(0, (char) ('A' + i % 26));
            // Subtracting one after the division leaves no zero digit, so AA directly follows Z.
            i = i / 26 - 1;
        } while (i >= 0);
        return sb.toString();
    }
    
    private Map<String, String> invertMap(Map<String, String> map) {
        Map<String, String> inverted = new LinkedHashMap<>();
        // With anonymization on, each index gets its own letter, so the values are distinct; with
        // it off, keys and values are the same names, so the inverse maps each name to itself.
        map.forEach((key, value) -> inverted.put(value, key));
        return Collections.unmodifiableMap(inverted);
    }
    
    // ========== Stage 2: Cross-Review with Ranking (Parallel) ==========
    
    private List<CouncilReview> executeStage2(
            String question, List<CouncilResponse> responses,
            Map<String, String> nameToLabel) {
        
        log.debug("Stage 2: Collecting peer reviews from {} members", members.size());
        
        // Build the anonymized responses block
        StringBuilder responsesBlock = new StringBuilder();
        // Each answer sits under a "--- Model A ---" header; real names are left out of this
        // block, so reviewers see only labels when anonymization is on.
        for (CouncilResponse r : responses) {
            String label = nameToLabel.get(r.llmName());
            responsesBlock.append("--- ").append(label).append(" ---\n");
            responsesBlock.append(r.response()).append("\n\n");
        }
        
        // Build expected ranking format
        String labelList = responses.stream()
            .map(r -> nameToLabel.get(r.llmName()))
            .collect(Collectors.joining(", "));
        
        // The prompt is built once and shared by every reviewer.
        String reviewPrompt = String.format(REVIEW_PROMPT, question, responsesBlock, labelList);
        
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            // Every member reviews, including members whose Stage 1 answer failed, and each
            // reviewer sees its own answer among the others.
            List<CompletableFuture<CouncilReview>> futures = IntStream.range(0, members.size())
                .mapToObj(i -> CompletableFuture.supplyAsync(
                    () -> collectReview(members.get(i), memberName(i), reviewPrompt), executor))
                .toList();
            
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("Stage 2 timeout or error: {}", e.getMessage());
            }
            
            return futures.stream()
                .map(f -> {
                    try {
                        // A review still pending after the wait becomes a placeholder with no
                        // ranking, so it adds nothing to the aggregate.
                        return f.getNow(new CouncilReview("unknown", "Review unavailable: timeout", List.of()));
                    } catch (Exception ex) {
                        return new CouncilReview("unknown", "Review unavailable: " + ex.getMessage(), List.of());
                    }
                })
                .toList();
        } finally {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private CouncilReview collectReview(LLMClient member, String modelName, String reviewPrompt) {
        try {
            ChatResponse response = member.chat(reviewPrompt);
            String evaluation = response.getContent();
            
            // Parse ranking from response
            List<String> ranking = parseRanking(evaluation);
            
            log.debug("{} submitted review with {} rankings", modelName, ranking.size());
            
            return new CouncilReview(modelName, evaluation, ranking);
            
        } catch (Exception e) {
            log.error("{} failed in Stage 2: {}", modelName, e.getMessage());
            // A failed call gives a review with an empty ranking, so aggregation passes over it
            // while the chairman still sees the failure text.
            return new CouncilReview(modelName, "Review unavailable: " + e.getMessage(), List.of());
        }
    }
    
    /**
     * Parse the ranking from an LLM review response.
     * Tries the exact format first, then falls back to numbered list extraction.
     */
    List<String> parseRanking(String reviewOutput) {
        // Null or blank output gives an empty ranking, and so does output without "FINAL RANKING";
        // the rest of the text is not searched.
        if (reviewOutput == null || reviewOutput.isBlank()) {
            return List.of();
        }
        
        Matcher matcher = RANKING_PATTERN.matcher(reviewOutput);
        if (!matcher.find()) {
            return List.of();
        }
        
        String rankingSection = matcher.group(1).trim();
        
        // Try exact "Model A, Model B, Model C" format first
        if (rankingSection.contains(",")) {
            List<String> ranked = Arrays.stream(rankingSection.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
            if (ranked.size() > 1) {
                return ranked;
            }
        }
        
        // Fallback: numbered list extraction
        List<String> numbered = new ArrayList<>();
        Matcher entryMatcher = RANK_ENTRY_PATTERN.matcher(rankingSection);
        while (entryMatcher.find()) {
            String entry = entryMatcher.group(1).trim();
            if (!entry.isEmpty()) {
                numbered.add(entry);
            }
        }
        // Entries are returned as written, with no check that they match real labels.
        return numbered.isEmpty() ? List.of() : List.copyOf(numbered);
    }
    
    // ========== Aggregate Ranking ==========
    
    List<RankedMember> computeAggregateRanking(
            List<CouncilReview> reviews, Map<String, String> labelToName) {
        
        // Insertion order records the order in which labels were first seen, and the stable sort
        // below keeps that order for ties.
        Map<String, List<Integer>> positionsByLabel = new LinkedHashMap<>();
        
        for (CouncilReview review : reviews) {
            List<String> ranking = review.parsedRanking();
            for (int i = 0; i < ranking.size(); i++) {
                String label = ranking.get(i);
                // Positions are one-based, so a reviewer's first choice scores 1.
                positionsByLabel.computeIfAbsent(label, k -> new ArrayList<>()).add(i + 1);
            }
        }
        
        // For reviews [A, B], [B, A] and [A, B], A gets positions 1, 2, 1 (average 1.33) and B
        // gets 2, 1, 2 (average 1.67), so A comes first. A label ranked by only some reviewers is
        // averaged over those alone, and its count shows how many.
        return positionsByLabel.entrySet().stream()
            .map(entry -> {
                String label = entry.getKey();
                List<Integer> positions = entry.getValue();
                double avgRank = positions.stream()
                    .mapToInt(Integer::intValue)
                    .average()
                    .orElse(999);
                // Text that is not a known label is kept as written and becomes its own entry in
                // the ranking.
                String realName = labelToName.getOrDefault(label, label);
                return new RankedMember(realName, avgRank, positions.size());
            })
            .sorted(Comparator.comparingDouble(RankedMember::averageRank))
            .toList();
    }
    
    // ========== Stage 3: Chairman Synthesis ==========
    
    private CouncilSynthesis executeStage3(
            String question,
            List<CouncilResponse> responses,
            List<CouncilReview> reviews,
            List<RankedMember> ranking,
            Map<String, String> nameToLabel) {
        
        log.debug("Stage 3: Chairman synthesis by {}", chairman.getModel());
        
        // Build all sections for the chairman
        StringBuilder responsesSection = new StringBuilder();
        for (CouncilResponse r : responses) {
            String label = nameToLabel.get(r.llmName());
            // The chairman sees each label next to its real name, so anonymization only affects
            // the reviewers.
            responsesSection.append("--- ").append(label).append(" (").append(r.llmName()).append(") ---\n");
            responsesSection.append(r.response()).append("\n\n");
        }
        
        StringBuilder reviewsSection = new StringBuilder();
        for (CouncilReview review : reviews) {
            // Reviews are headed by the reviewer's real name, and placeholder and failure texts
            // are passed through too.
            reviewsSection.append("--- Review by ").append(review.reviewerName()).append(" ---\n");
            reviewsSection.append(review.evaluation()).append("\n\n");
        }
        
        StringBuilder rankingSection = new StringBuilder();
        for (int i = 0; i < ranking.size(); i++) {
            RankedMember rm = ranking.get(i);
            // Locale.ROOT keeps the decimal point a dot whatever the default locale; an average of
            // 1.333 prints as "avg rank: 1.3".
            rankingSection.append(String.format(Locale.ROOT, "%d. %s (avg rank: %.1f, ranked by %d reviewers)%n",
                i + 1, rm.llmName(), rm.averageRank(), rm.rankingsCount()));
        }
        
        String chairmanPrompt = String.format(CHAIRMAN_PROMPT,
            question, responsesSection, reviewsSection, rankingSection);
        
        try {
            ChatResponse response = chairman.chat(chairmanPrompt);
            return new CouncilSynthesis(chairman.getModel(), response.getContent());
        } catch (Exception e) {
            log.error("Chairman synthesis failed: {}", e.getMessage());
            // A chairman failure still returns a synthesis, whose text starts with "Synthesis
            // failed:"; callers read that text to tell success from failure.
            return new CouncilSynthesis(chairman.getModel(),
                "Synthesis failed: " + e.getMessage());
        }
    }
    
    // ========== Builder ==========
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Defaults are anonymization on and a five-minute stage timeout; the member count and the
     * chairman are checked only in build().
     */
    public static final class Builder {
        private final List<LLMClient> members = new ArrayList<>();
        private LLMClient chairman;
        private boolean anonymize = true;
        private Duration timeout = Duration.ofMinutes(5);
        
        private Builder() {}
        
        public Builder members(List<LLMClient> members) {
            // Replaces any members added earlier instead of appending.
            this.members.clear();
            this.members.addAll(Objects.requireNonNull(members));
            return this;
        }
        
        public Builder addMember(LLMClient member) {
            // Appends to the current list; calling members(...) afterwards would discard these.
            this.members.add(Objects.requireNonNull(member));
            return this;
        }
        
        public Builder chairman(LLMClient chairman) {
            // Null is accepted here and rejected only when build() runs.
            this.chairman = chairman;
            return this;
        }
        
        public Builder anonymize(boolean anonymize) {
            this.anonymize = anonymize;
            return this;
        }
        
        public Builder timeout(Duration timeout) {
            this.timeout = Objects.requireNonNull(timeout);
            return this;
        }
        
        public CouncilExecutor build() {
            return new CouncilExecutor(this);
        }
    }
}
