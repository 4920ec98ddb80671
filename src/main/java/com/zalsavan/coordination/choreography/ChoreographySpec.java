package com.zalsavan.coordination.choreography;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Specification of a choreography — a set of agent-to-agent interactions
 * coordinated by events rather than a central orchestrator.
 * <p>
 * In choreography mode:
 * <ul>
 *   <li>No agent is the "conductor" — each agent reacts to incoming events</li>
 *   <li>Agents publish events after completing tasks</li>
 *   <li>Subscribers trigger the next interaction in the chain</li>
 *   <li>The overall behavior emerges from the event flow</li>
 * </ul>
 */
public final class ChoreographySpec {
    
    private final String name;
    private final List<Interaction> interactions;
    private final Set<String> initialEvents;
    
    /**
     * A single agent-to-agent interaction in a choreography.
     *
     * @param id unique interaction identifier within the spec
     * @param sourceAgent agent that emits the initial event
     * @param targetAgent agent that receives and processes the task
     * @param triggerEvent event name that activates this interaction
     * @param emitEvent event emitted when target agent completes (null = none)
     * @param taskDescription task description sent to the target agent
     */
    public record Interaction(
        String id,
        String sourceAgent,
        String targetAgent,
        String triggerEvent,
        String emitEvent,
        String taskDescription
    ) {
        public Interaction {
            Objects.requireNonNull(id, "id required");
            Objects.requireNonNull(sourceAgent, "sourceAgent required");
            Objects.requireNonNull(targetAgent, "targetAgent required");
            Objects.requireNonNull(triggerEvent, "triggerEvent required");
            Objects.requireNonNull(taskDescription, "taskDescription required");
        }
    }
    
    private ChoreographySpec(Builder builder) {
        this.name = builder.name;
        this.interactions = List.copyOf(builder.interactions);
        this.initialEvents = Set.copyOf(builder.initialEvents);
    }
    
    /** @return the choreography name */
    public String name() { return name; }
    
    /** @return all interactions in this choreography */
    public List<Interaction> interactions() { return interactions; }
    
    /** @return events that kickstart the choreography */
    public Set<String> initialEvents() { return initialEvents; }
    
    /**
     * @return all agent IDs referenced in this choreography
     */
    public Set<String> agents() {
        var agents = new LinkedHashSet<String>();
        for (var i : interactions) {
            agents.add(i.sourceAgent);
            agents.add(i.targetAgent);
        }
        return Collections.unmodifiableSet(agents);
    }
    
    /**
     * @return all interactions triggered by the given event
     */
    public List<Interaction> triggeredBy(String event) {
        return interactions.stream()
            .filter(i -> i.triggerEvent.equals(event))
            .toList();
    }
    
    /**
     * @return all interactions where the given agent is the target
     */
    public List<Interaction> forAgent(String agentId) {
        return interactions.stream()
            .filter(i -> i.targetAgent.equals(agentId))
            .toList();
    }
    
    /**
     * @return all event names that appear in this choreography
     */
    public Set<String> allEvents() {
        var events = new LinkedHashSet<>(initialEvents);
        for (var i : interactions) {
            events.add(i.triggerEvent);
            if (i.emitEvent != null) events.add(i.emitEvent);
        }
        return Collections.unmodifiableSet(events);
    }
    
    /** Create a builder with the given choreography name. */
    public static Builder builder(String name) {
        return new Builder(name);
    }
    
    /** Builder for {@link ChoreographySpec}. */
    public static class Builder {
        private final String name;
        private final List<Interaction> interactions = new ArrayList<>();
        private final Set<String> initialEvents = new LinkedHashSet<>();
        
        Builder(String name) {
            this.name = Objects.requireNonNull(name, "name required");
        }
        
        /** Add an interaction built from the given fields. */
        public Builder interaction(String id, String from, String to, String trigger,
                                   String emit, String task) {
            interactions.add(new Interaction(id, from, to, trigger, emit, task));
            return this;
        }
        
        /** Add an interaction from a pre-built object. */
        public Builder interaction(Interaction interaction) {
            interactions.add(Objects.requireNonNull(interaction));
            return this;
        }
        
        /** Declare an initial event that starts the choreography. */
        public Builder initialEvent(String event) {
            initialEvents.add(Objects.requireNonNull(event));
            return this;
        }
        
        /** Build the choreography specification. */
        public ChoreographySpec build() {
            if (interactions.isEmpty()) {
                throw new IllegalArgumentException("At least one interaction required");
            }
            if (initialEvents.isEmpty()) {
                throw new IllegalArgumentException("At least one initial event required");
            }
            return new ChoreographySpec(this);
        }
    }
}
