/*
 * Drives the default group planner with agents that hold stub planners or none, and renders each
 * planned step as goal, assignee and phase. Agents without planners split the goal into numbered
 * parallel parts. Unsatisfied goals become one step per agent in successive phases, each depending
 * on the previous one. An agent that registers the goal itself takes the whole goal.
 */
package com.zalsavan.coordination.planning;

import com.zalsavan.agents.Agent;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DefaultGroupPlannerTest {

    /**
     * A stub planner that returns fixed goal lists and ignores the state passed in.
     */
    record Planner(List<String> registered, List<String> unsatisfied) implements PlannerHandle {
        public List<String> getRegisteredGoals() {
            return registered;
        }

        public List<String> getUnsatisfiedGoals(Map<String, Object> state) {
            return unsatisfied;
        }
    }

    static Agent agent(String id, Planner planner) {
        return new Agent(id, id, new StubLLMClient(id), List.of(), planner);
    }

    static List<String> plan(GoalDecomposition d) {
        // Renders each step as goal->assignee@phase, so a whole plan can be compared as one list.
        return d.executionOrder().stream().map(s -> s.goalName() + "->" + s.assigneeId() + "@" + s.phase()).toList();
    }

    @Test
    void agentsWithoutPlannersEachGetAParallelPart() {
        GoalDecomposition d = DefaultGroupPlanner.create()
                .decompose("g", List.of(agent("p1", null), agent("p2", null), agent("p3", null)), Map.of());

        assertEquals(List.of("g.part0->p1@0", "g.part1->p2@0", "g.part2->p3@0"), plan(d));
        assertEquals(1, d.phaseCount());
    }

    @Test
    void unsatisfiedGoalsBecomeSequentialPhases() {
        GoalDecomposition d = DefaultGroupPlanner.create().decompose("order", List.of(
                agent("u1", new Planner(List.of(), List.of("fetch"))),
                agent("u2", new Planner(List.of(), List.of("pay", "ship")))), Map.of());

        // u2 reports pay and ship, but only pay is planned. It falls in phase 1, after u1's fetch
        // in phase 0.
        assertEquals(List.of("order.fetch->u1@0", "order.pay->u2@1"), plan(d));
        assertEquals(Set.of("order.fetch"), d.forAgent("u2").get(0).dependencies());
        assertEquals(2, d.phaseCount());
    }

    @Test
    void aRegisteredGoalWinsOverUnsatisfiedOnesAndIdlePlannersFallBack() {
        DefaultGroupPlanner planner = DefaultGroupPlanner.create();
        List<Agent> agents = List.of(agent("u1", new Planner(List.of(), List.of("fetch"))),
                agent("d", new Planner(List.of("order"), List.of())));
        // d registers order itself, so it takes the whole goal and u1's fetch is left out.
        assertEquals(List.of("order->d@0"), plan(planner.decompose("order", agents, Map.of())));

        Agent idle = agent("i", new Planner(List.of("other"), List.of()));
        // i registers only other and has nothing unsatisfied, so the goal falls back to a numbered
        // part.
        assertEquals(List.of("order.part0->i@0"), plan(planner.decompose("order", List.of(idle), Map.of())));
    }

    @Test
    void needsAgentsAndTellsWhenItCanDecompose() {
        DefaultGroupPlanner planner = DefaultGroupPlanner.create();
        assertThrows(IllegalArgumentException.class, () -> planner.decompose("g", List.of(), Map.of()));
        // A lone agent without a planner cannot decompose the goal. One agent with a planner can,
        // even when both its lists are empty, and so can two agents without planners.
        assertFalse(planner.canDecompose("g", List.of(agent("p", null))));
        assertTrue(planner.canDecompose("g", List.of(agent("p", new Planner(List.of(), List.of())))));
        assertTrue(planner.canDecompose("g", List.of(agent("a", null), agent("b", null))));
    }
}
