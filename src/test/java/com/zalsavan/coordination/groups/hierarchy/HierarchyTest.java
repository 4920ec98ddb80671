package com.zalsavan.coordination.groups.hierarchy;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HierarchyTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> id + ": " + p));
    }

    @Test
    void delegatesDownAndEscalatesUp() {
        Agent a = agent("A");
        Agent b = agent("B");
        Hierarchy hierarchy = Hierarchy.builder().id("h1").root(a).member(a, b).member(b, agent("C")).autoStart(true).build();
        assertEquals("Hierarchy-h1", hierarchy.getName());

        HierarchyResult down = hierarchy.delegate("t", 2);
        assertEquals(List.of("A", "B", "C"), down.delegationPath());
        assertEquals("C: t", down.output());
        assertEquals(2, hierarchy.getDelegationChain().size());
        assertEquals(2, hierarchy.getLevel("C"));

        HierarchyResult up = hierarchy.escalate("x", "C");
        assertEquals(List.of("C", "B"), up.delegationPath());
        assertEquals("B: Escalated from subordinate: x", up.output());

        HierarchyResult top = hierarchy.escalate("x", "A");
        assertFalse(top.success());
        assertEquals("No supervisor for agent: A", top.error());
    }

    @Test
    void aReportingLineThatMakesACycleIsRejected() {
        Agent a = agent("A");
        Hierarchy hierarchy = Hierarchy.builder().root(a).member(a, agent("B")).build();
        assertThrows(IllegalArgumentException.class, () -> hierarchy.setReportingLine("B", "A"));
        assertThrows(IllegalArgumentException.class, () -> hierarchy.setReportingLine("B", "B"));
        assertEquals(1, hierarchy.getLevel("B"));
    }
}
