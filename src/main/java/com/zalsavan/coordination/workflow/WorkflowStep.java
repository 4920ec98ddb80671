package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Step inside a workflow execution plan.
 *
 * @param id            unique step identifier within the workflow
 * @param name          human-readable step name
 * @param agent         the agent that executes this step
 * @param dependencies  IDs of steps that must complete before this one
 * @param condition     optional condition that must be true to execute
 * @param compensation  optional step executed if saga rollback is needed
 * @param timeoutMs     step timeout in ms (0 = no timeout)
 */
public record WorkflowStep(
    String id,
    String name,
    Agent agent,
    List<String> dependencies,
    Optional<Predicate<WorkflowContext>> condition,
    Optional<WorkflowStep> compensation,
    long timeoutMs
) {
    public WorkflowStep {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Step id required");
        if (agent == null) throw new IllegalArgumentException("Step agent required");
        dependencies = dependencies == null ? List.of() : List.copyOf(dependencies);
        condition = condition == null ? Optional.empty() : condition;
        compensation = compensation == null ? Optional.empty() : compensation;
        if (timeoutMs < 0) throw new IllegalArgumentException("timeoutMs must be >= 0");
    }

    public static WorkflowStep of(String id, Agent agent) {
        return new WorkflowStep(id, id, agent, List.of(),
            Optional.empty(), Optional.empty(), 0);
    }

    public static WorkflowStep of(String id, Agent agent, List<String> dependencies) {
        return new WorkflowStep(id, id, agent, dependencies,
            Optional.empty(), Optional.empty(), 0);
    }

    public WorkflowStep withCompensation(WorkflowStep compensationStep) {
        return new WorkflowStep(id, name, agent, dependencies, condition,
            Optional.of(compensationStep), timeoutMs);
    }

    public WorkflowStep withCondition(Predicate<WorkflowContext> predicate) {
        return new WorkflowStep(id, name, agent, dependencies,
            Optional.of(predicate), compensation, timeoutMs);
    }

    public WorkflowStep withTimeout(long ms) {
        return new WorkflowStep(id, name, agent, dependencies, condition, compensation, ms);
    }

    public boolean isRoot() {
        return dependencies.isEmpty();
    }
}
