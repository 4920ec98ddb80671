/*
 * Captures a started two-member group as a snapshot, saves it to JSON, loads it back, and rebuilds
 * a fresh group from it when only some agents are at hand. Separately, it shuts a group down
 * within a grace period and checks how many members were removed and the final lifecycle.
 */
package com.zalsavan.coordination.lifecycle;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.groups.DefaultAgentGroup;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GroupLifecycleToolsTest {

    static final Agent A1 = new Agent("a1", "a1", new StubLLMClient("a1"));
    static final Agent A2 = new Agent("a2", "a2", new StubLLMClient("a2"));

    /**
     * Builds a started group that holds both shared agents, so capture and shutdown begin from the
     * ACTIVE lifecycle with two members.
     */
    static DefaultAgentGroup active(String id) {
        DefaultAgentGroup group = new DefaultAgentGroup(id, id, null, GroupPolicy.DEFAULT);
        group.addMember(A1);
        group.addMember(A2);
        group.start();
        return group;
    }

    @Test
    void checkpointSavesLoadsAndRestores(@TempDir Path dir) throws Exception {
        GroupCheckpoint.Snapshot snapshot = GroupCheckpoint.capture(active("g1"));
        // The member ids are sorted before comparing, so the check holds whatever order capture
        // reports them in.
        assertEquals(List.of("a1", "a2"), snapshot.memberIds().stream().sorted().toList());
        assertEquals(Map.of("memberCount", 2), snapshot.metadata());
        assertEquals(GroupLifecycle.ACTIVE, snapshot.lifecycle());

        // The cp folder does not exist yet under the temporary directory, so save has to create it
        // for the load to succeed.
        Path file = dir.resolve("cp/g1.json");
        GroupCheckpoint.save(snapshot, file);
        assertEquals(snapshot, GroupCheckpoint.load(file));

        DefaultAgentGroup empty = new DefaultAgentGroup("g1", "g1", null, GroupPolicy.DEFAULT);
        // Only a1 is supplied, so recovery is reported as incomplete. Restore still adds the one
        // member it can find.
        assertFalse(GroupRecovery.canRecover(snapshot, Map.of("a1", A1)));
        GroupRecovery.restore(empty, snapshot, Map.of("a1", A1));
        assertEquals(List.of(A1), empty.getMembers());
    }

    @Test
    void shutdownRemovesMembersAndStopsTheGroup() {
        DefaultAgentGroup group = active("g2");
        GracefulShutdown.ShutdownResult result = GracefulShutdown.shutdown(group, Duration.ofSeconds(5));
        assertEquals(2, result.membersRemoved());
        assertTrue(result.graceful());
        assertEquals(GroupLifecycle.STOPPED, group.getLifecycle());
    }
}
