/*
 * Checks the swarm: how each intelligence mode combines the answers each behaviour gathers from
 * stub agents, how pheromones are deposited and decay, and timed runs of ticks. The swarm helper
 * sets autoStart, so explore and solve can be called right after build. Several tests depend on
 * wall-clock time and poll isRunning against a deadline, so their tick bounds are loose. The stop
 * test relies on a second run outlasting the first run's planned end.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class DefaultSwarmTest {

    static Agent agent(String id, Function<String, String> rule) {
        return new Agent(id, id, new StubLLMClient(id, rule));
    }

    static Swarm swarm(SwarmBehavior behavior, SwarmIntelligence intelligence, Agent... agents) {
        return Swarm.builder().id("sw").behavior(behavior).intelligence(intelligence).add(agents).autoStart(true).build();
    }

    @Test
    void consensusExplorationHoldsEveryAnswer() {
        SwarmResult result = swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.consensus(),
                agent("a", p -> "A"), agent("b", p -> "B"), agent("c", p -> "C")).explore("map it");

        assertTrue(result.success());
        assertTrue(result.output().contains("A") && result.output().contains("B") && result.output().contains("C"));
        assertEquals(1.0, result.quality());
    }

    @Test
    void bestSelectionPicksTheBestAnswerInSolveAndExplore() {
        // The richer answer is a heading line plus filler, 6 + 494 = 500 characters, against 100
        // plain x's, so best selection must prefer it in both explore and solve.
        String rich = "Plan:\n" + "y".repeat(494);
        Swarm swarm = swarm(SwarmBehavior.FORAGING, SwarmIntelligence.bestSelection(),
                agent("a", p -> "x".repeat(100)), agent("b", p -> rich));

        assertEquals(rich, swarm.explore("p").output());
        SwarmResult solved = swarm.solve("p");
        assertEquals(rich, solved.output());
        // Solve reports quality 0.8 for the chosen answer; the comparison uses a 1e-9 tolerance
        // because the value is a double.
        assertEquals(0.8, solved.quality(), 1e-9);
    }

    @Test
    void everyIntelligenceGetsTheAnswersOfEveryBehaviour() {
        // Every agent in these pairings says "R", so any intelligence that really receives the
        // behaviour's answers must put "R" in its output. An empty or wrong answer set would show
        // up here.
        assertEquals("R", swarm(SwarmBehavior.DIFFUSION, SwarmIntelligence.iterativeRefinement(),
                agent("a", p -> "R"), agent("b", p -> "R")).solve("p").output());
        assertEquals("R", swarm(SwarmBehavior.FORAGING, SwarmIntelligence.iterativeRefinement(),
                agent("a", p -> "R")).solve("p").output());
        assertEquals("R", swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.iterativeRefinement(),
                agent("a", p -> "R")).explore("p").output());
        assertTrue(swarm(SwarmBehavior.DIFFUSION, SwarmIntelligence.consensus(),
                agent("a", p -> "R")).solve("p").output().contains("R"));
        assertEquals("R", swarm(SwarmBehavior.FLOCKING, SwarmIntelligence.bestSelection(),
                agent("a", p -> "R")).solve("p").output());
    }

    @Test
    void aLaterCallDoesNotReturnAnEarlierCallsAnswers() {
        Swarm swarm = swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.consensus(),
                agent("a", p -> p.contains("one") ? "A1" : "A2"), agent("b", p -> "B1"));
        assertTrue(swarm.explore("one").output().contains("B1"));

        // Removing b between calls checks that explore collects answers afresh: the second output
        // must hold A2 from the new prompt and nothing of b's earlier B1.
        swarm.removeMember("b");
        String second = swarm.explore("two").output();
        assertTrue(second.contains("A2"));
        assertFalse(second.contains("B1"));
    }

    @Test
    void pheromonesDecayPerTick() {
        Swarm swarm = swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.voting(), agent("a", p -> "A"));
        // Deposits add up but are capped at 1.0, so 0.5 + 0.7 = 1.2 reads back as 1.0.
        swarm.depositPheromone("x", PheromoneType.TRAIL, 0.5);
        swarm.depositPheromone("x", PheromoneType.TRAIL, 0.7);
        assertEquals(1.0, swarm.getPheromoneIntensity("x", PheromoneType.TRAIL));

        // One tick lowers the intensity from 1.0 to 0.9 and records one tick in the state.
        swarm.tick();
        assertEquals(0.9, swarm.getPheromoneIntensity("x", PheromoneType.TRAIL), 1e-9);
        assertEquals(1, swarm.getState().tickCount());
    }

    @Test
    void runTicksAtTheIntervalUntilTheTimeout() throws InterruptedException {
        Swarm swarm = swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.voting(), agent("a", p -> "A"));
        swarm.run(Duration.ofMillis(20), Duration.ofMillis(400));
        // A second run started while one is active must be refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> swarm.run(Duration.ofMillis(20), Duration.ofMillis(400)));
        Thread.sleep(200);
        assertTrue(swarm.isRunning());
        // At a 20 ms interval, 200 ms gives about 10 ticks; the check asks for only 5 to allow for
        // scheduling delay.
        assertTrue(swarm.getState().tickCount() >= 5);

        long deadline = System.currentTimeMillis() + 3000;
        while (swarm.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(swarm.isRunning());
        long ticks = swarm.getState().tickCount();
        // A 400 ms timeout at a 20 ms interval gives about 20 ticks, and the 12 to 30 window
        // allows for timer jitter in either direction.
        assertTrue(ticks >= 12 && ticks <= 30, "ticks " + ticks);
    }

    @Test
    void stopEndsOnlyItsOwnRunAndDoesNotWaitForThePlannedEnd() throws InterruptedException {
        Swarm swarm = swarm(SwarmBehavior.EXPLORATION, SwarmIntelligence.voting(), agent("a", p -> "A"));
        // This first run ends by itself after 300 ms, and the loop waits for that before the
        // second run is started.
        swarm.run(Duration.ofMillis(30), Duration.ofMillis(300));
        long deadline = System.currentTimeMillis() + 3000;
        while (swarm.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // The first run's self-stop must not end this second run, even after it waited for its scheduler.
        swarm.run(Duration.ofMillis(30), Duration.ofSeconds(20));
        // The count sampled after this sleep must still grow 200 ms later, which shows ticks are
        // still being scheduled for the second run.
        Thread.sleep(5500);
        long ticks = swarm.getState().tickCount();
        Thread.sleep(200);
        assertTrue(swarm.getState().tickCount() > ticks);

        long start = System.currentTimeMillis();
        swarm.stop();
        // Stop must return within a second rather than block until the 20-second timeout.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(swarm.isRunning());
    }

    @Test
    void diffusionSolvePassesTheContextToEveryAgent() {
        Swarm swarm = swarm(SwarmBehavior.DIFFUSION, SwarmIntelligence.iterativeRefinement(),
                agent("a", p -> p.contains("lang: java") ? "J" : "none"));
        // The context map has to reach the prompt as "lang: java", the text the stub looks for
        // before answering "J".
        assertEquals("J", swarm.solve("p", Map.of("lang", "java")).output());
    }

    @Test
    void tickRateIsRealUnderOneMillisecond() {
        // The last argument is 500,000 ns, half a millisecond, so the expected rate is 1 / 0.0005
        // s = 2000 ticks per second.
        SwarmState state = new SwarmState("sw", 1, SwarmBehavior.EXPLORATION, 1, true, 0, 0, 0, 0.0,
                Instant.now(), Duration.ofNanos(500_000));
        assertEquals(2000.0, state.getTickRate(), 1e-6);
    }
}
