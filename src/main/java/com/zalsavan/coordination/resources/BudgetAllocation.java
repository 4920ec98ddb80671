package com.zalsavan.coordination.resources;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Budget tracking and allocation for agent task execution.
 * 
 * <p>Tracks resource budgets (tokens, credits, time, etc.) with:
 * - Budget allocation by name
 * - Consumption tracking
 * - Utilization percentage
 * - Exhaustion detection
 * 
 * <p>Example:
 * <pre>
 * BudgetAllocation budget = new BudgetAllocation();
 * budget.allocate("api-tokens", 10000, "tokens");
 * budget.consume("api-tokens", 3000);
 * Budget current = budget.getBudget("api-tokens").get();
 * double remaining = current.remaining(); // 7000
 * </pre>
 */
public class BudgetAllocation {
    
    private static final Logger logger = LoggerFactory.getLogger(BudgetAllocation.class);
    
    /**
     * Budget record with allocation and consumption tracking.
     */
    public record Budget(
        String name,
        double allocated,
        double consumed,
        String unit
    ) {
        public Budget {
            Objects.requireNonNull(name, "name required");
            if (allocated < 0) {
                throw new IllegalArgumentException("allocated must be non-negative");
            }
            if (consumed < 0) {
                throw new IllegalArgumentException("consumed must be non-negative");
            }
            Objects.requireNonNull(unit, "unit required");
        }
        
        /**
         * Get remaining budget.
         */
        public double remaining() {
            return allocated - consumed;
        }
        
        /**
         * Get utilization percentage (0-100).
         */
        public double utilizationPercent() {
            return allocated > 0 ? (consumed / allocated) * 100.0 : 0.0;
        }
        
        /**
         * Check if budget is exhausted.
         */
        public boolean isExhausted() {
            return consumed >= allocated;
        }
    }
    
    private final ConcurrentHashMap<String, Budget> budgets = new ConcurrentHashMap<>();
    
    /**
     * Allocate budget for a resource.
     * 
     * @param name budget name
     * @param amount allocation amount
     * @param unit unit of measurement (e.g., "tokens", "credits", "seconds")
     */
    public synchronized void allocate(String name, double amount, String unit) {
        Objects.requireNonNull(name, "name required");
        Objects.requireNonNull(unit, "unit required");
        if (amount < 0) {
            throw new IllegalArgumentException("amount must be non-negative");
        }
        
        Budget budget = new Budget(name, amount, 0.0, unit);
        budgets.put(name, budget);
        logger.debug("Allocated budget '{}': {} {}", name, amount, unit);
    }
    
    /**
     * Consume budget amount.
     * 
     * @param name budget name
     * @param amount amount to consume
     * @return true if consumed successfully, false if insufficient budget
     */
    public synchronized boolean consume(String name, double amount) {
        Objects.requireNonNull(name, "name required");
        if (amount < 0) {
            throw new IllegalArgumentException("amount must be non-negative");
        }
        
        Budget current = budgets.get(name);
        if (current == null) {
            logger.warn("Budget '{}' not found", name);
            return false;
        }
        
        double newConsumed = current.consumed() + amount;
        if (newConsumed > current.allocated()) {
            logger.debug("Budget '{}' exhausted: would consume {}/{} {}", 
                name, newConsumed, current.allocated(), current.unit());
            return false;
        }
        
        Budget updated = new Budget(
            name,
            current.allocated(),
            newConsumed,
            current.unit()
        );
        
        budgets.put(name, updated);
        logger.trace("Consumed {} {} from budget '{}' ({}/{})",
            amount, current.unit(), name, newConsumed, current.allocated());
        return true;
    }
    
    /**
     * Get budget by name.
     * 
     * @param name budget name
     * @return Optional containing budget if found, empty otherwise
     */
    public Optional<Budget> getBudget(String name) {
        Objects.requireNonNull(name, "name required");
        return Optional.ofNullable(budgets.get(name));
    }
    
    /**
     * Get all budgets.
     * 
     * @return unmodifiable copy of all budgets
     */
    public Map<String, Budget> getAllBudgets() {
        return Map.copyOf(budgets);
    }
    
    /**
     * Reset a budget to zero consumption.
     * 
     * @param name budget name
     */
    public synchronized void reset(String name) {
        Objects.requireNonNull(name, "name required");
        Budget current = budgets.get(name);
        if (current != null) {
            Budget reset = new Budget(
                name,
                current.allocated(),
                0.0,
                current.unit()
            );
            budgets.put(name, reset);
            logger.debug("Reset budget '{}'", name);
        }
    }
    
    /**
     * Reset all budgets to zero consumption.
     */
    public synchronized void resetAll() {
        budgets.replaceAll((name, budget) -> new Budget(
            name,
            budget.allocated(),
            0.0,
            budget.unit()
        ));
        logger.debug("All budgets reset");
    }
}
