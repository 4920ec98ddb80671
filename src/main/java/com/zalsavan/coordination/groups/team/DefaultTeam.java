/*
 * Runs a task across the members of an agent group using one fixed formation, and records each run
 * in a MissionTracker. execute first checks that the team is active and not disbanded. It then
 * starts the tracker, dispatches on the formation to one private strategy, and reports the
 * resulting TeamResult, or a failure result built from any thrown exception, back to the tracker.
 * The strategies share the roles map and the configured timeout; some strategies split that
 * timeout between phases. disband closes the tracker once and dissolves the group, and every later
 * execute call is rejected.
 */
package com.zalsavan.coordination.groups.team;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.coordination.ScatterGather;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link Team}.
 * 
 * <p>Provides mission-oriented coordination with:</p>
 * <ul>
 *   <li>Role-based member assignments</li>
 *   <li>Multiple coordination formations</li>
 *   <li>Mission progress tracking</li>
 * </ul>
 */
public class DefaultTeam extends DefaultAgentGroup implements Team {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultTeam.class);
    
    private final String mission;
    private final Duration timeout;
    private final TeamFormation formation;
    /**
     * Keyed by agent id. getOrDefault lookups treat a member with no entry as MEMBER, but
     * getMembersWithRole does not return such a member.
     */
    private final ConcurrentHashMap<String, TeamRole> roles;
    private final MissionTracker missionTracker;
    /**
     * Set only by disband, where compareAndSet makes the shutdown steps run at most once even if
     * several threads call it.
     */
    private final AtomicBoolean disbanded;
    
    /**
     * Creates a new Team.
     */
    public DefaultTeam(String id, String name, String description,
                      String mission, Duration timeout, TeamFormation formation,
                      GroupPolicy policy, Map<String, TeamRole> initialRoles) {
        super(id, name, description, policy);
        this.mission = mission;
        this.timeout = timeout;
        this.formation = formation;
        // Copied into a new concurrent map, so later assignRole calls do not write into the
        // caller's map; a null map, key or value throws NullPointerException here.
        this.roles = new ConcurrentHashMap<>(initialRoles);
        // The tracker reuses the group id as its team id, so its events can be matched to this
        // team.
        this.missionTracker = new MissionTracker(id, mission);
        this.disbanded = new AtomicBoolean(false);
    }
    
    // === Mission Management ===
    
    @Override
    public String getMission() {
        return mission;
    }
    
    @Override
    public Duration getTimeout() {
        return timeout;
    }
    
    @Override
    public TeamFormation getFormation() {
        return formation;
    }
    
    @Override
    public MissionTracker getMissionTracker() {
        return missionTracker;
    }
    
    // === Role Management ===
    
    @Override
    public void assignRole(String agentId, TeamRole role) {
        // Roles can only go to current members, as judged by the parent group; assigning again
        // replaces the previous role.
        if (!hasMember(agentId)) {
            throw new IllegalArgumentException("Agent is not a team member: " + agentId);
        }
        roles.put(agentId, role);
        logger.debug("Assigned role {} to agent {} in team {}", role, agentId, getName());
    }
    
    @Override
    public Optional<TeamRole> getRole(String agentId) {
        return Optional.ofNullable(roles.get(agentId));
    }
    
    @Override
    public List<Agent> getMembersWithRole(TeamRole role) {
        // Compares enum constants by identity. Members with no entry in roles are left out even
        // when asking for MEMBER, so a member must be assigned explicitly to appear here.
        return getMembers().stream()
            .filter(a -> roles.get(a.getId()) == role)
            .collect(Collectors.toList());
    }
    
    // === Execution ===
    
    @Override
    public TeamResult execute(String task) {
        return execute(task, Map.of());
    }
    
    @Override
    public TeamResult execute(String task, Map<String, Object> context) {
        // Runs before anything is recorded, so a rejected call throws IllegalStateException to the
        // caller and leaves the tracker untouched.
        ensureActive();
        
        String taskId = UUID.randomUUID().toString();
        Instant startedAt = Instant.now();
        // start only has effect on the first call (PENDING to IN_PROGRESS); later tasks just add
        // to the tracker's counters.
        missionTracker.start();
        missionTracker.taskStarted(taskId, task);
        
        try {
            // A strategy may return a failure result itself or throw; both outcomes end up
            // recorded through taskCompleted.
            TeamResult result = switch (formation) {
                case PARALLEL -> executeParallel(taskId, task, context, startedAt);
                case SEQUENTIAL -> executeSequential(taskId, task, context, startedAt);
                case HIERARCHICAL -> executeHierarchical(taskId, task, context, startedAt);
                case DEBATE -> executeDebate(taskId, task, context, startedAt);
                case ROUND_ROBIN -> executeRoundRobin(taskId, task, context, startedAt);
                case ADAPTIVE -> executeAdaptive(taskId, task, context, startedAt);
            };
            
            missionTracker.taskCompleted(taskId, result);
            return result;
            
        } catch (Exception e) {
            // Any exception from a strategy becomes a failure result with no member outputs, so
            // the only exceptions execute throws come from ensureActive.
            logger.error("Task execution failed in team {}: {}", getName(), e.getMessage());
            TeamResult failResult = TeamResult.failure(taskId, e.getMessage(), 
                Map.of(), formation, startedAt);
            missionTracker.taskCompleted(taskId, failResult);
            return failResult;
        }
    }
    
    @Override
    public CompletableFuture<TeamResult> executeAsync(String task) {
        // supplyAsync without an executor runs on the common ForkJoinPool; an
        // IllegalStateException from ensureActive completes the future exceptionally instead of
        // being thrown here.
        return CompletableFuture.supplyAsync(() -> execute(task));
    }
    
    @Override
    public CompletableFuture<TeamResult> executeAsync(String task, Map<String, Object> context) {
        return CompletableFuture.supplyAsync(() -> execute(task, context));
    }
    
    // === Formation Strategies ===
    
    private TeamResult executeParallel(String taskId, String task, 
                                       Map<String, Object> context, Instant startedAt) {
        // Only members whose role reports participates() take part; a member with no assigned role
        // counts as MEMBER.
        List<Agent> participants = getParticipatingMembers();
        Map<String, TeamResult.MemberOutput> outputs = new ConcurrentHashMap<>();
        
        // Every participant gets the same task at once, with the full team timeout.
        ScatterGather.ScatterResults results = ScatterGather.scatter(task, participants, timeout.toMillis(),
            TimeUnit.MILLISECONDS);
        
        for (ScatterGather.AgentResponse resp : results.responses()) {
            TeamRole role = roles.getOrDefault(resp.agentId(), TeamRole.MEMBER);
            if (resp.success()) {
                outputs.put(resp.agentId(), 
                    TeamResult.MemberOutput.success(resp.agentId(), role, resp.response(), resp.durationMs()));
            } else {
                outputs.put(resp.agentId(), 
                    TeamResult.MemberOutput.failure(resp.agentId(), role, resp.error(), resp.durationMs()));
            }
        }
        
        // Only successful outputs are joined into the final text; failed members stay in outputs
        // for reporting.
        String aggregated = aggregateOutputs(outputs.values().stream()
            .filter(TeamResult.MemberOutput::success)
            .map(TeamResult.MemberOutput::output)
            .collect(Collectors.toList()));
        
        // One success is enough. For example, 1 of 3 succeeding gives success, with that single
        // output as the aggregate. With no participants at all, outputs is empty and the result is
        // "All members failed".
        boolean success = outputs.values().stream().anyMatch(TeamResult.MemberOutput::success);
        
        return success 
            ? TeamResult.success(taskId, aggregated, outputs, formation, startedAt)
            : TeamResult.failure(taskId, "All members failed", outputs, formation, startedAt);
    }
    
    private TeamResult executeSequential(String taskId, String task,
                                        Map<String, Object> context, Instant startedAt) {
        // Members are called one at a time, in getMembers order after the participation filter,
        // and each later member gets the task with the responses before it.
        List<Agent> participants = getParticipatingMembers();
        Map<String, TeamResult.MemberOutput> outputs = new LinkedHashMap<>();
        String currentInput = task;
        // Stays null only when there are no participants; a success result with a null output is
        // then returned.
        String finalOutput = null;
        
        for (Agent agent : participants) {
            long memberStart = System.currentTimeMillis();
            TeamRole role = roles.getOrDefault(agent.getId(), TeamRole.MEMBER);
            
            try {
                // The first agent gets the raw task because outputs is still empty; each later
                // agent gets the earlier outputs plus the original task.
                String prompt = buildSequentialPrompt(currentInput, outputs, agent);
                String response = agent.chat(prompt);
                
                outputs.put(agent.getId(), 
                    TeamResult.MemberOutput.success(agent.getId(), role, response, 
                        System.currentTimeMillis() - memberStart));
                
                finalOutput = response;
                
            } catch (Exception e) {
                outputs.put(agent.getId(), 
                    TeamResult.MemberOutput.failure(agent.getId(), role, e.getMessage(), 
                        System.currentTimeMillis() - memberStart));
                // The first exception ends the chain: the remaining members are never called, and
                // the failing member's output is kept in the result.
                return TeamResult.failure(taskId, "Sequential execution failed at " + agent.getName(),
                    outputs, formation, startedAt);
            }
        }
        
        return TeamResult.success(taskId, finalOutput, outputs, formation, startedAt);
    }
    
    /**
     * Runs three steps in order: the lead decomposes the task, the members work on it, and the
     * lead synthesizes. Only members explicitly assigned MEMBER do the work; other non-lead roles
     * are not contacted.
     */
    private TeamResult executeHierarchical(String taskId, String task,
                                          Map<String, Object> context, Instant startedAt) {
        Optional<Agent> leadOpt = getLead();
        // Without a LEAD member this strategy fails at once, with no outputs and no agent calls.
        if (leadOpt.isEmpty()) {
            return TeamResult.failure(taskId, "No lead assigned for hierarchical execution",
                Map.of(), formation, startedAt);
        }
        
        Agent lead = leadOpt.get();
        List<Agent> members = getMembersWithRole(TeamRole.MEMBER);
        Map<String, TeamResult.MemberOutput> outputs = new HashMap<>();
        
        // Step 1: Lead decomposes the task
        long leadStart = System.currentTimeMillis();
        String decomposition;
        try {
            decomposition = lead.chat(
                "As team lead, decompose this task into subtasks for your team members:\n\n" +
                task + "\n\n" +
                "You have " + members.size() + " team members available."
            );
            outputs.put(lead.getId(), 
                TeamResult.MemberOutput.success(lead.getId(), TeamRole.LEAD, decomposition,
                    System.currentTimeMillis() - leadStart));
        } catch (Exception e) {
            outputs.put(lead.getId(), 
                TeamResult.MemberOutput.failure(lead.getId(), TeamRole.LEAD, e.getMessage(),
                    System.currentTimeMillis() - leadStart));
            return TeamResult.failure(taskId, "Lead decomposition failed", outputs, formation, startedAt);
        }
        
        // Step 2: Members work on their parts
        ScatterGather.ScatterResults memberResults = ScatterGather.scatter(
            "Work on your part of this task:\n\n" + decomposition,
            members, timeout.toMillis() / 2, TimeUnit.MILLISECONDS);
        
        // The scatter above gave members half the team timeout, so 60 s becomes 30 s. Each
        // response, success or failure, is recorded under the member's role.
        for (ScatterGather.AgentResponse resp : memberResults.responses()) {
            TeamRole role = roles.getOrDefault(resp.agentId(), TeamRole.MEMBER);
            if (resp.success()) {
                outputs.put(resp.agentId(), 
                    TeamResult.MemberOutput.success(resp.agentId(), role, resp.response(), resp.durationMs()));
            } else {
                outputs.put(resp.agentId(), 
                    TeamResult.MemberOutput.failure(resp.agentId(), role, resp.error(), resp.durationMs()));
            }
        }
        
        // Step 3: Lead synthesizes results
        String memberOutputs = outputs.entrySet().stream()
            .filter(e -> !e.getKey().equals(lead.getId()))
            .filter(e -> e.getValue().success())
            .map(e -> "Member " + e.getKey() + ":\n" + e.getValue().output())
            .collect(Collectors.joining("\n\n---\n\n"));
        
        // Only successful member outputs, each labelled with its agent id, reach the lead. If
        // every member failed, the lead still synthesizes from an empty list.
        String synthesis;
        try {
            synthesis = lead.chat(
                "Synthesize your team's work into a final response:\n\n" +
                "Original task: " + task + "\n\n" +
                "Team contributions:\n" + memberOutputs
            );
        } catch (Exception e) {
            // The failure result still carries the decomposition and the member outputs; the
            // failed synthesis itself is not added to outputs.
            return TeamResult.failure(taskId, "Lead synthesis failed", outputs, formation, startedAt);
        }
        
        // The lead's recorded member output is the decomposition; the synthesis appears only as
        // the final result text.
        return TeamResult.success(taskId, synthesis, outputs, formation, startedAt);
    }
    
    /**
     * Runs two rounds in which every participant answers, each round with a third of the timeout
     * (60 s gives 20 s per round). The lead then summarizes the shared transcript.
     */
    private TeamResult executeDebate(String taskId, String task,
                                    Map<String, Object> context, Instant startedAt) {
        List<Agent> participants = getParticipatingMembers();
        Map<String, TeamResult.MemberOutput> outputs = new HashMap<>();
        
        // Round 1: Initial positions
        ScatterGather.ScatterResults round1 = ScatterGather.scatter("State your position on: " + task, 
            participants, timeout.toMillis() / 3, TimeUnit.MILLISECONDS);
        
        // The transcript grows across both rounds and is sent in full to round 2 and to the lead.
        StringBuilder debateHistory = new StringBuilder();
        debateHistory.append("Topic: ").append(task).append("\n\n");
        debateHistory.append("Round 1 - Initial Positions:\n");
        
        for (ScatterGather.AgentResponse resp : round1.responses()) {
            // Failed round-1 answers are dropped; round-1 answers never enter outputs, so the
            // member outputs hold only round-2 replies.
            if (resp.success()) {
                debateHistory.append(resp.agentName()).append(": ").append(resp.response()).append("\n\n");
            }
        }
        
        // Round 2: Responses and refinement
        ScatterGather.ScatterResults round2 = ScatterGather.scatter(
            "Review the debate so far and respond to other positions:\n\n" + debateHistory,
            participants, timeout.toMillis() / 3, TimeUnit.MILLISECONDS);
        
        debateHistory.append("\nRound 2 - Responses:\n");
        for (ScatterGather.AgentResponse resp : round2.responses()) {
            if (resp.success()) {
                debateHistory.append(resp.agentName()).append(": ").append(resp.response()).append("\n\n");
                TeamRole role = roles.getOrDefault(resp.agentId(), TeamRole.MEMBER);
                outputs.put(resp.agentId(), 
                    TeamResult.MemberOutput.success(resp.agentId(), role, resp.response(), resp.durationMs()));
            }
        }
        
        // Synthesis by lead, otherwise the raw debate history
        Optional<Agent> lead = getLead();
        String finalOutput;
        if (lead.isPresent()) {
            try {
                finalOutput = lead.get().chat(
                    "Summarize the debate and provide a final conclusion:\n\n" + debateHistory);
            } catch (Exception e) {
                // A lead failure does not fail the debate: a fixed message replaces the summary
                // and the result is still a success.
                finalOutput = "Debate concluded. See individual positions.";
            }
        } else {
            // Without a lead, the full transcript of both rounds is the final output.
            finalOutput = debateHistory.toString();
        }
        
        // Always returns success, because no round's response count is checked.
        return TeamResult.success(taskId, finalOutput, outputs, formation, startedAt);
    }
    
    /**
     * Behaves exactly like SEQUENTIAL, with the same order, prompts and stop-on-first-failure
     * rule.
     */
    private TeamResult executeRoundRobin(String taskId, String task,
                                        Map<String, Object> context, Instant startedAt) {
        // Each member takes a turn, as in sequential execution
        return executeSequential(taskId, task, context, startedAt);
    }
    
    private TeamResult executeAdaptive(String taskId, String task,
                                      Map<String, Object> context, Instant startedAt) {
        // Choose formation based on team size and presence of a lead
        int memberCount = getMembers().size();
        // memberCount above counts every member, whether or not it participates, the lead
        // included.
        boolean hasLead = getLead().isPresent();
        
        // Simple heuristic: use hierarchical for larger teams with a lead
        if (memberCount <= 2) {
            // Teams of two or fewer members always run in parallel, with or without a lead.
            return executeParallel(taskId, task, context, startedAt);
        } else if (hasLead && memberCount > 3) {
            // Reached only with a lead and at least four members. For example, 5 members with a
            // lead go hierarchical, while 3 members with a lead fall through to parallel.
            return executeHierarchical(taskId, task, context, startedAt);
        } else {
            return executeParallel(taskId, task, context, startedAt);
        }
    }
    
    @Override
    public void disband() {
        if (disbanded.compareAndSet(false, true)) {
            // The mission succeeds only if more than half of all started tasks succeeded: 3 of 5
            // (0.6) gives COMPLETED, 1 of 2 (0.5) gives FAILED. A tracker that never started stays
            // PENDING, because complete only leaves IN_PROGRESS.
            missionTracker.complete(missionTracker.getProgress().successRate() > 0.5);
            // Whatever dissolve does, the disbanded flag alone makes ensureActive reject later
            // executions.
            dissolve();
            logger.info("Team {} disbanded", getName());
        }
    }
    
    @Override
    public boolean isMissionComplete() {
        // Also true when the mission failed or was cancelled, not only when it succeeded.
        return missionTracker.isComplete();
    }
    
    @Override
    public boolean isDisbanded() {
        return disbanded.get();
    }
    
    // === Helper Methods ===
    
    private List<Agent> getParticipatingMembers() {
        return getMembers().stream()
            .filter(a -> {
                TeamRole role = roles.getOrDefault(a.getId(), TeamRole.MEMBER);
                return role.participates();
            })
            .collect(Collectors.toList());
    }
    
    private String buildSequentialPrompt(String currentInput, 
                                        Map<String, TeamResult.MemberOutput> previousOutputs,
                                        Agent currentAgent) {
        // Empty only for the first agent, which therefore gets the unmodified task.
        if (previousOutputs.isEmpty()) {
            return currentInput;  // First agent gets original task
        }
        
        StringBuilder prompt = new StringBuilder();
        prompt.append("Previous team members have contributed:\n\n");
        
        for (TeamResult.MemberOutput output : previousOutputs.values()) {
            if (output.success()) {
                prompt.append("---\n").append(output.output()).append("\n");
            }
        }
        
        prompt.append("\n---\nNow add your contribution based on the original task and previous work:\n");
        prompt.append(currentInput);
        
        return prompt.toString();
    }
    
    /**
     * Returns an empty string for no outputs and the single output unchanged for one. For
     * ["a","b"] the result is a, a blank line, three dashes, a blank line, then b.
     */
    private String aggregateOutputs(List<String> outputs) {
        if (outputs.isEmpty()) return "";
        if (outputs.size() == 1) return outputs.get(0);
        
        // Simple concatenation
        return outputs.stream()
            .collect(Collectors.joining("\n\n---\n\n"));
    }
    
    /**
     * Checks the parent group's active flag first, then this team's disbanded flag; either failing
     * gives IllegalStateException.
     */
    private void ensureActive() {
        if (!isActive()) {
            throw new IllegalStateException("Team is not active");
        }
        if (disbanded.get()) {
            throw new IllegalStateException("Team has been disbanded");
        }
    }
    
    @Override
    public String toString() {
        return "Team{id='" + getId() + "', name='" + getName() + 
            "', mission='" + mission + "', formation=" + formation +
            ", members=" + getMemberCount() + 
            ", disbanded=" + disbanded.get() + "}";
    }
}
