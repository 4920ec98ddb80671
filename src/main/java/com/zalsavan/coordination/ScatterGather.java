package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitaire de coordination de présentation multi-sources.
 * 
 * Collecte des réponses de plusieurs sources avec différentes
 * stratégies de collecte et de sélection.
 * 
 * Usage:
 * <pre>
 * ScatterResults results = ScatterGather.scatter(question,
 *     List.of(berger, debatteur, devilsAdvocate));
 * String best = results.fastest().map(AgentResponse::response).orElse(null);
 * </pre>
 */
public final class ScatterGather {
    
    private static final Logger logger = LoggerFactory.getLogger(ScatterGather.class);
    
    private ScatterGather() {
        // Utility class
    }
    
    /**
     * Réponse d'un agent individuel.
     */
    public record AgentResponse(
            String agentId,
            String agentName,
            String response,
            long durationMs,
            boolean success,
            String error
    ) {
        public static AgentResponse success(Agent agent, String response, long durationMs) {
            return new AgentResponse(agent.id(), agent.name(), response, durationMs, true, null);
        }
        
        public static AgentResponse failure(Agent agent, String error, long durationMs) {
            return new AgentResponse(agent.id(), agent.name(), null, durationMs, false, error);
        }

        public static AgentResponse failure(String agentId, String error, long durationMs) {
            return new AgentResponse(agentId, "unknown", null, durationMs, false, error);
        }
    }
    
    /**
     * Résultats agrégés d'une présentation multi-sources.
     */
    public record ScatterResults(
            List<AgentResponse> responses,
            long totalDurationMs,
            int totalAgents
    ) {
        public List<AgentResponse> successful() {
            return responses.stream().filter(AgentResponse::success).toList();
        }
        
        public List<AgentResponse> failed() {
            return responses.stream().filter(r -> !r.success()).toList();
        }
        
        public List<String> responseTexts() {
            return successful().stream().map(AgentResponse::response).toList();
        }
        
        public Optional<AgentResponse> fastest() {
            return successful().stream()
                .min(Comparator.comparingLong(AgentResponse::durationMs));
        }
        
        public double successRate() {
            return totalAgents > 0 ? (double) successful().size() / totalAgents : 0;
        }
    }
    
    /**
     * Présentation multi-sources : envoie le message à tous les agents en parallèle.
     * 
     * @param message Le message à envoyer
     * @param agents Les agents cibles
     * @param timeout Timeout pour toutes les réponses
     * @param unit Unité de temps
     * @return Résultats agrégés
     */
    public static ScatterResults scatter(String message, List<? extends Agent> agents, 
                                          long timeout, TimeUnit unit) {
        if (agents == null || agents.isEmpty()) {
            return new ScatterResults(List.of(), 0, 0);
        }

        long startTime = System.currentTimeMillis();

        // Pool dédié, limité à 10 threads
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(agents.size(), 10));
        try {
            // Lancer toutes les requêtes en parallèle
            List<CompletableFuture<AgentResponse>> futures = agents.stream()
                .map(agent -> CompletableFuture.supplyAsync(
                    () -> queryAgent(agent, message), executor))
                .toList();

            // Attendre toutes les réponses (ou timeout)
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                futures.toArray(new CompletableFuture[0]));

            try {
                allFutures.get(timeout, unit);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.warn("Scatter timeout or error: {}", e.getMessage());
            }

            // Collecter les résultats
            List<AgentResponse> results = futures.stream()
                .map(f -> {
                    try {
                        return f.getNow(AgentResponse.failure("unknown", "Timeout", 0));
                    } catch (Exception e) {
                        return AgentResponse.failure("unknown", e.getMessage(), 0);
                    }
                })
                .toList();

            long totalDuration = System.currentTimeMillis() - startTime;

            logger.info("Scatter completed: {}/{} agents responded in {}ms",
                results.stream().filter(AgentResponse::success).count(), agents.size(), totalDuration);

            return new ScatterResults(results, totalDuration, agents.size());
        } finally {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    executor.awaitTermination(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Version avec timeout par défaut (60 secondes).
     */
    public static ScatterResults scatter(String message, List<? extends Agent> agents) {
        return scatter(message, agents, 60, TimeUnit.SECONDS);
    }
    
    /**
     * Course : retourne la première réponse valide.
     * 
     * Les autres requêtes sont interrompues une fois la course terminée.
     * 
     * @param message Le message à envoyer
     * @param agents Les agents cibles
     * @param timeout Timeout total
     * @param unit Unité de temps
     * @return La première réponse réussie, ou empty si toutes échouent
     */
    public static Optional<AgentResponse> race(String message, List<? extends Agent> agents,
                                                long timeout, TimeUnit unit) {
        if (agents == null || agents.isEmpty()) {
            return Optional.empty();
        }

        ExecutorService executor = Executors.newFixedThreadPool(Math.min(agents.size(), 10));
        try {
            // Lancer toutes les requêtes en parallèle
            List<CompletableFuture<AgentResponse>> futures = agents.stream()
                .map(agent -> CompletableFuture.supplyAsync(
                    () -> queryAgent(agent, message), executor))
                .toList();

            long deadlineNanos = System.nanoTime() + unit.toNanos(timeout);

            // Itérer jusqu'au premier succès ou jusqu'à ce que tous soient terminés/timeout.
            CompletableFuture<Void> allDone = CompletableFuture.allOf(
                futures.toArray(new CompletableFuture[0]));

            while (!allDone.isDone()) {
                for (CompletableFuture<AgentResponse> f : futures) {
                    if (f.isDone()) {
                        try {
                            AgentResponse result = f.getNow(null);
                            if (result != null && result.success()) {
                                logger.info("Race won by {} in {}ms",
                                    result.agentName(), result.durationMs());
                                return Optional.of(result);
                            }
                        } catch (Exception e) {
                            logger.debug("ScatterGather race branch discarded while checking for first success", e);
                        }
                    }
                }
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos > 0) {
                    try {
                        allDone.get(Math.min(remainingNanos, TimeUnit.MILLISECONDS.toNanos(50)),
                            TimeUnit.NANOSECONDS);
                    } catch (Exception e) {
                        logger.trace("ScatterGather allDone.get timeout/completion during race poll", e);
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } else {
                    logger.warn("Race timeout after {}ms", unit.toMillis(timeout));
                    break;
                }
            }

            // Balayage final : récupérer un éventuel succès déjà stocké
            for (CompletableFuture<AgentResponse> f : futures) {
                if (f.isDone()) {
                    try {
                        AgentResponse result = f.getNow(null);
                        if (result != null && result.success()) {
                            return Optional.of(result);
                        }
                    } catch (Exception e) {
                        logger.debug("ScatterGather race branch discarded during final sweep", e);
                    }
                }
            }

            return Optional.empty();
        } finally {
            executor.shutdownNow();
        }
    }
    
    /**
     * Quorum : attend un nombre minimum de réponses réussies.
     * 
     * @param message Le message à envoyer
     * @param agents Les agents cibles
     * @param quorumSize Nombre minimum de réponses réussies requises
     * @param timeout Timeout
     * @param unit Unité de temps
     * @return Résultats quand le quorum est atteint
     */
    public static ScatterResults quorum(String message, List<? extends Agent> agents,
                                         int quorumSize, long timeout, TimeUnit unit) {
        if (agents == null || agents.isEmpty()) {
            return new ScatterResults(List.of(), 0, 0);
        }

        long startTime = System.currentTimeMillis();
        long deadlineMs = startTime + unit.toMillis(timeout);
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(agents.size(), 10));
        List<AgentResponse> collectedResponses = new CopyOnWriteArrayList<>();

        try {
            agents.stream()
                .map(agent -> CompletableFuture.supplyAsync(() -> {
                    AgentResponse response = queryAgent(agent, message);
                    collectedResponses.add(response);
                    return response;
                }, executor))
                .toList();

            // Attendre que le quorum soit atteint
            while (System.currentTimeMillis() < deadlineMs) {
                long successCount = collectedResponses.stream()
                    .filter(AgentResponse::success).count();

                if (successCount >= quorumSize) {
                    logger.info("Quorum reached: {}/{} responses", successCount, quorumSize);
                    break;
                }

                if (collectedResponses.size() >= agents.size()) {
                    break; // Tous répondu sans atteindre le quorum
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            long totalDuration = System.currentTimeMillis() - startTime;
            return new ScatterResults(
                new ArrayList<>(collectedResponses),
                totalDuration,
                agents.size()
            );
        } finally {
            executor.shutdownNow();
        }
    }
    
    /**
     * Collecte avec scoring : exécute un scoring custom sur les réponses.
     * 
     * @param message Le message
     * @param agents Les agents
     * @param scorer Fonction de scoring (réponse -> score)
     * @param timeout Timeout
     * @param unit Unité
     * @return La réponse avec le meilleur score
     */
    public static Optional<AgentResponse> gatherWithScore(String message, List<? extends Agent> agents,
                                                           Function<String, Double> scorer,
                                                           long timeout, TimeUnit unit) {
        ScatterResults results = scatter(message, agents, timeout, unit);
        
        return results.successful().stream()
            .max(Comparator.comparingDouble(r -> scorer.apply(r.response())));
    }
    
    /**
     * Collecte et vote : sélectionne la réponse la plus similaire aux autres.
     * 
     * Utile pour trouver la réponse de "consensus".
     */
    public static Optional<AgentResponse> gatherWithConsensus(String message, List<? extends Agent> agents,
                                                               long timeout, TimeUnit unit) {
        ScatterResults results = scatter(message, agents, timeout, unit);
        List<AgentResponse> successful = results.successful();
        
        if (successful.isEmpty()) {
            return Optional.empty();
        }
        
        if (successful.size() == 1) {
            return Optional.of(successful.get(0));
        }
        
        // Calculer la similarité de chaque réponse avec les autres
        Map<AgentResponse, Integer> votes = new ConcurrentHashMap<>();
        
        for (AgentResponse r1 : successful) {
            int similarCount = 0;
            for (AgentResponse r2 : successful) {
                if (isSimilar(r1.response(), r2.response())) {
                    similarCount++;
                }
            }
            votes.put(r1, similarCount);
        }
        
        return votes.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey);
    }
    
    /**
     * Agrégation : combine les réponses en une seule via un agent "aggregator".
     */
    public static Optional<String> gatherAndAggregate(String message, List<? extends Agent> agents,
                                                       Agent aggregator, long timeout, TimeUnit unit) {
        ScatterResults results = scatter(message, agents, timeout, unit);
        List<String> responses = results.responseTexts();
        
        if (responses.isEmpty()) {
            return Optional.empty();
        }
        
        if (responses.size() == 1) {
            return Optional.of(responses.get(0));
        }
        
        // Demander à l'aggregator de synthétiser
        StringBuilder aggregationPrompt = new StringBuilder();
        aggregationPrompt.append("Analyze and synthesize the following responses from different experts.\n\n");
        aggregationPrompt.append("ORIGINAL QUESTION:\n").append(message).append("\n\n");
        aggregationPrompt.append("EXPERT RESPONSES:\n");
        
        List<AgentResponse> successful = results.successful();
        for (int i = 0; i < successful.size(); i++) {
            AgentResponse r = successful.get(i);
            aggregationPrompt.append(String.format("\n--- %s ---\n%s\n", r.agentName(), r.response()));
        }
        
        aggregationPrompt.append("\n--- TASK ---\n");
        aggregationPrompt.append("Combine the best elements of these responses into a comprehensive answer. ");
        aggregationPrompt.append("Include different perspectives and key points.");
        
        try {
            String synthesized = aggregator.chat(aggregationPrompt.toString());
            return Optional.of(synthesized);
        } catch (Exception e) {
            logger.error("Aggregation failed: {}", e.getMessage());
            // Fallback : retourner la première réponse
            return Optional.of(responses.get(0));
        }
    }
    
    // ========== HELPERS PRIVÉS ==========
    
    private static AgentResponse queryAgent(Agent agent, String message) {
        long startTime = System.currentTimeMillis();
        try {
            String response = agent.chat(message);
            long duration = System.currentTimeMillis() - startTime;
            logger.debug("{} responded in {}ms", agent.name(), duration);
            return AgentResponse.success(agent, response, duration);
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.warn("{} failed after {}ms: {}", agent.name(), duration, e.getMessage());
            return AgentResponse.failure(agent, e.getMessage(), duration);
        }
    }
    
    private static boolean isSimilar(String s1, String s2) {
        if (s1 == null || s2 == null) return false;
        
        // Simplification : similarité basée sur les mots communs
        String[] words1 = s1.toLowerCase(Locale.ROOT).split("\\s+");
        String[] words2 = s2.toLowerCase(Locale.ROOT).split("\\s+");
        
        Set<String> set1 = new HashSet<>(Arrays.asList(words1));
        Set<String> set2 = new HashSet<>(Arrays.asList(words2));
        
        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);
        
        double similarity = union.isEmpty() ? 0 : (double) intersection.size() / union.size();
        
        return similarity > 0.5;
    }
}
