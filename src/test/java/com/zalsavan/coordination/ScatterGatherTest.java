package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScatterGatherTest {

    static Agent agent(String id, String answer) {
        return new Agent(id, id, new StubLLMClient(id, p -> answer));
    }

    static Agent failing(String id) {
        return new Agent(id, id, new StubLLMClient(id, p -> {
            throw new IllegalStateException("down");
        }));
    }

    @Test
    void scatterCollectsEveryAnswerAndTheFailure() {
        ScatterGather.ScatterResults results = ScatterGather.scatter("hi",
                List.of(agent("s1", "the cat sat"), failing("s2"), agent("s3", "the cat sat down")));

        assertEquals(2, results.successful().size());
        assertEquals(1, results.failed().size());
        assertEquals(0.667, results.successRate(), 0.001);
        assertEquals(List.of("the cat sat", "the cat sat down"), results.responseTexts());
    }
}
