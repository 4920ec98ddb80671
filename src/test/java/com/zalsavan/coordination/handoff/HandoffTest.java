/*
 * Checks three kinds of handoff between stub agents: a single handoff that notifies the receiver,
 * routing chosen by the payload, and chains in which each step hands off to the next. The shared
 * context ctx has task id t1 and empty maps. The chain test traces how the previous agent's output
 * reaches the next prompt. The second test checks that steps whose condition fails are skipped and
 * that a failure ends the chain.
 */
package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class HandoffTest {

    static Agent agent(String id, Function<String, String> rule) {
        return new Agent(id, id, new StubLLMClient(id, rule));
    }

    final Agent ha = agent("HA", p -> "A-out");
    final Agent hb = agent("HB", p -> "B-out");
    final Agent hc = agent("HC", p -> "C got: " + p);
    final HandoffContext ctx = new HandoffContext("t1", Map.of(), Map.of(), null);

    @Test
    void handsOffSinglyConditionallyAndAlongAChain() {
        List<AgentMessage> received = new ArrayList<>();
        // The overridden handleMessage records what the receiver is sent, so the test can check
        // that it gets a HANDOFF_REQUEST naming HA as sender.
        Agent listening = new Agent("HL", "HL", new StubLLMClient("HL", p -> "L-out")) {
            @Override
            public void handleMessage(AgentMessage message) {
                received.add(message);
            }
        };
        HandoffResult single = new DefaultHandoff().handoff(ha, listening, ctx);
        assertTrue(single.success());
        assertEquals("L-out", single.output());
        assertEquals(HandoffMessageType.HANDOFF_REQUEST, received.get(0).type());
        assertEquals("HA", received.get(0).fromAgentId());

        ConditionalHandoff routing = new ConditionalHandoff()
                .when(c -> c.payload().containsKey("urgent"), hc).otherwise(hb);
        // With no "urgent" key in the payload the first condition fails, so the otherwise target
        // HB is chosen.
        assertEquals("HB", routing.execute(new DefaultHandoff(), ha, ctx).toAgentId());
        HandoffContext urgent = new HandoffContext("t2", Map.of("urgent", true), Map.of(), null);
        assertEquals("HC", routing.execute(new DefaultHandoff(), ha, urgent).toAgentId());

        List<HandoffResult> chain = HandoffChain.builder().add(ha).add(hb).add(hc).build()
                .execute(new DefaultHandoff(), ctx);
        // Three agents give two handoffs, HA to HB and then HB to HC.
        assertEquals(2, chain.size());
        assertTrue(chain.stream().allMatch(HandoffResult::success));
        // HB's output reaches HC in the payload as previousOutput, and because the stub echoes its
        // whole prompt, the assertion pins down the exact handoff prompt format.
        assertEquals("C got: Process handoff task: t1 | payload: {previousOutput=B-out}", chain.get(1).output());
    }

    @Test
    void chainSkipsUnmetStepsAndStopsAtAFailure() {
        Agent down = agent("HD", p -> { throw new IllegalStateException("down"); });
        List<HandoffResult> results = HandoffChain.builder().add(ha)
                .add(hb, c -> c.payload().containsKey("review")).add(down).add(hc).build()
                .execute(new DefaultHandoff(), ctx);
        // HB is skipped because the payload has no "review" key, so the first handoff goes from HA
        // to HD. HD throws, and the chain stops there without reaching HC.
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertEquals("HD", results.get(0).toAgentId());
        // When no condition matches and no otherwise target is set, the result carries no output.
        assertNull(new ConditionalHandoff().when(c -> false, hb).execute(new DefaultHandoff(), ha, ctx).output());
    }
}
