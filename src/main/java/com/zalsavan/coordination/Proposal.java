package com.zalsavan.coordination;

import java.time.Instant;
import java.util.Map;

/**
 * Proposition soumise par un Contractor pour une tâche.
 * 
 * Contient les détails de l'offre (coût, temps, confiance)
 * et les capacités spécifiques proposées.
 */
public class Proposal {
    
    private final String proposalId;
    private final String contractorId;
    private final String taskId;
    private final double cost; // Coût estimé
    private final long estimatedTimeMs; // Temps estimé en millisecondes
    private final double confidence; // Confiance (0-1)
    private final Map<String, Object> capabilities; // Capacités proposées
    private final Instant submittedAt;
    
    public Proposal(String proposalId, String contractorId, String taskId,
                   double cost, long estimatedTimeMs, double confidence,
                   Map<String, Object> capabilities) {
        this.proposalId = proposalId;
        this.contractorId = contractorId;
        this.taskId = taskId;
        this.cost = cost;
        this.estimatedTimeMs = estimatedTimeMs;
        this.confidence = confidence;
        this.capabilities = Map.copyOf(capabilities);
        this.submittedAt = Instant.now();
    }
    
    /**
     * Calcule un score composite pour cette proposition.
     * 
     * Score = w1×coût + w2×temps + w3×(1-confiance)
     * Plus le score est bas, meilleure est la proposition.
     */
    public double calculateScore() {
        return calculateScore(1000.0, 60000L); // MaxCost, MaxTime par défaut
    }
    
    public double calculateScore(double maxCost, long maxTimeMs) {
        double normalizedCost = maxCost > 0 ? cost / maxCost : 0.0;
        double normalizedTime = maxTimeMs > 0 ? estimatedTimeMs / (double) maxTimeMs : 0.0;
        double confidencePenalty = 1.0 - confidence;
        
        // Pondération : 40% coût, 30% temps, 30% confiance
        return 0.4 * normalizedCost + 0.3 * normalizedTime + 0.3 * confidencePenalty;
    }
    
    // Getters
    public String getProposalId() {
        return proposalId;
    }
    
    public String getContractorId() {
        return contractorId;
    }
    
    public String getTaskId() {
        return taskId;
    }
    
    public double getCost() {
        return cost;
    }
    
    public long getEstimatedTimeMs() {
        return estimatedTimeMs;
    }
    
    public double getConfidence() {
        return confidence;
    }
    
    public Map<String, Object> getCapabilities() {
        return capabilities;
    }
    
    public Instant getSubmittedAt() {
        return submittedAt;
    }
    
    @Override
    public String toString() {
        return String.format("Proposal[id=%s, contractor=%s, cost=%.2f, time=%dms, confidence=%.2f, score=%.3f]",
            proposalId, contractorId, cost, estimatedTimeMs, confidence, calculateScore());
    }
}
