/*
 * Keeps a set of agents keyed by agent id and moves them through a lifecycle: FORMING, then FORMED
 * once the policy's minimum is met, ACTIVE after start, STOPPED after stop, and DISSOLVED after
 * dissolve. Each membership, policy and lifecycle change is published on the group's own event
 * bus, and membership and lifecycle changes also go to registered listeners. The membership
 * manager is kept in step with the members map and supplies the availability, capability and
 * task-count data that task assignment uses. Messaging, leader election and task assignment need
 * the ACTIVE state, while membership and policy changes only reject a dissolved group.
 */
package com.zalsavan.coordination.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupEventBus;
import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.agents.groups.GroupLifecycleListener;
import com.zalsavan.agents.groups.GroupMetrics;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.agents.groups.GroupPolicyViolationException;
import com.zalsavan.agents.groups.GroupTask;
import com.zalsavan.agents.groups.LeaderElectionStrategy;
import com.zalsavan.agents.groups.MembershipListener;
import com.zalsavan.agents.groups.MembershipManager;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.coordination.ScatterGather;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link AgentGroup}.
 *
 * Thread-safe with ConcurrentHashMap for membership,
 * atomic references for state, and CopyOnWriteArrayList for listeners.
 */
public class DefaultAgentGroup implements AgentGroup {

    private static final Logger logger = LoggerFactory.getLogger(DefaultAgentGroup.class);

    private final String id;
    private final String name;
    private final String description;
    /**
     * Held in an AtomicReference so setPolicy can swap it while other threads read it; methods
     * that need several policy values read it once into a local.
     */
    private final AtomicReference<GroupPolicy> policy;
    /**
     * Changed either unconditionally by transitionTo or by compare-and-set in
     * transitionIfExpected.
     */
    private final AtomicReference<GroupLifecycle> lifecycle;

    // Membership
    private final ConcurrentHashMap<String, Agent> members;
    /**
     * Stays null until electLeader gets a non-null result, and is reset to null when that agent is
     * removed.
     */
    private final AtomicReference<Agent> leader;
    /**
     * Shared cursor for ROUND_ROBIN selection, kept in range by taking it modulo the candidate
     * count on each use.
     */
    private final AtomicInteger roundRobinIndex;

    // Components
    private final DefaultGroupEventBus eventBus;
    /**
     * Built with the same initial policy as the group; setPolicy pushes later policies to it so
     * validation and health checks follow the current policy.
     */
    private final DefaultMembershipManager membershipManager;
    private final GroupMetricsCollector metricsCollector;

    // Listeners
    private final CopyOnWriteArrayList<GroupLifecycleListener> lifecycleListeners;
    private final CopyOnWriteArrayList<MembershipListener> membershipListeners;

    /**
     * Only wires components together; the event bus and the health check are started later by
     * start, and the group begins in FORMING with no members and no leader.
     */
    public DefaultAgentGroup(String id, String name, String description, GroupPolicy policy) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.policy = new AtomicReference<>(policy);
        this.lifecycle = new AtomicReference<>(GroupLifecycle.FORMING);

        this.members = new ConcurrentHashMap<>();
        this.leader = new AtomicReference<>();
        this.roundRobinIndex = new AtomicInteger(0);

        this.eventBus = new DefaultGroupEventBus(id);
        this.membershipManager = new DefaultMembershipManager(id, policy, eventBus);
        this.metricsCollector = new GroupMetricsCollector();

        this.lifecycleListeners = new CopyOnWriteArrayList<>();
        this.membershipListeners = new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------
    //  Identity
    // ------------------------------------------------------------------

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The description may be null, so it is returned wrapped.
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    // ------------------------------------------------------------------
    //  Policy
    // ------------------------------------------------------------------

    public GroupPolicy getPolicy() {
        return policy.get();
    }

    /**
     * Allowed in any state except DISSOLVED, including ACTIVE. The group swaps the policy first,
     * then passes it to the membership manager, then publishes POLICY_CHANGED with the new policy
     * as payload and the previous one under "oldPolicy".
     */
    public void setPolicy(GroupPolicy newPolicy) {
        ensureNotDissolved();
        GroupPolicy oldPolicy = policy.getAndSet(newPolicy);
        membershipManager.updatePolicy(newPolicy);

        eventBus.publish(GroupEvent.builder()
                .type(GroupEvent.Type.POLICY_CHANGED)
                .groupId(id)
                .payload(newPolicy)
                .metadata(Map.of("oldPolicy", oldPolicy))
                .build());
    }

    // ------------------------------------------------------------------
    //  Membership
    // ------------------------------------------------------------------

    @Override
    public List<Agent> getMembers() {
        // Returns a snapshot copy, so later joins and removals do not show up in a list already
        // handed out.
        return List.copyOf(members.values());
    }

    /**
     * Lifecycle checks run before the lock, and capacity, validation and insertion run under it. A
     * capacity breach throws, while a failed validation or a duplicate id only returns false.
     */
    public boolean addMember(Agent agent) {
        ensureNotDissolved();
        ensureCanAcceptMembers();

        // The policy is read once before locking, so an add that overlaps a setPolicy call checks
        // capacity and minimum against the older policy.
        GroupPolicy currentPolicy = policy.get();
        // The size check and the insert run under one lock, so concurrent adds cannot pass the
        // maximum together.
        synchronized (members) {
            if (!currentPolicy.canAddMember(members.size())) {
                throw new GroupPolicyViolationException(id,
                    "Maximum members reached: " + currentPolicy.maxMembers());
            }

            MembershipManager.MembershipValidation validation = membershipManager.validate(agent);
            if (!validation.valid()) {
                logger.warn("Agent {} rejected: {}", agent.getId(), validation.reason());
                return false;
            }

            // putIfAbsent keeps the first agent registered under an id; a second agent with the
            // same id returns false with no registration, event or listener call.
            Agent existing = members.putIfAbsent(agent.getId(), agent);
            if (existing != null) {
                return false;
            }
        }

        // Registration, the event and the listener calls happen outside the lock, so listeners on
        // different threads may see joins in a different order than the inserts.
        membershipManager.register(agent);
        eventBus.publish(GroupEvent.memberJoined(id, agent));

        for (MembershipListener listener : membershipListeners) {
            listener.onMemberJoined(id, agent);
        }

        logger.info("Agent {} joined group {}", agent.getId(), name);

        // Check if group is now formed
        if (currentPolicy.hasMinimumMembers(members.size())) {
            // Compare-and-set moves only FORMING to FORMED. In any other state, such as ACTIVE or
            // STOPPED, reaching the minimum leaves the lifecycle unchanged.
            transitionIfExpected(GroupLifecycle.FORMING, GroupLifecycle.FORMED);
        }

        return true;
    }

    /**
     * Takes no lock and checks no minimum, so an ACTIVE group can drop below the policy minimum
     * without any lifecycle change. An unknown id returns false and fires nothing.
     */
    @Override
    public boolean removeMember(String agentId) {
        ensureNotDissolved();

        Agent removed = members.remove(agentId);
        if (removed == null) {
            return false;
        }

        // The manager is told "Explicit removal", while the event and listeners get "Removed".
        membershipManager.unregister(agentId, "Explicit removal");
        eventBus.publish(GroupEvent.memberLeft(id, agentId, "Removed"));

        for (MembershipListener listener : membershipListeners) {
            listener.onMemberLeft(id, agentId, "Removed");
        }

        // Clear leader if removed
        if (leader.get() != null && leader.get().getId().equals(agentId)) {
            leader.set(null);
        }

        logger.info("Agent {} left group {}", agentId, name);
        return true;
    }

    public boolean hasMember(String agentId) {
        return members.containsKey(agentId);
    }

    @Override
    public Optional<Agent> getMember(String agentId) {
        return Optional.ofNullable(members.get(agentId));
    }

    /**
     * The predicate is run over the live map values, and the matches are collected into a new
     * list.
     */
    public List<Agent> findMembers(Predicate<Agent> predicate) {
        return members.values().stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------
    //  Lifecycle
    // ------------------------------------------------------------------

    @Override
    public GroupLifecycle getLifecycle() {
        return lifecycle.get();
    }

    /**
     * Allowed from FORMED or from STOPPED, which makes a restart possible. The minimum is checked
     * again because members may have been removed after FORMED. The bus and the health check with
     * the policy's member timeout are started before the move to ACTIVE, so ACTIVE listeners see a
     * running bus.
     */
    public void start() {
        GroupLifecycle current = lifecycle.get();
        if (current != GroupLifecycle.FORMED && current != GroupLifecycle.STOPPED) {
            throw new IllegalStateException("Cannot start from state: " + current);
        }

        GroupPolicy currentPolicy = policy.get();
        if (!currentPolicy.hasMinimumMembers(members.size())) {
            throw new GroupPolicyViolationException(id,
                "Minimum members not met. Required: " + currentPolicy.minMembers()
                    + ", Current: " + members.size());
        }

        metricsCollector.recordStart();
        eventBus.start();
        membershipManager.startHealthCheck(currentPolicy.memberTimeout());

        transitionTo(GroupLifecycle.ACTIVE);
        for (GroupLifecycleListener listener : lifecycleListeners) {
            listener.onGroupStarted(id);
        }

        logger.info("Group {} started with {} members", name, members.size());
    }

    /**
     * Does nothing unless the group is ACTIVE. It passes through STOPPING, so listeners see two
     * transitions, and health checks and the bus are stopped in between.
     */
    public void stop() {
        if (lifecycle.get() != GroupLifecycle.ACTIVE) {
            return;
        }

        transitionTo(GroupLifecycle.STOPPING);

        // Stop health monitoring
        membershipManager.stopHealthCheck();
        eventBus.stop();

        transitionTo(GroupLifecycle.STOPPED);
        for (GroupLifecycleListener listener : lifecycleListeners) {
            listener.onGroupStopped(id);
        }

        logger.info("Group {} stopped", name);
    }

    /**
     * Delegates to stop, so it also does nothing unless the group is ACTIVE.
     */
    public void stopNow() {
        stop(); // In this implementation, same as graceful stop
    }

    /**
     * Works from any state except DISSOLVED. Members are removed while in DISSOLVING, which still
     * passes ensureNotDissolved, so each removal fires its usual event and listener calls before
     * the bus is cleared.
     */
    public void dissolve() {
        if (lifecycle.get() == GroupLifecycle.DISSOLVED) {
            return;
        }

        transitionTo(GroupLifecycle.DISSOLVING);

        // Remove all members
        for (String agentId : new ArrayList<>(members.keySet())) {
            // Ids are copied first, so removal iterates a fixed list rather than the map being
            // changed.
            removeMember(agentId);
        }

        // Cleanup
        membershipManager.stopHealthCheck();
        // The bus is cleared before it is stopped, and the DISSOLVED transition is published on it
        // afterwards.
        eventBus.clear();
        eventBus.stop();

        transitionTo(GroupLifecycle.DISSOLVED);
        for (GroupLifecycleListener listener : lifecycleListeners) {
            listener.onGroupDissolved(id);
        }

        logger.info("Group {} dissolved", name);
    }

    // ------------------------------------------------------------------
    //  Communication
    // ------------------------------------------------------------------

    public GroupEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Delivers to each member in turn on the caller's thread. An exception from one agent is
     * logged and does not stop delivery to the rest. The whole broadcast counts as one message in
     * metrics, while scatter counts one per member.
     */
    public void broadcast(AgentMessage message) {
        ensureActive();
        metricsCollector.recordMessageExchanged();

        for (Agent agent : members.values()) {
            try {
                agent.handleMessage(message);
            } catch (Exception e) {
                logger.error("Error broadcasting to agent {}: {}", agent.getId(), e.getMessage());
            }
        }
    }

    /**
     * Uses the current policy's scatter timeout.
     */
    public Map<String, String> scatter(String prompt) {
        return scatter(prompt, policy.get().scatterTimeout());
    }

    /**
     * Only responses marked successful are kept, keyed by agent id, so an agent that failed is
     * simply absent from the map. For example, with three members and one failure, the result has
     * two entries.
     */
    public Map<String, String> scatter(String prompt, Duration timeout) {
        ensureActive();
        metricsCollector.recordMessagesExchanged(members.size());

        List<Agent> memberList = new ArrayList<>(members.values());
        ScatterGather.ScatterResults results = ScatterGather.scatter(
                prompt, memberList,
                timeout.toMillis(), TimeUnit.MILLISECONDS);

        return results.responses().stream()
                .filter(ScatterGather.AgentResponse::success)
                .collect(Collectors.toMap(
                    ScatterGather.AgentResponse::agentId,
                    ScatterGather.AgentResponse::response));
    }

    /**
     * supplyAsync with no executor runs on the common ForkJoinPool. The ACTIVE check runs inside
     * the task, so a non-active group gives an exceptionally completed future instead of an
     * exception from this call.
     */
    public CompletableFuture<Map<String, String>> scatterAsync(String prompt) {
        return CompletableFuture.supplyAsync(() -> scatter(prompt));
    }

    // ------------------------------------------------------------------
    //  Health & Election
    // ------------------------------------------------------------------

    public MembershipManager getMembershipManager() {
        return membershipManager;
    }

    public Optional<Agent> electLeader() {
        return electLeader(policy.get().electionStrategy());
    }

    /**
     * A null result from the strategy leaves any current leader in place, records nothing, and
     * returns empty.
     */
    public Optional<Agent> electLeader(LeaderElectionStrategy strategy) {
        ensureActive();
        List<Agent> memberList = new ArrayList<>(members.values());
        Agent elected = strategy.elect(memberList);

        if (elected != null) {
            leader.set(elected);
            metricsCollector.recordLeaderElection();

            eventBus.publish(GroupEvent.leaderElected(id, elected));
            for (MembershipListener listener : membershipListeners) {
                listener.onLeaderElected(id, elected);
            }

            logger.info("Leader elected in group {}: {}", name, elected.getName());
        }

        return Optional.ofNullable(elected);
    }

    @Override
    public Optional<Agent> getLeader() {
        return Optional.ofNullable(leader.get());
    }

    // ------------------------------------------------------------------
    //  Task Assignment
    // ------------------------------------------------------------------

    public Optional<Agent> assignTask(GroupTask task) {
        ensureActive();

        // Find available members with required capabilities
        List<MembershipManager.MemberInfo> availableMembers;
        // Collects available members for each required capability, drops repeats by equality, and
        // keeps only those that have every required capability. For example, with {a, b} required,
        // a member with only a is found but filtered out, and a member with both is found twice
        // but kept once.
        if (task.hasRequirements() && !task.requiredCapabilities().isEmpty()) {
            // Collect members with any required capability, then keep those that have all of them
            availableMembers = task.requiredCapabilities().stream()
                    .flatMap(cap -> membershipManager.getAvailableMembersWithCapability(cap).stream())
                    .distinct()
                    .filter(member -> member.capabilities().containsAll(task.requiredCapabilities()))
                    .collect(Collectors.toList());
        } else {
            availableMembers = membershipManager.getAvailableMembers();
        }

        // Finding no suitable member counts as a failed task in metrics.
        if (availableMembers.isEmpty()) {
            metricsCollector.recordTaskFailed();
            logger.debug("No available members for task assignment in group {}", name);
            return Optional.empty();
        }

        // Select member based on strategy
        MembershipManager.MemberInfo selectedMember = selectMember(availableMembers);
        // The map lookup guards against an id the manager still lists that the members map no
        // longer holds, and that case also counts as a failed task.
        Agent assignee = members.get(selectedMember.agentId());

        if (assignee == null) {
            metricsCollector.recordTaskFailed();
            return Optional.empty();
        }

        // Update task tracking
        membershipManager.recordTaskStart(assignee.getId());

        // The task start is recorded before this event. Each assignment should later be matched by
        // notifyTaskComplete or notifyTaskFailed so the member's active count comes back down.
        eventBus.publish(GroupEvent.taskAssigned(id, task, assignee.getId()));

        // One is added because the member info was read before recordTaskStart ran.
        logger.debug("Task assigned to {} (priority={}, activeTasks={}/{})",
            assignee.getId(),
            selectedMember.priority(),
            selectedMember.activeTasks() + 1,
            selectedMember.maxConcurrentTasks());

        return Optional.of(assignee);
    }

    /**
     * Notify group that a task was completed by an agent.
     */
    public void notifyTaskComplete(String agentId) {
        // Both notify methods lower the member's task count the same way and differ only in the
        // metric recorded. Neither checks the lifecycle or membership.
        membershipManager.recordTaskComplete(agentId);
        metricsCollector.recordTaskCompleted();
    }

    /**
     * Notify group that a task failed for an agent.
     */
    public void notifyTaskFailed(String agentId) {
        membershipManager.recordTaskComplete(agentId);
        metricsCollector.recordTaskFailed();
    }

    /**
     * Without requirements, every member qualifies. Otherwise, an agent qualifies only if the
     * action names from all its roles include every required capability, and null roles count as
     * having no actions.
     */
    private List<Agent> findSuitableCandidates(GroupTask task) {
        if (!task.hasRequirements()) {
            return new ArrayList<>(members.values());
        }

        return members.values().stream()
                .filter(agent -> {
                    // Check if agent has the required roles/capabilities
                    List<String> agentActions = agent.roles() != null
                        ? agent.roles().stream()
                            .flatMap(role -> role.getActions().stream())
                            .map(action -> action.getName())
                            .collect(Collectors.toList())
                        : List.of();

                    return agentActions.containsAll(task.requiredCapabilities());
                })
                .collect(Collectors.toList());
    }

    /**
     * The candidate list must not be empty; assignTask returns early when it is.
     */
    private MembershipManager.MemberInfo selectMember(List<MembershipManager.MemberInfo> candidates) {
        return switch (policy.get().selectionStrategy()) {
            case ROUND_ROBIN -> {
                // Example: with a stored cursor of 4 and 3 candidates, it returns 4, stores
                // (4+1)%3 = 2, and selects index 4%3 = 1. The second modulo covers a cursor left
                // over from a longer list.
                int index = roundRobinIndex.getAndUpdate(i -> (i + 1) % candidates.size());
                yield candidates.get(index % candidates.size());
            }
            case RANDOM ->
                candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
            // Picks the leader if it is among the candidates, otherwise the first candidate, so
            // tasks are still assigned when the leader is busy or absent.
            case LEADER_ONLY -> {
                Agent currentLeader = leader.get();
                yield currentLeader != null
                    ? candidates.stream()
                        .filter(m -> m.agentId().equals(currentLeader.getId()))
                        .findFirst()
                        .orElse(candidates.get(0))
                    : candidates.get(0);
            }
            // Takes the first candidate in the order the membership manager returned.
            case PRIORITY ->
                candidates.get(0);
            default -> candidates.get(0);
        };
    }

    // ------------------------------------------------------------------
    //  Observability
    // ------------------------------------------------------------------

    public GroupMetrics getMetrics() {
        // Combines the collector's counters with a live member count, the current state and the
        // membership manager.
        return metricsCollector.collect(id, members.size(), lifecycle.get(), membershipManager);
    }

    // ------------------------------------------------------------------
    //  Listeners
    // ------------------------------------------------------------------

    public void addLifecycleListener(GroupLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(GroupLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addMembershipListener(MembershipListener listener) {
        membershipListeners.add(listener);
    }

    public void removeMembershipListener(MembershipListener listener) {
        membershipListeners.remove(listener);
    }

    // ------------------------------------------------------------------
    //  Internal
    // ------------------------------------------------------------------

    private void transitionTo(GroupLifecycle newState) {
        // getAndSet records the state actually replaced, so the event shows the real previous
        // state even when it was not the one the caller checked.
        GroupLifecycle oldState = lifecycle.getAndSet(newState);
        eventBus.publish(GroupEvent.lifecycleChanged(id, oldState, newState));

        for (GroupLifecycleListener listener : lifecycleListeners) {
            listener.onLifecycleChanged(id, oldState, newState);
        }

        logger.debug("Group {} transitioned: {} -> {}", name, oldState, newState);
    }

    /**
     * Returns false, and publishes and notifies nothing, when another thread has already moved the
     * state away from the expected one.
     */
    private boolean transitionIfExpected(GroupLifecycle expected, GroupLifecycle newState) {
        if (lifecycle.compareAndSet(expected, newState)) {
            eventBus.publish(GroupEvent.lifecycleChanged(id, expected, newState));
            for (GroupLifecycleListener listener : lifecycleListeners) {
                listener.onLifecycleChanged(id, expected, newState);
            }
            logger.debug("Group {} transitioned (CAS): {} -> {}", name, expected, newState);
            return true;
        }
        return false;
    }

    private void ensureNotDissolved() {
        if (lifecycle.get() == GroupLifecycle.DISSOLVED) {
            throw new IllegalStateException("Group is dissolved");
        }
    }

    private void ensureActive() {
        if (lifecycle.get() != GroupLifecycle.ACTIVE) {
            throw new IllegalStateException("Group is not active: " + lifecycle.get());
        }
    }

    /**
     * The state must accept members, and adding to an ACTIVE group also requires the policy to
     * allow dynamic membership.
     */
    private void ensureCanAcceptMembers() {
        if (!lifecycle.get().canAcceptMembers()) {
            throw new IllegalStateException("Group cannot accept members in state: " + lifecycle.get());
        }

        GroupPolicy currentPolicy = policy.get();
        if (!currentPolicy.allowDynamicMembership() && lifecycle.get() == GroupLifecycle.ACTIVE) {
            throw new GroupPolicyViolationException(id, "Dynamic membership not allowed");
        }
    }

    @Override
    public String toString() {
        return "AgentGroup{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", members=" + members.size() +
                ", lifecycle=" + lifecycle.get() +
                '}';
    }
}
