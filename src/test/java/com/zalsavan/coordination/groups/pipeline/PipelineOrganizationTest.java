/*
 * Checks a pipeline in which each stage's output becomes the next stage's input, using stub agents
 * that transform text by a rule. One test traces "abc" through upper-casing and then reversal and
 * checks the output of each stage. The other puts a throwing stage second and checks three things:
 * the run fails, the result names that stage, and the pipeline's metrics count the failure.
 */
package com.zalsavan.coordination.groups.pipeline;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PipelineOrganizationTest {

    static final Agent UPPER = new Agent("u", "u", new StubLLMClient("u", String::toUpperCase));

    @Test
    void passesInputThroughTheStagesInOrder() {
        Agent rev = new Agent("r", "r", new StubLLMClient("r", p -> new StringBuilder(p).reverse().toString()));
        PipelineOrganization pipeline = PipelineOrganization.builder().id("p")
                .addStage("upper", UPPER).addStage("rev", rev).build();
        assertEquals("Pipeline-p", pipeline.getName());

        PipelineResult result = pipeline.execute("abc");
        // "abc" becomes "ABC" after the first stage and "CBA" after the second, and the last
        // stage's text is the pipeline's result.
        assertEquals("CBA", result.output());
        assertEquals(Map.of("upper", "ABC", "rev", "CBA"), result.stageOutputs());
    }

    @Test
    void aFailingStageStopsThePipeline() {
        Agent broken = new Agent("r", "r", new StubLLMClient("r", p -> {
            throw new IllegalStateException("down");
        }));
        PipelineOrganization pipeline = PipelineOrganization.builder().addStage("upper", UPPER).addStage("rev", broken).build();

        PipelineResult result = pipeline.execute("abc");
        assertFalse(result.success());
        assertEquals("rev", result.failedStage());
        // The failure is counted under the stage name given to addStage, "rev", not under the
        // agent id "r".
        assertEquals(1, pipeline.getPipelineMetrics().getFailureCount("rev"));
    }
}
