/*
 * Allocates named budgets and consumes from them; a spend that would overrun the budget is refused
 * without being charged.
 */
package com.zalsavan.coordination.resources;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BudgetAllocationTest {

    @Test
    void refusesToOverspend() {
        BudgetAllocation budgets = new BudgetAllocation();
        budgets.allocate("api-tokens", 10_000, "tokens");

        assertTrue(budgets.consume("api-tokens", 3_000));
        assertEquals(7_000.0, budgets.getBudget("api-tokens").orElseThrow().remaining());
        // 8,000 exceeds the 7,000 left, so it is refused, and utilization stays at 3,000 of
        // 10,000, which is 30%.
        assertFalse(budgets.consume("api-tokens", 8_000));
        assertEquals(30.0, budgets.getBudget("api-tokens").orElseThrow().utilizationPercent());
    }

    @Test
    void exhaustionResetAndUnknownBudgets() {
        BudgetAllocation budgets = new BudgetAllocation();
        budgets.allocate("b", 10, "credits");
        // Spending exactly the remaining 10 is allowed and leaves the budget exhausted.
        assertTrue(budgets.consume("b", 10));
        assertTrue(budgets.getBudget("b").orElseThrow().isExhausted());

        budgets.reset("b");
        assertEquals(0.0, budgets.getBudget("b").orElseThrow().consumed());
        // An unknown budget returns false instead of throwing, while negative amounts throw.
        assertFalse(budgets.consume("missing", 1));
        assertThrows(IllegalArgumentException.class, () -> budgets.consume("b", -1));
        assertThrows(IllegalArgumentException.class, () -> budgets.allocate("c", -1, "x"));
    }
}
