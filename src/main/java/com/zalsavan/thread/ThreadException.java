/*
 * Provides the exception types used by agent threads, all extending the project's base exception
 * with a false flag passed to its constructor. QuotaExceededException derives a short quota
 * category from its message text, InvalidStateException records the state and operation that were
 * rejected, and RecoveryException adds no fields.
 */
package com.zalsavan.thread;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown on agent thread errors.
 * 
 */
public class ThreadException extends ZalsaVanException {
    
    public ThreadException(String message) {
        // Every constructor passes false as the base class flag.
        super(message, false);
    }
    
    public ThreadException(String message, Throwable cause) {
        super(message, cause, false);
    }
    
    /**
     * Exception for quota exceeded scenarios.
     */
    public static class QuotaExceededException extends ThreadException {
        private final String quotaType;
        
        public QuotaExceededException(String message) {
            super(message);
            // Derived from the message, so the category depends on the wording of the violation
            // text that execute passes in.
            this.quotaType = extractQuotaType(message);
        }
        
        public String getQuotaType() {
            return quotaType;
        }
        
        private static String extractQuotaType(String message) {
            // Matching is case-sensitive and stops at the first hit, so "Token and Tool limits"
            // gives "tokens", and a lowercase "token" gives "unknown".
            if (message.contains("Token")) return "tokens";
            if (message.contains("Tool")) return "tools";
            if (message.contains("Duration")) return "duration";
            return "unknown";
        }
    }
    
    /**
     * Exception for invalid thread state transitions.
     */
    public static class InvalidStateException extends ThreadException {
        private final ThreadState currentState;
        private final String attemptedOperation;
        
        public InvalidStateException(ThreadState currentState, String attemptedOperation) {
            // For example, ("pause", PAUSED) gives "Cannot pause thread in state: PAUSED".
            super("Cannot " + attemptedOperation + " thread in state: " + currentState);
            this.currentState = currentState;
            this.attemptedOperation = attemptedOperation;
        }
        
        public ThreadState getCurrentState() {
            return currentState;
        }
        
        public String getAttemptedOperation() {
            return attemptedOperation;
        }
    }
    
    /**
     * Exception for recovery failures.
     */
    public static class RecoveryException extends ThreadException {
        public RecoveryException(String message) {
            super(message);
        }
        
        public RecoveryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
