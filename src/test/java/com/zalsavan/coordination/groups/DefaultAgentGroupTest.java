/*
 * Exercises a group's lifecycle from forming through formed and active to dissolved under a
 * membership policy, together with the work it coordinates: scattering a prompt to members,
 * assigning tasks by capability with round-robin selection, electing leaders, and publishing
 * events on a bus with bounded history. Helpers build agents whose stubs answer with their
 * upper-cased id, and policies that differ only in member limits and in whether membership may
 * change while the group is active. Most tests start from a group built and started by the active
 * helper.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.agents.groups.GroupPolicyViolationException;
import com.zalsavan.agents.groups.GroupTask;
import com.zalsavan.agents.groups.LeaderElectionStrategy;
import com.zalsavan.agents.groups.MembershipListener;
import com.zalsavan.roles.Role;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DefaultAgentGroupTest {

    /**
     * Answering with the upper-cased id lets a scatter result be traced to its agent, such as "A"
     * from "a".
     */
    static Agent agent(String id, Role... roles) {
        return new Agent(id, id, new StubLLMClient(id, p -> id.toUpperCase()), roles);
    }

    /**
     * Only the minimum, maximum and dynamic flag vary; the two durations, lowest-id election and
     * round-robin selection stay the same.
     */
    static GroupPolicy policy(int min, int max, boolean dynamic) {
        return new GroupPolicy(min, max, Duration.ofHours(1), Duration.ofSeconds(5), dynamic,
                LeaderElectionStrategy.lowestId(), GroupPolicy.SelectionStrategy.ROUND_ROBIN);
    }

    /**
     * A started group allowing 1 to 10 members that still accepts joins while active.
     */
    static DefaultAgentGroup active(Agent... agents) {
        DefaultAgentGroup group = new DefaultAgentGroup("g", "G", null, policy(1, 10, true));
        for (Agent a : agents) {
            group.addMember(a);
        }
        group.start();
        return group;
    }

    @Test
    void formsStartsAndDissolvesWhileListenersHearMembership() {
        DefaultAgentGroup group = new DefaultAgentGroup("g", "G", "d", policy(2, 10, true));
        List<String> heard = new ArrayList<>();
        group.addMembershipListener(new MembershipListener() {
            @Override
            public void onMemberJoined(String groupId, Agent agent) {
                heard.add("+" + agent.getId());
            }

            @Override
            public void onMemberLeft(String groupId, String agentId, String reason) {
                heard.add("-" + agentId);
            }
        });
        group.addMember(agent("a"));
        // One member is below the minimum of 2, so the group is still forming; the second member
        // makes it formed.
        assertEquals(GroupLifecycle.FORMING, group.getLifecycle());
        group.addMember(agent("b"));
        assertEquals(GroupLifecycle.FORMED, group.getLifecycle());
        group.start();
        assertTrue(group.isActive());
        assertTrue(group.removeMember("a"));
        // Dissolving removes the remaining member b, so the listener hears two joins and two
        // leaves.
        group.dissolve();
        assertEquals(GroupLifecycle.DISSOLVED, group.getLifecycle());
        assertEquals(0, group.getMemberCount());
        assertEquals(4, heard.size());
        assertTrue(heard.containsAll(List.of("+a", "+b", "-a", "-b")));
    }

    @Test
    void policyRulesGuardMembershipAndStart() {
        DefaultAgentGroup full = new DefaultAgentGroup("g", "G", null, policy(1, 1, false));
        assertTrue(full.addMember(agent("a")));
        // A maximum of 1 makes a second member a policy violation.
        assertThrows(GroupPolicyViolationException.class, () -> full.addMember(agent("b")));

        DefaultAgentGroup fixed = active(agent("a"));
        fixed.setPolicy(policy(1, 10, false));
        // Switching an active group to a non-dynamic policy blocks further joins.
        assertThrows(GroupPolicyViolationException.class, () -> fixed.addMember(agent("b")));

        DefaultAgentGroup below = new DefaultAgentGroup("g", "G", null, policy(2, 10, true));
        below.addMember(agent("a"));
        // Starting with 1 of 2 members throws IllegalStateException; after b joins and leaves
        // again, the same shortfall gives a policy violation instead.
        assertThrows(IllegalStateException.class, below::start);
        below.addMember(agent("b"));
        below.removeMember("b");
        assertThrows(GroupPolicyViolationException.class, below::start);
        // Adding an id already present returns false rather than throwing; after dissolving, any
        // add throws.
        assertFalse(below.addMember(agent("a")));
        below.dissolve();
        assertThrows(IllegalStateException.class, () -> below.addMember(agent("c")));
    }

    @Test
    void scatterCollectsTheAnswersOfMembersThatReply() {
        Agent failing = new Agent("b", "b", new StubLLMClient("b", p -> {
            throw new IllegalStateException("down");
        }));
        DefaultAgentGroup group = active(agent("a"), failing);

        // Only a's answer comes back since b throws, while the counter shows 2 messages; a group
        // that was never started refuses to scatter.
        assertEquals(Map.of("a", "A"), group.scatter("q"));
        assertEquals(2, group.getMetrics().messagesExchanged());
        assertThrows(IllegalStateException.class, () -> new DefaultAgentGroup("x", "X", null,
                GroupPolicy.DEFAULT).scatter("q"));
    }

    @Test
    void assignsTasksByCapabilityAndRoundRobin() {
        // Only s has a role offering the "sum" action.
        Agent summer = agent("s", new Role("calc", "math").action("sum", p -> 0));
        DefaultAgentGroup group = active(agent("a"), agent("b"), summer);

        Agent first = group.assignTask(new GroupTask("t", Set.of())).orElseThrow();
        Agent second = group.assignTask(new GroupTask("t", Set.of())).orElseThrow();
        // Two tasks with no required capabilities go to different members under round-robin.
        assertNotEquals(first.getId(), second.getId());

        group.notifyTaskComplete(first.getId());
        group.notifyTaskComplete(second.getId());
        // s takes the first "sum" task; a second one finds nobody because s has not reported
        // completion, and "fly" matches no member, so both count as failed tasks.
        assertEquals("s", group.assignTask(new GroupTask("add", Set.of("sum"))).orElseThrow().getId());
        assertTrue(group.assignTask(new GroupTask("add", Set.of("sum"))).isEmpty());
        assertTrue(group.assignTask(new GroupTask("fly", Set.of("fly"))).isEmpty());
        assertEquals(2, group.getMetrics().tasksFailed());
    }

    @Test
    void electsALeaderAndDropsItWhenItLeaves() {
        DefaultAgentGroup group = active(agent("b"), agent("a"));
        // lowestId picks "a" even though "b" joined first.
        assertEquals("a", group.electLeader().orElseThrow().getId());

        // An explicit strategy overrides the policy's; both elections are counted and published as
        // LEADER_ELECTED events.
        group.electLeader(candidates -> candidates.stream().filter(c -> c.getId().equals("b")).findFirst().orElse(null));
        assertEquals("b", group.getLeader().orElseThrow().getId());
        assertEquals(2, group.getMetrics().leaderElections());
        assertEquals(2, ((DefaultGroupEventBus) group.getEventBus())
                .getRecentEvents(GroupEvent.Type.LEADER_ELECTED, 10).size());
        // Removing the leader leaves the group with no leader.
        group.removeMember("b");
        assertTrue(group.getLeader().isEmpty());
    }

    @Test
    void eventBusDeliversFiltersAndKeepsBoundedHistory() {
        DefaultAgentGroup group = new DefaultAgentGroup("g", "G", null, policy(1, 10, true));
        DefaultGroupEventBus bus = (DefaultGroupEventBus) group.getEventBus();
        List<GroupEvent> joins = new ArrayList<>();
        // This subscription receives only MEMBER_JOINED events, in join order, and the returned id
        // is what unsubscribe takes.
        String id = bus.subscribe(GroupEvent.Type.MEMBER_JOINED, joins::add);
        group.addMember(agent("a"));
        group.addMember(agent("b"));
        assertEquals(2, joins.size());
        assertEquals("b", joins.get(1).sourceAgentId());
        assertEquals(GroupEvent.Type.MEMBER_JOINED, bus.getRecentEvents(1).get(0).type());
        assertTrue(bus.unsubscribe(id));

        List<GroupEvent> forA = new ArrayList<>();
        // subscribeFor delivers only events aimed at agent a, so the event for b is skipped.
        bus.subscribeFor("a", forA::add);
        bus.publish(GroupEvent.builder().type(GroupEvent.Type.MESSAGE).targetAgentId("b").build());
        bus.publish(GroupEvent.builder().type(GroupEvent.Type.MESSAGE).targetAgentId("a").build());
        assertEquals(1, forA.size());

        DefaultGroupEventBus fresh = new DefaultGroupEventBus("f");
        // 101 events are published but history keeps the latest 100, and a request for one event
        // returns the newest, s100.
        for (int i = 0; i < 101; i++) {
            fresh.publish(GroupEvent.builder().type(GroupEvent.Type.MESSAGE).sourceAgentId("s" + i).build());
        }
        assertEquals(100, fresh.getRecentEvents(1000).size());
        assertEquals("s100", fresh.getRecentEvents(1).get(0).sourceAgentId());
    }
}
