/*
 * Covers the event-driven choreography engine and its two detectors. Each interaction names an id,
 * a sender, a receiver, the event that triggers it, the event it emits (or null) and a task text,
 * and the engine runs interactions as their events fire. The deadlock detector reports interaction
 * cycles that no initial event reaches; the livelock detector flags repeated messages and
 * oscillating states and trips a circuit breaker.
 */
package com.zalsavan.coordination.choreography;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ChoreographyTest {

    @Test
    void agentsReactToEachOthersEvents() {
        ChoreographySpec spec = ChoreographySpec.builder("flow")
                .interaction("i1", "sys", "a", "start", "a.done", "T1")
                .interaction("i2", "a", "b", "a.done", null, "T2")
                .initialEvent("start").build();
        var result = ChoreographyEngine.builder().spec(spec).agents(Map.of(
                "a", new Agent("a", "a", new StubLLMClient("a", p -> "A-out")),
                "b", new Agent("b", "b", new StubLLMClient("b", p -> "b saw: " + p)))).build().execute();
        assertTrue(result.success());
        assertEquals(2, result.completedCount());
        // b's prompt is its task text, a blank line and "Context:" followed by a's output, which
        // b's stub echoes back.
        assertEquals("b saw: T2\n\nContext: A-out", result.stepResults().stream()
                .filter(r -> r.agentId().equals("b")).findFirst().orElseThrow().output());
        assertFalse(DeadlockDetector.detect(spec).hasDeadlock());
    }

    @Test
    void theSameEngineRunsTwice() {
        ChoreographySpec spec = ChoreographySpec.builder("again")
                .interaction("i1", "sys", "a", "start", null, "T1")
                .initialEvent("start").build();
        ChoreographyEngine engine = ChoreographyEngine.builder().spec(spec)
                .agent("a", new Agent("a", "a", new StubLLMClient("a", p -> "A-out"))).build();
        // A second run of the same engine succeeds and counts only its own single completion, so
        // state from the first run does not carry over.
        assertTrue(engine.execute().success());
        var second = engine.execute();
        assertTrue(second.success());
        assertEquals(1, second.completedCount());
    }

    @Test
    void deadlockIsACycleNoInitialEventReaches() {
        ChoreographySpec spec = ChoreographySpec.builder("stuck")
                .interaction("i1", "sys", "a", "start", "a.done", "T1")
                .interaction("loop", "a", "a", "a.done", "start", "again")
                .interaction("i2", "b", "c", "x", "y", "T2")
                .interaction("i3", "c", "b", "y", "x", "T3")
                .initialEvent("start").build();
        var check = DeadlockDetector.detect(spec);
        assertTrue(check.hasDeadlock());
        // i1 and loop form a cycle through "start", but "start" is the initial event, so only the
        // i2/i3 cycle on x and y is reported.
        assertEquals(List.of(List.of("i2", "i3")), check.cycles());
    }

    @Test
    void repeatedMessagesTripTheCircuitOnTheThirdAnalysis() {
        LivelockDetector detector = LivelockDetector.builder().repeatThreshold(3)
                .repeatWindow(Duration.ofSeconds(10)).build();
        // Three identical messages reach the repeat threshold of 3 within the 10-second window.
        for (int i = 0; i < 3; i++) {
            detector.recordMessage("a", "ping");
        }
        for (int i = 1; i <= 3; i++) {
            var result = detector.analyze();
            assertEquals(LivelockDetector.ViolationType.REPEATED_MESSAGE, result.violations().get(0).type());
            // Each analysis reports the violation again, only the third trips the circuit, and
            // after that recording any message throws.
            assertEquals(i == 3, result.circuitBroken());
        }
        assertThrows(IllegalStateException.class, () -> detector.recordMessage("a", "pong"));
    }

    @Test
    void anOscillationThatStoppedIsReportedOnce() {
        LivelockDetector detector = LivelockDetector.builder().oscillationThreshold(4).build();
        for (String state : List.of("on", "off", "on", "off")) {
            detector.recordStateChange("a", state);
        }
        // on, off, on, off reaches the threshold of 4, so the first analysis reports it; with no
        // new changes the second finds no livelock and the violation count stays at 1.
        assertEquals(LivelockDetector.ViolationType.OSCILLATING_STATE, detector.analyze().violations().get(0).type());
        assertFalse(detector.analyze().hasLivelock());
        assertEquals(1, detector.getViolationCount());
    }
}
