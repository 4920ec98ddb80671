/*
 * Scatters one question to three stub agents: one gives the default stub reply, one a scripted
 * reply and one throws. It then prints each reply or error, followed by the success rate to two
 * decimals. The throwing agent's failure shows up as its own failed response carrying the error
 * text.
 */
package com.zalsavan.example;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.ScatterGather;
import com.zalsavan.stubs.StubLLMClient;

import java.util.List;

/**
 * Example: asks three agents the same question and prints what came back.
 */
public final class ScatterGatherExample {

    public static void main(String[] args) {
        List<Agent> agents = List.of(
                new Agent("a1", "optimist", new StubLLMClient("optimist")),
                new Agent("a2", "skeptic", new StubLLMClient("skeptic", p -> "Doubtful: " + p.length() + " chars")),
                new Agent("a3", "offline", new StubLLMClient("offline", p -> {
                    throw new IllegalStateException("service unavailable");
                })));

        ScatterGather.ScatterResults results = ScatterGather.scatter("Should we ship on Friday?", agents);
        for (ScatterGather.AgentResponse r : results.responses()) {
            System.out.println(r.agentName() + " -> " + (r.success() ? r.response() : "failed: " + r.error()));
        }
        System.out.printf("success rate: %.2f%n", results.successRate());
    }
}
