/*
 * Runs a group of agents as a swarm. A task is sent to every member, their answers go into a
 * shared SwarmEnvironment, and a pluggable SwarmIntelligence then picks or builds the final
 * result. explore and solve both call initialize first, then fill the environment under
 * agent-specific keys, then call iterate until it asks to stop. Continuous mode runs tick on a
 * background scheduler, where each tick decays pheromones and clears the neighbor cache. Settings
 * that can change at runtime are kept in atomic holders so that concurrent callers and the
 * scheduler thread see consistent values.
 */
package com.zalsavan.coordination.groups.swarm;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.ScatterGather;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of Swarm.
 * 
 * <p>Provides a working swarm implementation with:
 * <ul>
 *   <li>Multiple behavior patterns</li>
 *   <li>Various intelligence algorithms</li>
 *   <li>Neighbor detection</li>
 *   <li>Environment with pheromones</li>
 *   <li>Continuous mode support</li>
 * </ul>
 */
public class DefaultSwarm extends DefaultAgentGroup implements Swarm {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultSwarm.class);
    
    // Configuration
    private final AtomicReference<SwarmBehavior> behavior;
    /**
     * One instance is used for every explore and solve call. It is re-initialized at the start of
     * each call, so explore and solve run one call at a time.
     */
    private final SwarmIntelligence intelligence;
    private final NeighborDetection neighborDetection;
    /**
     * Read when neighbors are computed. Changing it clears the neighbor cache so that stale lists
     * are not served.
     */
    private final AtomicReference<Integer> neighborRadius;
    
    // State
    private final SwarmEnvironment environment;
    /**
     * Guards continuous mode: run switches it from false to true, and stop switches it back.
     */
    private final AtomicBoolean running;
    private final AtomicLong tickCount;
    /**
     * Stays null until run is first called, and is reported in the state snapshot.
     */
    private final AtomicReference<Instant> startedAt;
    /**
     * Created fresh in each run call and shut down in stop. These two fields are not atomic.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> tickFuture;
    
    // Cached neighbors (recomputed each tick)
    private final ConcurrentHashMap<String, List<Agent>> neighborCache;
    
    /**
     * Create a new swarm.
     * 
     * @param id Swarm ID
     * @param name Swarm name
     * @param description Swarm description
     * @param behavior Swarm behavior
     * @param intelligence Intelligence algorithm
     * @param neighborDetection Neighbor detection
     * @param neighborRadius Default neighbor radius
     * @param pheromoneDecay Pheromone decay rate
     * @param policy Group policy
     */
    public DefaultSwarm(
            String id,
            String name,
            String description,
            SwarmBehavior behavior,
            SwarmIntelligence intelligence,
            NeighborDetection neighborDetection,
            int neighborRadius,
            double pheromoneDecay,
            GroupPolicy policy) {
        
        super(id, name, description, policy);
        
        // Behavior is held in an AtomicReference so setBehavior can change it while a solve is
        // reading it.
        this.behavior = new AtomicReference<>(behavior);
        this.intelligence = intelligence;
        this.neighborDetection = neighborDetection;
        this.neighborRadius = new AtomicReference<>(neighborRadius);
        
        // The environment belongs to this swarm and lasts across calls; each call first clears
        // the answers of earlier calls.
        this.environment = new SwarmEnvironment(pheromoneDecay);
        this.running = new AtomicBoolean(false);
        this.tickCount = new AtomicLong(0);
        this.startedAt = new AtomicReference<>();
        
        this.neighborCache = new ConcurrentHashMap<>();
    }
    
    // ── Swarm Configuration ────────────────────────────────────────────────
    
    @Override
    public SwarmBehavior getBehavior() {
        return behavior.get();
    }
    
    @Override
    public void setBehavior(SwarmBehavior behavior) {
        this.behavior.set(behavior);
        logger.debug("Swarm {} behavior changed to {}", getName(), behavior);
    }
    
    @Override
    public SwarmIntelligence getIntelligence() {
        return intelligence;
    }
    
    @Override
    public NeighborDetection getNeighborDetection() {
        return neighborDetection;
    }
    
    // ── Environment ─────────────────────────────────────────────────────────
    
    @Override
    public void depositPheromone(String location, PheromoneType type, double intensity) {
        environment.depositPheromone(location, type, intensity);
    }
    
    @Override
    public double getPheromoneIntensity(String location, PheromoneType type) {
        return environment.getPheromoneIntensity(location, type);
    }
    
    @Override
    public Map<PheromoneType, Double> getPheromonesAt(String location) {
        return environment.getPheromonesAt(location);
    }
    
    @Override
    public double getPheromoneDecay() {
        return environment.getDecayRate();
    }
    
    @Override
    public void decayPheromones() {
        environment.decayPheromones();
    }
    
    // ── Neighbors ───────────────────────────────────────────────────────────
    
    @Override
    public List<Agent> getNeighbors(String agentId) {
        // Computes each agent's neighbor list once and serves it from the cache until the next
        // tick or radius change. With random detection, this means the neighbor set stays fixed
        // between refreshes.
        return neighborCache.computeIfAbsent(agentId, id -> {
            Agent agent = getMember(id).orElse(null);
            if (agent == null) {
                // An id that is not a member gets an empty list, and that empty list is cached
                // too.
                return List.of();
            }
            return neighborDetection.findNeighbors(agent, getMembers(), neighborRadius.get());
        });
    }
    
    @Override
    public int getNeighborRadius() {
        return neighborRadius.get();
    }
    
    @Override
    public void setNeighborRadius(int radius) {
        this.neighborRadius.set(radius);
        // Cleared at once so that the next getNeighbors call uses the new radius.
        refreshNeighborCache();
    }
    
    private void refreshNeighborCache() {
        neighborCache.clear();
    }
    
    // ── Execution ────────────────────────────────────────────────────────────
    
    @Override
    public SwarmResult explore(String task) {
        return explore(task, Map.of());
    }
    
    @Override
    public synchronized SwarmResult explore(String task, Map<String, Object> context) {
        // Throws IllegalStateException before any work is done, not a failed SwarmResult.
        ensureActive();
        
        String taskId = UUID.randomUUID().toString();
        Instant started = Instant.now();
        List<Agent> members = getMembers();
        
        logger.info("Swarm {} starting exploration: {}", getName(), task);
        
        // Initialize intelligence
        clearAnswers();
        intelligence.initialize(task, members, environment);
        
        // Any exception from here on is turned into a failed SwarmResult carrying the exception
        // message.
        try {
            // Exploration: scatter to all agents, each explores independently
            ScatterGather.ScatterResults scatterResults = ScatterGather.scatter(
                buildExplorationPrompt(task, context),
                members,
                30_000,
                TimeUnit.MILLISECONDS
            );
            
            // Collect contributions
            List<SwarmResult.AgentContribution> contributions = new ArrayList<>();
            
            // Successful agents get an attraction pheromone at "agent:<id>" and have their answer
            // stored.
            for (ScatterGather.AgentResponse response : scatterResults.responses()) {
                if (response.success()) {
                    // Deposit pheromones based on exploration findings
                    String location = "agent:" + response.agentId();
                    depositPheromone(location, PheromoneType.ATTRACTION, 0.5);
                    
                    // Store findings in environment
                    storeAnswer(response.agentId(), response.response());
                    
                    // The last argument records one pheromone deposit for this contribution.
                    contributions.add(SwarmResult.AgentContribution.success(
                        response.agentId(),
                        response.agentName(),
                        response.response(),
                        response.durationMs(),
                        1
                    ));
                } else {
                    contributions.add(SwarmResult.AgentContribution.failure(
                        response.agentId(),
                        response.agentName(),
                        response.error(),
                        response.durationMs()
                    ));
                }
            }
            
            // Run intelligence iterations until it converges or the cap is reached
            int iterations = 0;
            // iterate is evaluated first, and the counter only increases when it returns true. For
            // example, AntColony returns false on its 20th call, so iterations ends at 19. If the
            // cap is hit, iterate has run 51 times and iterations is 51.
            while (intelligence.iterate(members, environment) && ++iterations <= 50) {
            }
            
            String output = intelligence.getBestSolution();
            double quality = intelligence.getSolutionQuality();
            
            // The result reports whichever behavior is current when exploration finishes, which
            // may differ from the one in effect at the start.
            return SwarmResult.success(
                taskId,
                output,
                behavior.get(),
                intelligence.getName(),
                contributions,
                iterations,
                quality,
                started
            );
            
        } catch (Exception e) {
            logger.error("Swarm exploration failed: {}", e.getMessage());
            return SwarmResult.failure(taskId, e.getMessage(), behavior.get(), started);
        }
    }
    
    @Override
    public SwarmResult solve(String problem) {
        return solve(problem, Map.of());
    }
    
    @Override
    public synchronized SwarmResult solve(String problem, Map<String, Object> context) {
        ensureActive();
        
        String taskId = UUID.randomUUID().toString();
        Instant started = Instant.now();
        List<Agent> members = getMembers();
        
        logger.info("Swarm {} starting solve: {}", getName(), problem);
        
        // Initialize intelligence
        clearAnswers();
        intelligence.initialize(problem, members, environment);
        
        try {
            List<SwarmResult.AgentContribution> contributions = new ArrayList<>();
            int totalIterations = 0;
            // The behavior is read once so that one setBehavior call mid-solve cannot mix two
            // strategies.
            SwarmBehavior currentBehavior = behavior.get();
            
            // Execute based on behavior
            if (currentBehavior == SwarmBehavior.FORAGING || currentBehavior == SwarmBehavior.EXPLORATION) {
                        // Independent search, each solution scored by estimated quality
                        ScatterGather.ScatterResults results = ScatterGather.scatter(
                            buildSolvePrompt(problem, context),
                            members,
                            60_000,
                            TimeUnit.MILLISECONDS
                        );
                        
                        for (ScatterGather.AgentResponse response : results.responses()) {
                            if (response.success()) {
                                // The stored score is what AntColony and BestSelection compare.
                                // Each agent's score sits under the same id as its solution.
                                storeAnswer(response.agentId(), response.response());
                                
                                contributions.add(SwarmResult.AgentContribution.success(
                                    response.agentId(),
                                    response.agentName(),
                                    response.response(),
                                    response.durationMs(),
                                    1
                                ));
                            } else {
                                contributions.add(SwarmResult.AgentContribution.failure(
                                    response.agentId(),
                                    response.agentName(),
                                    response.error(),
                                    response.durationMs()
                                ));
                            }
                        }
            } else if (currentBehavior == SwarmBehavior.DIFFUSION || currentBehavior == SwarmBehavior.QUORUM_SENSING) {
                        // Local propagation: each agent refines the previous agent's solution
                        String currentSolution = problem;
                        
                        for (Agent agent : members) {
                            long memberStart = System.currentTimeMillis();
                            try {
                                // The neighbor lookup fills the cache for this agent as a side
                                // effect.
                                String prompt = buildIterativePrompt(currentSolution, getNeighbors(agent.getId()), context);
                                String response = agent.chat(prompt);
                                // If an agent throws, this assignment is skipped, so the next
                                // agent refines the last answer that succeeded.
                                currentSolution = response;
                                
                                // "current_solution" is overwritten by each agent in turn, so only
                                // the final answer remains. IterativeRefinementIntelligence reads it.
                                storeAnswer(agent.getId(), response);
                                
                                contributions.add(SwarmResult.AgentContribution.success(
                                    agent.getId(),
                                    agent.getName(),
                                    response,
                                    System.currentTimeMillis() - memberStart,
                                    0
                                ));
                            } catch (Exception e) {
                                contributions.add(SwarmResult.AgentContribution.failure(
                                    agent.getId(),
                                    agent.getName(),
                                    e.getMessage(),
                                    System.currentTimeMillis() - memberStart
                                ));
                            }
                        }
            } else {
                    // All agents contribute and merge
                    ScatterGather.ScatterResults results = ScatterGather.scatter(
                        buildSolvePrompt(problem, context),
                        members,
                        60_000,
                        TimeUnit.MILLISECONDS
                    );
                    
                    // Only successful responses are recorded here. A failed agent adds no
                    // contribution.
                    for (ScatterGather.AgentResponse response : results.responses()) {
                        if (response.success()) {
                            storeAnswer(response.agentId(), response.response());
                            contributions.add(SwarmResult.AgentContribution.success(
                                response.agentId(),
                                response.agentName(),
                                response.response(),
                                response.durationMs(),
                                0
                            ));
                        }
                    }
            }
            
            // Run intelligence algorithm until it converges or the cap is reached
            while (intelligence.iterate(members, environment) && ++totalIterations <= 50) {
            }
            
            String output = intelligence.getBestSolution();
            double quality = intelligence.getSolutionQuality();
            
            return SwarmResult.success(
                taskId,
                output,
                currentBehavior,
                intelligence.getName(),
                contributions,
                totalIterations,
                quality,
                started
            );
            
        } catch (Exception e) {
            logger.error("Swarm solve failed: {}", e.getMessage());
            return SwarmResult.failure(taskId, e.getMessage(), behavior.get(), started);
        }
    }
    
    @Override
    public CompletableFuture<SwarmResult> exploreAsync(String task) {
        // Without an explicit executor, this runs on the common ForkJoinPool. An inactive swarm
        // completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> explore(task));
    }
    
    @Override
    public CompletableFuture<SwarmResult> solveAsync(String problem) {
        return CompletableFuture.supplyAsync(() -> solve(problem));
    }
    
    // ── State ────────────────────────────────────────────────────────────────
    
    @Override
    public SwarmState getState() {
        // Counting neighbors goes through getNeighbors, so this also fills the cache for every
        // member.
        double avgNeighbors = getMembers().stream()
            .mapToInt(a -> getNeighbors(a.getId()).size())
            .average()
            .orElse(0.0);
        
        // Passes the live environment to the snapshot rather than a copy made here.
        return SwarmState.snapshot(
            getId(),
            getMemberCount(),
            behavior.get(),
            tickCount.get(),
            running.get(),
            environment,
            avgNeighbors,
            startedAt.get()
        );
    }
    
    @Override
    public SwarmEnvironment getEnvironment() {
        return environment;
    }
    
    // ── Continuous Mode ───────────────────────────────────────────────────────
    
    @Override
    public void tick() {
        // Runs on the scheduler thread when in continuous mode, but can also be called directly.
        tickCount.incrementAndGet();
        
        // Decay pheromones
        decayPheromones();
        
        // Update neighbors
        refreshNeighborCache();
        
        // (intelligence.iterate is called within explore/solve)
        
        logger.trace("Swarm {} tick {}", getName(), tickCount.get());
    }
    
    @Override
    public void run(Duration tickInterval, Duration duration) {
        // compareAndSet ensures that only one run can be active at a time.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Swarm is already running");
        }
        
        startedAt.set(Instant.now());
        
        // Create scheduler
        ScheduledThreadPoolExecutor runScheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "swarm-" + getId());
            // Marked as a daemon thread so that a swarm still running does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // Shutdown drops the pending stop task, so stop does not wait for the run's planned end.
        runScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler = runScheduler;
        
        // Schedule ticks
        tickFuture = scheduler.scheduleAtFixedRate(
            this::tick,
            0,
            tickInterval.toMillis(),
            TimeUnit.MILLISECONDS
        );
        
        // Schedule stop
        scheduler.schedule(this::stop, duration.toMillis(), TimeUnit.MILLISECONDS);
        
        logger.info("Swarm {} started running for {} with {} tick interval", 
            getName(), duration, tickInterval);
    }
    
    @Override
    public void stop() {
        // Only the caller that flips running to false does the shutdown, so repeated stop calls do
        // nothing. The fields are read first, so a run started after the flip is left alone.
        ScheduledExecutorService runScheduler = scheduler;
        ScheduledFuture<?> runTicks = tickFuture;
        if (running.compareAndSet(true, false)) {
            if (runTicks != null) {
                // Passing false lets a tick that is already running finish without being
                // interrupted.
                runTicks.cancel(false);
            }
            if (runScheduler != null) {
                runScheduler.shutdown();
                try {
                    // Waits up to five seconds for a tick already running, then forces shutdown.
                    if (!runScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        runScheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    runScheduler.shutdownNow();
                    // Restores the interrupt flag so callers can still see that the thread was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("Swarm {} stopped after {} ticks", getName(), tickCount.get());
        }
    }
    
    @Override
    public boolean isRunning() {
        return running.get();
    }
    
    // ── Helper Methods ───────────────────────────────────────────────────────
    
    private String buildExplorationPrompt(String task, Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are part of an exploration swarm. Your task:\n\n");
        prompt.append(task);
        prompt.append("\n\nExplore independently and report your findings.");
        
        // Each context entry becomes a "- key: value" line.
        if (!context.isEmpty()) {
            prompt.append("\n\nContext:\n");
            context.forEach((k, v) -> prompt.append("- ").append(k).append(": ").append(v).append("\n"));
        }
        
        return prompt.toString();
    }
    
    private String buildSolvePrompt(String problem, Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are part of a problem-solving swarm. The problem:\n\n");
        prompt.append(problem);
        prompt.append("\n\nPropose your solution. Your contribution will be combined with others.");
        
        if (!context.isEmpty()) {
            prompt.append("\n\nContext:\n");
            context.forEach((k, v) -> prompt.append("- ").append(k).append(": ").append(v).append("\n"));
        }
        
        return prompt.toString();
    }
    
    private String buildIterativePrompt(String currentSolution, List<Agent> neighbors, Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Review and improve this solution:\n\n");
        prompt.append(currentSolution);
        // Only the neighbor count goes into the prompt, not the neighbors' identities.
        prompt.append("\n\nYou have ").append(neighbors.size()).append(" neighbors.");
        prompt.append(" Refine and improve the solution.");
        
        if (!context.isEmpty()) {
            prompt.append("\n\nContext:\n");
            context.forEach((k, v) -> prompt.append("- ").append(k).append(": ").append(v).append("\n"));
        }
        
        return prompt.toString();
    }
    
    /**
     * Stores an agent's answer under every key the intelligences read: "solution:" and "quality:"
     * per agent, and "current_solution" for the latest answer.
     */
    private void storeAnswer(String agentId, String answer) {
        environment.put("solution:" + agentId, answer);
        environment.put("quality:" + agentId, estimateQuality(answer));
        environment.put("current_solution", answer);
    }
    
    /**
     * Removes the answers of earlier calls, so that an intelligence sees only this call's.
     */
    private void clearAnswers() {
        environment.getAll().keySet().stream()
            .filter(k -> k.startsWith("solution:") || k.startsWith("quality:") || k.equals("current_solution"))
            .forEach(environment::remove);
    }
    
    private double estimateQuality(String response) {
        // Simple heuristic: longer, more structured responses are better
        if (response == null || response.isEmpty()) {
            return 0.0;
        }
        
        // Length contributes linearly up to 1000 characters. For example, 500 characters with a
        // newline and a colon score 0.5 + 0.2 + 0.1 = 0.8.
        double lengthScore = Math.min(1.0, response.length() / 1000.0);
        double structureScore = response.contains("\n") ? 0.2 : 0.0;
        structureScore += response.contains(":") ? 0.1 : 0.0;
        
        // Clamped so that long, structured answers cannot go above 1.0.
        return Math.min(1.0, lengthScore + structureScore);
    }
    
    private void ensureActive() {
        // Relies on the active flag that the parent group reports.
        if (!isActive()) {
            throw new IllegalStateException("Swarm is not active");
        }
    }
    
    @Override
    public String toString() {
        return "Swarm{" +
            "id='" + getId() + '\'' +
            ", name='" + getName() + '\'' +
            ", behavior=" + behavior.get() +
            ", intelligence=" + intelligence.getName() +
            ", members=" + getMemberCount() +
            ", running=" + running.get() +
            ", ticks=" + tickCount.get() +
            '}';
    }
}
