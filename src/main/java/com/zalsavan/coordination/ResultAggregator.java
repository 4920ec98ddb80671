package com.zalsavan.coordination;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agrégateur de résultats pour scatter-gather.
 * 
 * Collecte les résultats de multiples workers de manière thread-safe
 * et fournit des utilitaires pour analyser les résultats agrégés.
 */
public class ResultAggregator {
    private static final Logger logger = LoggerFactory.getLogger(ResultAggregator.class);
    
    private final String name;
    private final Map<String, TaskResult> results;
    private final int expectedResults;
    private final CountDownLatch latch;
    
    public ResultAggregator(String name, int expectedResults) {
        this.name = name;
        this.expectedResults = expectedResults;
        this.results = new ConcurrentHashMap<>();
        this.latch = new CountDownLatch(expectedResults);
    }
    
    /**
     * Ajoute un résultat.
     * 
     * IMPORTANT : Thread-safe, peut être appelé depuis plusieurs threads.
     */
    public void addResult(TaskResult result) {
        // Thread-safe: ConcurrentHashMap.putIfAbsent
        TaskResult previous = results.putIfAbsent(result.getTaskId(), result);
        
        if (previous == null) {
            // Résultat réellement nouveau, décrémenter latch une seule fois
            latch.countDown();
        } else {
            // Doublon : remplacer le résultat existant
            results.put(result.getTaskId(), result); // Remplacer
            // Ne PAS décrémenter latch (éviter success + failure pour même tâche)
        }
        
        logger.debug("Result added: {} ({}/{})", 
            result, results.size(), expectedResults);
    }
    
    /**
     * Attend la collecte de tous les résultats attendus.
     * 
     * Bloque jusqu'à ce que expectedResults soient collectés.
     */
    public void awaitCompletion() throws InterruptedException {
        latch.await();
        logger.info("ResultAggregator '{}': All {} results collected", name, expectedResults);
    }
    
    /**
     * Attend la collecte de tous les résultats avec timeout.
     * 
     * @return true si tous les résultats ont été collectés, false en cas de timeout
     */
    public boolean awaitCompletion(long timeout, 
        TimeUnit unit) throws InterruptedException {
        
        boolean completed = latch.await(timeout, unit);
        
        if (completed) {
            logger.info("ResultAggregator '{}': All {} results collected", name, expectedResults);
        } else {
            logger.warn("ResultAggregator '{}': Timeout - {}/{} results collected", 
                name, results.size(), expectedResults);
        }
        
        return completed;
    }
    
    /**
     * Retourne tous les résultats collectés.
     */
    public List<TaskResult> getAllResults() {
        return List.copyOf(results.values());
    }
    
    /**
     * Retourne seulement les résultats de succès.
     */
    public List<TaskResult> getSuccessfulResults() {
        return results.values().stream()
            .filter(TaskResult::isSuccess)
            .collect(Collectors.toList());
    }
    
    /**
     * Retourne seulement les résultats d'échec.
     */
    public List<TaskResult> getFailedResults() {
        return results.values().stream()
            .filter(r -> !r.isSuccess())
            .collect(Collectors.toList());
    }
    
    /**
     * Retourne le résultat pour une tâche spécifique.
     */
    public TaskResult getResult(String taskId) {
        return results.get(taskId);
    }
    
    /**
     * Vérifie si tous les résultats ont été collectés.
     */
    public boolean isComplete() {
        return results.size() >= expectedResults;
    }
    
    /**
     * Retourne le nombre de résultats collectés.
     */
    public int getResultCount() {
        return results.size();
    }
    
    /**
     * Retourne le nombre de résultats attendus.
     */
    public int getExpectedResults() {
        return expectedResults;
    }
    
    /**
     * Calcule des statistiques sur les résultats collectés.
     */
    public AggregationStatistics getStatistics() {
        int total = results.size();
        int successful = (int) results.values().stream().filter(TaskResult::isSuccess).count();
        int failed = total - successful;
        
        return new AggregationStatistics(
            expectedResults,
            total,
            successful,
            failed
        );
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return "ResultAggregator{" +
                "name='" + name + '\'' +
                ", collected=" + results.size() + "/" + expectedResults +
                ", statistics=" + getStatistics() +
                '}';
    }
    
    /**
     * Statistiques d'agrégation.
     */
    public static class AggregationStatistics {
        private final int expected;
        private final int collected;
        private final int successful;
        private final int failed;
        
        public AggregationStatistics(int expected, int collected, int successful, int failed) {
            this.expected = expected;
            this.collected = collected;
            this.successful = successful;
            this.failed = failed;
        }
        
        public int getExpected() {
            return expected;
        }
        
        public int getCollected() {
            return collected;
        }
        
        public int getSuccessful() {
            return successful;
        }
        
        public int getFailed() {
            return failed;
        }
        
        public double getSuccessRate() {
            return collected > 0 ? (double) successful / collected * 100.0 : 0.0;
        }
        
        @Override
        public String toString() {
            return "AggregationStatistics{" +
                    "expected=" + expected +
                    ", collected=" + collected +
                    ", successful=" + successful +
                    ", failed=" + failed +
                    ", successRate=" + String.format("%.1f%%", getSuccessRate()) +
                    '}';
        }
    }
}
