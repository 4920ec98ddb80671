/*
 * Feeds group events through an event bus into an observer, which logs them and builds a weighted
 * interaction graph; bottleneck detection then runs on hand-built graphs. Detaching or switching
 * buses stops events from being recorded. Repeated directed events raise an edge's weight, and a
 * hub that receives from every other agent is flagged.
 */
package com.zalsavan.coordination.observability;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.coordination.groups.DefaultGroupEventBus;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ObservabilityTest {

    /**
     * Builds an event with both a source and a target agent, which the observer records as a typed
     * graph edge.
     */
    static GroupEvent directed(GroupEvent.Type type, String from, String to) {
        return GroupEvent.builder().type(type).groupId("g").sourceAgentId(from).targetAgentId(to).build();
    }

    @Test
    void observerBuildsTheInteractionGraphFromEvents() {
        DefaultGroupEventBus bus = new DefaultGroupEventBus("g");
        MultiAgentObserver observer = new MultiAgentObserver("g");
        observer.observe(bus);
        bus.publish(GroupEvent.memberJoined("g", new Agent("a", "a", new StubLLMClient("a"))));
        bus.publish(GroupEvent.memberJoined("g", new Agent("b", "b", new StubLLMClient("b"))));
        bus.publish(directed(GroupEvent.Type.MESSAGE, "a", "b"));
        bus.publish(directed(GroupEvent.Type.MESSAGE, "a", "b"));
        bus.publish(directed(GroupEvent.Type.QUERY, "b", "a"));
        observer.detach(bus);
        // This event is published after detach, so it reaches neither the log nor the graph.
        bus.publish(directed(GroupEvent.Type.MESSAGE, "a", "b"));

        InteractionGraph graph = observer.getInteractionGraph();
        assertEquals(2, graph.nodeCount());
        // Two messages from a to b give that edge a weight of 2.0. The query in the opposite
        // direction forms its own edge, keyed by the type query.
        assertEquals(2.0, graph.getEdge("a", "b", "message").orElseThrow().weight());
        assertEquals(1.0, graph.getEdge("b", "a", "query").orElseThrow().weight());
        // Five events are logged: the two joins, the two messages and the one query.
        assertEquals(5, observer.getEventLog().size());
        assertEquals(5, observer.getSummary().totalEvents());
    }

    @Test
    void detectorFindsTheHubBottleneck() {
        InteractionGraph graph = new InteractionGraph();
        for (String from : new String[] {"a", "b", "c"}) {
            // Each of a, b and c sends one message to h, which makes h the only receiver.
            graph.addEdge(from, "h", "message");
        }
        BottleneckDetector detector = new BottleneckDetector(graph);

        Set<BottleneckDetector.BottleneckType> atHub = detector.detect().stream()
                .filter(b -> b.agentId().equals("h")).map(BottleneckDetector.Bottleneck::type).collect(Collectors.toSet());
        assertEquals(Set.of(BottleneckDetector.BottleneckType.OVERLOADED, BottleneckDetector.BottleneckType.IDLE,
                BottleneckDetector.BottleneckType.SINGLE_POINT_FAILURE, BottleneckDetector.BottleneckType.UNBALANCED_LOAD), atHub);
        assertEquals(0.67, detector.getHealthScore(), 0.01);
    }

    @Test
    void anAgentWithoutInteractionsMakesNoOtherASinglePointOfFailure() {
        InteractionGraph graph = new InteractionGraph();
        graph.addEdge("a", "b", "message");
        graph.addEdge("b", "c", "message");
        // d is a node with no edges. With it present, the detector is expected to report no single
        // point of failure for the a, b, c chain.
        graph.addNode("d");

        assertEquals(List.of(), new BottleneckDetector(graph).detectSinglePointsOfFailure());
    }

    @Test
    void observerFollowsOnlyItsLatestBusAndCountsOnlyAgents() {
        DefaultGroupEventBus first = new DefaultGroupEventBus("g");
        DefaultGroupEventBus second = new DefaultGroupEventBus("g");
        MultiAgentObserver observer = new MultiAgentObserver("g");
        observer.observe(first);
        // Observing the second bus replaces the first, so the message published on the first bus
        // is not recorded.
        observer.observe(second);
        first.publish(directed(GroupEvent.Type.MESSAGE, "a", "b"));
        // This event has no source agent, so only a is counted as a unique agent.
        second.publish(directed(GroupEvent.Type.TASK_ASSIGNED, null, "a"));

        assertEquals(1, observer.getEventLog().size());
        assertEquals(1, observer.getSummary().uniqueAgents());
    }
}
