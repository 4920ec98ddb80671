package com.zalsavan.coordination.groups.matrix;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MatrixOrganizationTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> id));
    }

    @Test
    void executesAcrossTheMembersOfOneDimension() {
        Agent a = agent("a");
        MatrixOrganization matrix = MatrixOrganization.builder().id("m").assign(a, "Eng", agent("L"))
                .assign(agent("b"), "Eng").assign(a, "Ops").build();
        assertEquals("Matrix-m", matrix.getName());
        assertEquals(Set.of("Eng", "Ops"), matrix.getAgentDimensions("a"));

        MatrixResult result = matrix.executeInDimension("Eng", "t");
        assertTrue(result.success());
        assertEquals(Set.of("a", "b"), result.memberOutputs().keySet());
        assertEquals("No members in dimension: X", matrix.executeInDimension("X", "t").error());
    }

    @Test
    void removingADimensionLeadClearsTheLead() {
        MatrixOrganization matrix = MatrixOrganization.builder().assign(agent("a"), "Eng", agent("L")).build();
        assertEquals("L", matrix.getCrossFunctional().getDimensionLead("Eng"));
        matrix.removeMember("L");
        assertNull(matrix.getCrossFunctional().getDimensionLead("Eng"));
    }
}
