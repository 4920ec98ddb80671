package com.zalsavan.coordination.groups.hubspoke;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HubSpokeTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> id));
    }

    @Test
    void routesToSpokesInTurn() {
        HubSpoke hubSpoke = HubSpoke.builder().id("hs").hub(agent("H")).spokes(agent("S1"), agent("S2"))
                .loadBalancing(LoadBalancer.Strategy.ROUND_ROBIN).build();
        assertEquals("HubSpoke-hs", hubSpoke.getName());

        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            HubSpokeResult result = hubSpoke.routeToSpoke("t");
            assertEquals(result.spokeId(), result.output());
            answers.add(result.output());
        }
        assertNotEquals(answers.get(0), answers.get(1));
        assertEquals(answers.subList(0, 2), answers.subList(2, 4));
        assertFalse(answers.contains("H"));

        HubSpokeResult none = HubSpoke.builder().hub(agent("H")).build().routeToSpoke("t");
        assertEquals("No spoke agents available", none.error());
    }
}
