/*
 * Tracks the members of one group in a concurrent map keyed by agent id. Each entry is a
 * MemberInfo that is replaced by a derived copy through withHeartbeat, withTaskStarted or
 * withTaskCompleted. register checks the agent against the current policy, takes capabilities from
 * role action names, and takes priority, task limit and role from the class's AgentSpec
 * annotation. unregister and the health sweep remove entries; each join and removal is counted and
 * added to a bounded, newest-first history. A single daemon scheduler thread can run
 * checkAndRemoveUnhealthy periodically, which drops members whose last heartbeat is older than the
 * policy timeout and publishes MEMBER_FAILED on the event bus.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupEventBus;
import com.zalsavan.agents.groups.GroupMemberSpec;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.agents.groups.MembershipManager;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.GroupMember;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of MembershipManager.
 * Provides in-memory membership tracking with health monitoring.
 */
public class DefaultMembershipManager implements MembershipManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMembershipManager.class);
    private static final int MAX_HISTORY = 100;

    private final String groupId;
    /**
     * The AtomicReference lets updatePolicy swap the policy while validation and health checks
     * read it from other threads; each read sees one whole policy object.
     */
    private final AtomicReference<GroupPolicy> policy;
    private final GroupEventBus eventBus;

    private final ConcurrentHashMap<String, MemberInfo> members;
    private final Deque<MembershipHistoryEntry> history;
    private final ScheduledExecutorService scheduler;
    /**
     * Volatile, so start and stop calls made from different threads see the latest scheduled task.
     */
    private volatile ScheduledFuture<?> healthCheckTask;

    // Counters
    private final AtomicInteger totalJoined = new AtomicInteger();
    private final AtomicInteger totalLeft = new AtomicInteger();

    public DefaultMembershipManager(String groupId, GroupPolicy policy, GroupEventBus eventBus) {
        this.groupId = groupId;
        this.policy = new AtomicReference<>(policy);
        this.eventBus = eventBus;
        this.members = new ConcurrentHashMap<>();
        this.history = new ConcurrentLinkedDeque<>();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MembershipManager-" + groupId);
            t.setDaemon(true);
            return t;
        });
    }

    public void updatePolicy(GroupPolicy newPolicy) {
        this.policy.set(newPolicy);
    }

    public Optional<MemberInfo> register(Agent agent) {
        // Validate first
        MembershipValidation validation = validate(agent);
        // The failure reason is dropped here; callers get only an empty Optional.
        if (!validation.valid()) {
            return Optional.empty();
        }

        // Extract capabilities from agent roles
        List<String> capabilities = agent.roles() != null
                ? agent.roles().stream()
                        .flatMap(role -> role.getActions().stream())
                        .map(action -> action.getName())
                        .collect(Collectors.toList())
                : List.of();

        // Extract priority and maxConcurrentTasks from the @AgentSpec group membership
        GroupMemberSpec config = extractGroupMemberSpec(agent);

        MemberInfo info = new MemberInfo(
                agent.getId(),
                agent.getName(),
                capabilities,
                Instant.now(),  // joinedAt
                Instant.now(),  // lastHeartbeat
                MemberHealth.HEALTHY,
                Map.of(),
                config.priority(),
                config.maxConcurrentTasks(),
                0,  // activeTasks
                config.role()
        );

        // put replaces any existing entry; the duplicate check was done earlier in validate.
        members.put(agent.getId(), info);

        totalJoined.incrementAndGet();
        addHistory(agent.getId(), agent.getName(), MembershipAction.JOINED, "Registered");

        logger.debug("Registered member {} with priority={}, maxConcurrentTasks={}",
                agent.getId(), config.priority(), config.maxConcurrentTasks());

        return Optional.of(info);
    }

    /**
     * Extract group member configuration from agent's @AgentSpec annotation.
     */
    private GroupMemberSpec extractGroupMemberSpec(Agent agent) {
        // Reads the annotation from the agent's runtime class. A missing annotation or an empty
        // groups array falls back to GroupMemberSpec.empty().
        Class<?> agentClass = agent.getClass();
        AgentSpec agentMeta = agentClass.getAnnotation(AgentSpec.class);

        if (agentMeta != null) {
            GroupMember groupMember = agentMeta.groups();
            if (groupMember.groups().length > 0) {
                return GroupMemberSpec.from(groupMember);
            }
        }

        return GroupMemberSpec.empty();
    }

    public boolean unregister(String agentId, String reason) {
        // Removing first ties the counter and history entry to an actual departure; an unknown or
        // already removed id returns false with no side effects. Unlike the health sweep, this
        // publishes no event.
        MemberInfo removed = members.remove(agentId);
        if (removed == null) {
            return false;
        }

        totalLeft.incrementAndGet();
        addHistory(agentId, removed.agentName(), MembershipAction.LEFT, reason);

        return true;
    }

    public MembershipValidation validate(Agent agent) {
        // The checks stop at the first failure, in this order: null agent, blank id, existing
        // membership, then the policy's limit tested against the current member count.
        if (agent == null) {
            return MembershipValidation.failure("Agent is null");
        }

        if (agent.getId() == null || agent.getId().isBlank()) {
            return MembershipValidation.failure("Agent ID is required");
        }

        if (members.containsKey(agent.getId())) {
            return MembershipValidation.failure("Agent already a member");
        }

        GroupPolicy currentPolicy = policy.get();
        if (!currentPolicy.canAddMember(members.size())) {
            return MembershipValidation.failure("Maximum members reached");
        }

        return MembershipValidation.success();
    }

    public boolean heartbeat(String agentId) {
        MemberInfo current = members.get(agentId);
        if (current == null) {
            return false;
        }

        // computeIfPresent returns null if the member was removed after the get above, and that
        // case reports false.
        return members.computeIfPresent(agentId, (id, m) -> m.withHeartbeat(Instant.now())) != null;
    }

    public Optional<MemberHealth> getHealth(String agentId) {
        return Optional.ofNullable(members.get(agentId))
                .map(MemberInfo::health);
    }

    public List<MemberInfo> getUnhealthyMembers() {
        // Example: with a 30s timeout at time T, the cutoff is T-30s. A member last heard at T-31s
        // is listed; one heard exactly at T-30s is not, because isBefore is strict.
        Duration timeout = policy.get().memberTimeout();
        Instant cutoff = Instant.now().minus(timeout);

        return members.values().stream()
                .filter(m -> m.lastHeartbeat().isBefore(cutoff))
                .collect(Collectors.toList());
    }

    public int checkAndRemoveUnhealthy() {
        List<MemberInfo> unhealthy = getUnhealthyMembers();

        for (MemberInfo member : unhealthy) {
            // Skips a member that was removed or sent a heartbeat since the check read it.
            if (!members.remove(member.agentId(), member)) {
                continue;
            }
            // The counter, history entry and event follow only a removal made here, so a
            // concurrent unregister of the same member is not counted twice.
            totalLeft.incrementAndGet();
            addHistory(member.agentId(), member.agentName(),
                    MembershipAction.REMOVED_UNHEALTHY, "Health check failed");

            // Publish event
            eventBus.publish(GroupEvent.builder()
                    .type(GroupEvent.Type.MEMBER_FAILED)
                    .groupId(groupId)
                    .sourceAgentId(member.agentId())
                    .payload(member)
                    .build());
        }

        return unhealthy.size();
    }

    public void startHealthCheck(Duration interval) {
        // Cancels any earlier schedule first, so at most one sweep schedule is active.
        stopHealthCheck();

        // The first sweep runs one interval after start. An interval under one millisecond makes
        // scheduleAtFixedRate throw IllegalArgumentException, and if a sweep throws, the executor
        // suppresses all later runs.
        healthCheckTask = scheduler.scheduleAtFixedRate(
                this::checkAndRemoveUnhealthy,
                interval.toMillis(),
                interval.toMillis(),
                TimeUnit.MILLISECONDS
        );

        logger.debug("Health check started for group {} with interval {}", groupId, interval);
    }

    public void stopHealthCheck() {
        if (healthCheckTask != null) {
            // Passing false lets a sweep already in progress finish instead of interrupting it.
            healthCheckTask.cancel(false);
            healthCheckTask = null;
        }
    }

    // -------------------------------------------------------------------------
    // Task Tracking Methods
    // -------------------------------------------------------------------------

    /**
     * Record that a task has been assigned to an agent.
     * Increments the active task count if the agent hasn't reached its limit.
     *
     * @param agentId The agent receiving the task
     * @return true if task was recorded, false if the agent is unknown or at capacity
     */
    public boolean recordTaskStart(String agentId) {
        MemberInfo current = members.get(agentId);
        if (current == null) {
            return false;
        }

        // Capacity is decided by MemberInfo.canAcceptTask; a refused agent is logged and no state
        // changes.
        if (!current.canAcceptTask()) {
            logger.warn("Agent {} cannot accept task: already at max concurrent tasks ({})",
                    agentId, current.maxConcurrentTasks());
            return false;
        }

        // Increment activeTasks; if the entry changed since it was read, read and check it again
        if (!members.replace(agentId, current, current.withTaskStarted())) {
            return recordTaskStart(agentId);
        }
        logger.debug("Task started for agent {}: activeTasks now {}", agentId, current.activeTasks() + 1);
        return true;
    }

    /**
     * Record that a task has completed for an agent.
     * Decrements the active task count.
     *
     * @param agentId The agent that completed the task
     * @return true if updated successfully
     */
    public boolean recordTaskComplete(String agentId) {
        MemberInfo current = members.get(agentId);
        if (current == null) {
            return false;
        }

        // No compare-and-retry is needed here, because computeIfPresent applies withTaskCompleted
        // atomically to whatever entry is current.
        members.computeIfPresent(agentId, (id, m) -> m.withTaskCompleted());
        logger.debug("Task completed for agent {}: activeTasks now {}",
                agentId, Math.max(0, current.activeTasks() - 1));
        return true;
    }

    /**
     * Get all members that can currently accept tasks, sorted by priority (highest first).
     * Only returns healthy members with available task slots.
     *
     * @return Ordered list of available members (priority descending)
     */
    public List<MemberInfo> getAvailableMembers() {
        // Sorts by descending priority with Integer.compare, which avoids subtraction overflow;
        // for example, priorities 1, 5, 3 come out as 5, 3, 1. Ties keep the map's unspecified
        // iteration order.
        return members.values().stream()
                .filter(MemberInfo::isHealthy)
                .filter(MemberInfo::canAcceptTask)
                .sorted((a, b) -> Integer.compare(b.priority(), a.priority()))
                .collect(Collectors.toList());
    }

    /**
     * Get available members filtered by capability.
     *
     * @param capability The required capability
     * @return Ordered list of available members with the capability
     */
    public List<MemberInfo> getAvailableMembersWithCapability(String capability) {
        // Uses the same ordering as getAvailableMembers, limited to members whose capability list
        // contains the exact string.
        return members.values().stream()
                .filter(MemberInfo::isHealthy)
                .filter(MemberInfo::canAcceptTask)
                .filter(m -> m.capabilities().contains(capability))
                .sorted((a, b) -> Integer.compare(b.priority(), a.priority()))
                .collect(Collectors.toList());
    }

    @Override
    public List<MemberInfo> getMembers() {
        // Returns a snapshot copy, so later changes to the map do not show up in the returned
        // list.
        return new ArrayList<>(members.values());
    }

    public Optional<MemberInfo> getMember(String agentId) {
        return Optional.ofNullable(members.get(agentId));
    }

    public List<MemberInfo> findByCapability(String capability) {
        return members.values().stream()
                .filter(m -> m.capabilities().contains(capability))
                .collect(Collectors.toList());
    }

    public int getMemberCount() {
        return members.size();
    }

    public MembershipStats getStats() {
        // Working from one snapshot keeps the healthy and unhealthy counts summing to the listed
        // size.
        List<MemberInfo> memberList = getMembers();

        int healthyCount = (int) memberList.stream()
                .filter(MemberInfo::isHealthy)
                .count();

        int unhealthyCount = memberList.size() - healthyCount;

        // For an empty group both keep these defaults: ZERO for the average and null for the
        // oldest join time.
        Duration avgDuration = Duration.ZERO;
        Instant oldest = null;

        for (MemberInfo m : memberList) {
            if (oldest == null || m.joinedAt().isBefore(oldest)) {
                oldest = m.joinedAt();
            }
        }

        if (!memberList.isEmpty()) {
            long totalSeconds = memberList.stream()
                    .mapToLong(m -> m.getMembershipDuration().getSeconds())
                    .sum();
            // Integer division over whole seconds; memberships of 10s and 15s give 25 / 2 = 12s.
            avgDuration = Duration.ofSeconds(totalSeconds / memberList.size());
        }

        return new MembershipStats(
                memberList.size(),
                totalJoined.get(),
                totalLeft.get(),
                healthyCount,
                unhealthyCount,
                avgDuration,
                oldest
        );
    }

    public List<MembershipHistoryEntry> getHistory(int limit) {
        return history.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    private void addHistory(String agentId, String agentName, MembershipAction action, String reason) {
        history.addFirst(new MembershipHistoryEntry(
                agentId, agentName, action, reason, Instant.now()));

        // Entries are added at the head, so trimming from the tail keeps the latest 100 entries.
        while (history.size() > MAX_HISTORY) {
            history.removeLast();
        }
    }
}
