package com.zalsavan.coordination.observability;

import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupEventBus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes multi-agent systems by listening to group events and building interaction graphs.
 *
 * <p>The {@code MultiAgentObserver} subscribes to a {@link GroupEventBus} and collects
 * all events, building an {@link InteractionGraph} that represents agent
 * interactions. It also maintains a complete event log for post-hoc analysis.
 *
 * <p>Example usage:
 * <pre>{@code
 * GroupEventBus eventBus = GroupEventBus.create();
 * MultiAgentObserver observer = new MultiAgentObserver("team-group-1");
 * observer.observe(eventBus);
 *
 * // After events are processed...
 * InteractionGraph graph = observer.getInteractionGraph();
 * List<GroupEvent> events = observer.getEventLog();
 *
 * // Clean up
 * observer.detach(eventBus);
 * }</pre>
 *
 */
public class MultiAgentObserver {

    private static final Logger logger = LoggerFactory.getLogger(MultiAgentObserver.class);

    private final String groupId;
    private final InteractionGraph graph;
    private final List<GroupEvent> eventLog;
    private volatile String subscriptionId;
    private volatile GroupEventBus observedBus;
    private volatile Instant startedAt;

    /**
     * Creates a new MultiAgentObserver for the specified group.
     *
     * @param groupId the ID of the group to observe
     */
    public MultiAgentObserver(String groupId) {
        this.groupId = Objects.requireNonNull(groupId, "groupId required");
        this.graph = new InteractionGraph();
        this.eventLog = new CopyOnWriteArrayList<>();
    }

    /**
     * Starts observing events from the given event bus.
     *
     * <p>This method subscribes to the event bus and begins collecting events.
     * If already observing, the current subscription is first removed via
     * {@link #detach(GroupEventBus)} on the bus it was made on.
     *
     * @param eventBus the event bus to observe, must not be null
     * @throws NullPointerException if eventBus is null
     */
    public void observe(GroupEventBus eventBus) {
        Objects.requireNonNull(eventBus, "eventBus required");

        if (subscriptionId != null) {
            logger.debug("Already observing, detaching first");
            detach(observedBus);
        }

        startedAt = Instant.now();
        observedBus = eventBus;
        subscriptionId = eventBus.subscribe(this::handleEvent);

        logger.debug("Observer attached to group '{}' with subscription '{}'",
                groupId, subscriptionId);
    }

    /**
     * Stops observing events from the given event bus.
     *
     * <p>This method removes the subscription to the event bus. The collected
     * data (graph and event log) is preserved.
     *
     * @param eventBus the event bus to detach from, must not be null
     * @throws NullPointerException if eventBus is null
     */
    public void detach(GroupEventBus eventBus) {
        Objects.requireNonNull(eventBus, "eventBus required");

        if (subscriptionId != null) {
            eventBus.unsubscribe(subscriptionId);
            logger.debug("Observer detached from group '{}', subscription '{}'",
                    groupId, subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Returns the interaction graph built from observed events.
     *
     * <p>The graph represents agents as nodes and interactions as edges,
     * with edge weights indicating interaction frequency.
     *
     * @return the interaction graph
     */
    public InteractionGraph getInteractionGraph() {
        return graph;
    }

    /**
     * Returns the complete event log.
     *
     * <p>The list is an unmodifiable snapshot of all events observed since
     * the last clear.
     *
     * @return unmodifiable list of events
     */
    public List<GroupEvent> getEventLog() {
        return Collections.unmodifiableList(new ArrayList<>(eventLog));
    }

    /**
     * Returns all events of a specific type.
     *
     * @param type the event type to filter
     * @return list of matching events
     */
    public List<GroupEvent> getEvents(GroupEvent.Type type) {
        Objects.requireNonNull(type, "type required");
        return eventLog.stream()
                .filter(e -> e.type() == type)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns all events involving a specific agent.
     *
     * <p>Matches events where the agent is either the source or target.
     *
     * @param agentId the agent ID to filter
     * @return list of matching events
     */
    public List<GroupEvent> getEventsForAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");
        return eventLog.stream()
                .filter(e -> agentId.equals(e.sourceAgentId())
                        || agentId.equals(e.targetAgentId()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Clears all collected data.
     *
     * <p>Resets the interaction graph and event log. Does not affect
     * the event bus subscription.
     */
    public void clear() {
        eventLog.clear();
        graph.clear();
        startedAt = Instant.now();
        logger.debug("Observer data cleared for group '{}'", groupId);
    }

    /**
     * Returns a summary of the observation session.
     *
     * @return summary statistics
     */
    public ObservationSummary getSummary() {
        Map<GroupEvent.Type, Integer> eventCounts = new LinkedHashMap<>();
        for (GroupEvent event : eventLog) {
            eventCounts.merge(event.type(), 1, Integer::sum);
        }

        Instant start = startedAt != null ? startedAt : Instant.now();
        Duration duration = Duration.between(start, Instant.now());

        return new ObservationSummary(
                groupId,
                eventLog.size(),
                Collections.unmodifiableMap(eventCounts),
                // the group's own node (from task assignments) is no agent
                graph.hasNode(groupId) ? graph.nodeCount() - 1 : graph.nodeCount(),
                duration,
                start
        );
    }

    /**
     * Summary statistics for an observation session.
     *
     * @param groupId the observed group ID
     * @param totalEvents total number of events collected
     * @param eventCounts count of events by type
     * @param uniqueAgents number of unique agents involved
     * @param observationDuration how long observation has run
     * @param startedAt when observation started
     */
    public record ObservationSummary(
            String groupId,
            int totalEvents,
            Map<GroupEvent.Type, Integer> eventCounts,
            int uniqueAgents,
            Duration observationDuration,
            Instant startedAt
    ) {}

    /**
     * Internal event handler that processes incoming group events.
     *
     * @param event the event to process
     */
    private void handleEvent(GroupEvent event) {
        // Record the event
        eventLog.add(event);

        // Process based on event type
        switch (event.type()) {
            case MEMBER_JOINED -> handleMemberJoined(event);
            case MEMBER_LEFT -> handleMemberLeft(event);
            case MESSAGE -> handleMessage(event);
            case TASK_ASSIGNED -> handleTaskAssigned(event);
            case TASK_COMPLETED -> handleTaskCompleted(event);
            case QUERY, RESPONSE -> handleDirectedCommunication(event);
            default -> {
                // Add node for any other event with an agent
                if (event.sourceAgentId() != null) {
                    graph.addNode(event.sourceAgentId());
                }
            }
        }
    }

    /**
     * Handles MEMBER_JOINED events by adding a node to the graph.
     */
    private void handleMemberJoined(GroupEvent event) {
        if (event.sourceAgentId() != null) {
            graph.addNode(event.sourceAgentId(), Map.of("status", "active"));
            logger.trace("Node added for joined agent '{}'", event.sourceAgentId());
        }
    }

    /**
     * Handles MEMBER_LEFT events by marking the node as inactive.
     */
    private void handleMemberLeft(GroupEvent event) {
        if (event.sourceAgentId() != null) {
            graph.addNode(event.sourceAgentId(), Map.of("status", "inactive"));
            logger.trace("Node marked inactive for agent '{}'", event.sourceAgentId());
        }
    }

    /**
     * Handles MESSAGE events.
     *
     * <p>If the message has a directed target, creates an edge incrementally.
     * Otherwise, links from source to all other agents (broadcast).
     */
    private void handleMessage(GroupEvent event) {
        if (event.sourceAgentId() == null) {
            return;
        }

        graph.addNode(event.sourceAgentId());

        if (event.targetAgentId() != null) {
            // Directed message
            graph.addNode(event.targetAgentId());
            graph.incrementEdge(event.sourceAgentId(), event.targetAgentId(), "message");
        } else {
            // Broadcast - create edge to all other agents
            for (String nodeId : graph.getNodeIds()) {
                if (!nodeId.equals(event.sourceAgentId())) {
                    graph.incrementEdge(event.sourceAgentId(), nodeId, "message");
                }
            }
        }
    }

    /**
     * Handles TASK_ASSIGNED events.
     *
     * <p>Creates an edge from the group (source) to the assigned agent (target).
     */
    private void handleTaskAssigned(GroupEvent event) {
        String assigneeId = event.targetAgentId();
        if (assigneeId != null) {
            // Ensure assignee node exists
            graph.addNode(assigneeId);
            graph.addNode(groupId); // Ensure group node exists
            graph.incrementEdge(groupId, assigneeId, "task_assignment");
        }
    }

    /**
     * Handles TASK_COMPLETED events.
     *
     * <p>Marks completion in the source node's attributes.
     */
    private void handleTaskCompleted(GroupEvent event) {
        if (event.sourceAgentId() != null) {
            graph.addNode(event.sourceAgentId(),
                    Map.of("completedTasks", getCompletedCount(event.sourceAgentId()) + 1));
        }
    }

    /**
     * Handles directed communication (QUERY/RESPONSE) events.
     */
    private void handleDirectedCommunication(GroupEvent event) {
        if (event.sourceAgentId() == null) {
            return;
        }

        graph.addNode(event.sourceAgentId());

        if (event.targetAgentId() != null) {
            graph.addNode(event.targetAgentId());
            String edgeType = event.type() == GroupEvent.Type.QUERY
                    ? "query"
                    : "response";
            graph.incrementEdge(event.sourceAgentId(), event.targetAgentId(), edgeType);
        }
    }

    /**
     * Gets the completed task count for an agent from the graph.
     */
    private int getCompletedCount(String agentId) {
        return graph.getNode(agentId)
                .map(node -> node.attributes().getOrDefault("completedTasks", 0))
                .filter(Integer.class::isInstance)
                .map(Integer.class::cast)
                .orElse(0);
    }
}
