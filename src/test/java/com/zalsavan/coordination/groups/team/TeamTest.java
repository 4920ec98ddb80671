/*
 * Checks teams in three formations, built from stub agents that mostly answer with their own ids.
 * The parallel test shows that an observer gives no output and that a disbanded team refuses work.
 * The hierarchical test uses a lead that answers by prompt prefix, so the plan and the synthesis
 * can be told apart. The sequential test checks that a later member's prompt still carries the
 * original task, not only the previous member's draft.
 */
package com.zalsavan.coordination.groups.team;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class TeamTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> id));
    }

    @Test
    void parallelTeamJoinsTheParticipantsWork() {
        Team team = Team.builder().id("t").mission("m").formation(TeamFormation.PARALLEL)
                .member(agent("a")).member(agent("b")).member(agent("o"), TeamRole.OBSERVER).autoStart(true).build();
        assertEquals("Team-t", team.getName());

        TeamResult result = team.execute("task");
        assertEquals(Set.of("a", "b"), result.memberOutputs().keySet());
        // Parallel outputs are joined with a blank-line, dashed separator, and either order is
        // accepted because members may finish in any order.
        assertTrue(Set.of("a\n\n---\n\nb", "b\n\n---\n\na").contains(result.output()));

        team.disband();
        assertThrows(IllegalStateException.class, () -> team.execute("task"));
    }

    @Test
    void hierarchicalLeadPlansAndSynthesizes() {
        Agent lead = new Agent("l", "l", new StubLLMClient("l",
                p -> p.startsWith("As team lead, decompose") ? "PLAN" : p.startsWith("Synthesize your team's work") ? "FINAL" : "?"));
        Team team = Team.builder().mission("m").formation(TeamFormation.HIERARCHICAL)
                .lead(lead).member(agent("a")).member(agent("b")).build();
        // Start is called by hand here instead of using autoStart on the builder.
        team.start();

        TeamResult result = team.execute("task");
        assertEquals("FINAL", result.output());
        assertEquals(Set.of("l", "a", "b"), result.memberOutputs().keySet());
    }

    @Test
    void sequentialMembersAfterTheFirstStillSeeTheTask() {
        Team team = Team.builder().mission("m").formation(TeamFormation.SEQUENTIAL)
                .member(new Agent("a", "a", new StubLLMClient("a", p -> "draft")))
                .member(new Agent("b", "b", new StubLLMClient("b", p -> p.contains("write a haiku") ? "poem" : "lost")))
                .autoStart(true).build();
        assertEquals("poem", team.execute("write a haiku").output());
    }
}
