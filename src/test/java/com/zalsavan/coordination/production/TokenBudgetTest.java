/*
 * Tracks token use per agent against that agent's allocation and against a global cap; a request
 * passes only when both have room.
 */
package com.zalsavan.coordination.production;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TokenBudgetTest {

    @Test
    void tracksAgentAndGlobalUsage() {
        TokenBudget budget = new TokenBudget(10_000);
        budget.allocate("a", 2_000);
        budget.consume("a", 1_500);

        assertEquals(500, budget.remaining("a"));
        assertFalse(budget.canConsume("a", 600));
        assertTrue(budget.canConsume("a", 500));
        // 1,500 of 2,000 is 75%, and of the 10,000 global cap it is 15%.
        assertEquals(75.0, budget.usagePercent("a"));
        assertEquals(15.0, budget.globalUsagePercent());
    }

    @Test
    void globalCapAndUnknownAgents() {
        TokenBudget budget = new TokenBudget(1_000);
        budget.allocate("a", 5_000);
        budget.consume("a", 900);

        // a's own allocation still has room, but the global cap of 1,000 leaves only 100.
        assertFalse(budget.canConsume("a", 200));
        assertEquals(100, budget.globalRemaining());
        // An agent with no allocation cannot consume and has 0 remaining; trying to consume throws
        // IllegalStateException.
        assertFalse(budget.canConsume("x", 1));
        assertEquals(0, budget.remaining("x"));
        assertThrows(IllegalStateException.class, () -> budget.consume("x", 1));
        assertThrows(IllegalArgumentException.class, () -> budget.consume("a", -1));
        assertThrows(IllegalArgumentException.class, () -> budget.allocate("b", 0));
    }
}
