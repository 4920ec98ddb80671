/*
 * Tracks one contract between a manager and a contractor. The identity fields and the accepted
 * proposal are fixed at construction, while status, result and completion time change afterwards.
 * A new contract starts as AWARDED with awardedAt set to now. markInProgress moves it to
 * IN_PROGRESS, and complete or markFailed set an end state and stamp completedAt. The changing
 * fields are volatile so readers on other threads see the latest writes.
 */
package com.zalsavan.coordination;

import java.time.Instant;

/**
 * Contrat : lien formel entre un Manager et un Contractor.
 * 
 * Après qu'un contractor est sélectionné via enchère,
 * un contrat est créé pour formaliser la relation.
 */
public class Contract {
    
    /**
     * COMPLETED and FAILED are the two end states that isCompleted checks for.
     */
    public enum ContractStatus {
        AWARDED,       // Contrat attribué
        IN_PROGRESS,   // En cours d'exécution
        COMPLETED,     // Terminé avec succès
        FAILED         // Échoué
    }
    
    private final String contractId;
    private final String taskId;
    private final String managerId;
    private final String contractorId;
    private final Proposal acceptedProposal;
    private final Instant awardedAt;
    /**
     * Volatile so a status written by one thread is visible to getters on other threads without
     * locking.
     */
    private volatile ContractStatus status;
    /**
     * Stays null until complete is called; markFailed leaves it null.
     */
    private volatile TaskResult result;
    private volatile Instant completedAt;
    
    public Contract(String contractId, String taskId, String managerId, 
                   String contractorId, Proposal acceptedProposal) {
        this.contractId = contractId;
        this.taskId = taskId;
        this.managerId = managerId;
        this.contractorId = contractorId;
        this.acceptedProposal = acceptedProposal;
        // The award time is taken when the contract is built, not from the proposal's submission
        // time.
        this.awardedAt = Instant.now();
        this.status = ContractStatus.AWARDED;
    }
    
    /**
     * Marque le contrat comme en cours d'exécution.
     */
    public void markInProgress() {
        this.status = ContractStatus.IN_PROGRESS;
    }
    
    /**
     * Marque le contrat comme complété avec résultat.
     */
    public synchronized void complete(TaskResult result) {
        this.result = result;
        this.completedAt = Instant.now();
        // The end state comes from the result itself, so a failed TaskResult gives FAILED rather
        // than COMPLETED; result must not be null here since isSuccess is read on it.
        this.status = result.isSuccess() ? ContractStatus.COMPLETED : ContractStatus.FAILED;
    }
    
    /**
     * Marque le contrat comme échoué.
     */
    public synchronized void markFailed() {
        this.status = ContractStatus.FAILED;
        // completedAt is set even though no result is stored, so a contract failed this way has a
        // time but a null result.
        this.completedAt = Instant.now();
    }
    
    public String getContractId() {
        return contractId;
    }
    
    public String getTaskId() {
        return taskId;
    }
    
    public String getManagerId() {
        return managerId;
    }
    
    public String getContractorId() {
        return contractorId;
    }
    
    public Proposal getAcceptedProposal() {
        return acceptedProposal;
    }
    
    public Instant getAwardedAt() {
        return awardedAt;
    }
    
    public ContractStatus getStatus() {
        return status;
    }
    
    public TaskResult getResult() {
        return result;
    }
    
    public Instant getCompletedAt() {
        return completedAt;
    }
    
    public boolean isCompleted() {
        // True for either end state, so a failed contract also counts as completed.
        return status == ContractStatus.COMPLETED || status == ContractStatus.FAILED;
    }
    
    @Override
    public String toString() {
        return String.format("Contract[id=%s, task=%s, contractor=%s, status=%s]",
            contractId, taskId, contractorId, status);
    }
}
