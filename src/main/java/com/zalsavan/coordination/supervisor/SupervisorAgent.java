package com.zalsavan.coordination.supervisor;

import com.zalsavan.agents.groups.AgentGroup;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supervisor agent that manages guardrails for a specific agent group.
 * Evaluates actions against a chain of registered {@link Guardrail} checks
 * and blocks actions when any guardrail returns a deny result.
 */
public class SupervisorAgent {

    private static final Logger logger = LoggerFactory.getLogger(SupervisorAgent.class);

    private final AgentGroup group;
    private final CopyOnWriteArrayList<Guardrail> guardrails;

    /**
     * Creates a SupervisorAgent bound to the given agent group.
     *
     * @param group      the group this supervisor manages
     * @param guardrails initial list of guardrails
     */
    public SupervisorAgent(AgentGroup group, List<Guardrail> guardrails) {
        this.group = Objects.requireNonNull(group, "group required");
        Objects.requireNonNull(guardrails, "guardrails required");
        this.guardrails = new CopyOnWriteArrayList<>(guardrails);
    }

    /**
     * Creates a SupervisorAgent with no guardrails.
     *
     * @param group the group this supervisor manages
     */
    public SupervisorAgent(AgentGroup group) {
        this(group, List.of());
    }

    /**
     * Checks whether the specified action is allowed for the given agent.
     * Evaluates guardrails sequentially; the first disallowing result stops evaluation
     * and returns immediately.
     *
     * @param agentId the agent attempting the action
     * @param action  the action being attempted
     * @param context additional context data
     * @return the first GuardrailResult that blocks, otherwise the last guardrail's result
     *         (or GuardrailResult.allow() if there are no guardrails)
     */
    public Guardrail.GuardrailResult checkAction(String agentId, String action, Map<String, Object> context) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(action, "action required");
        var ctx = context != null ? context : Map.<String, Object>of();

        if (guardrails.isEmpty()) {
            return Guardrail.GuardrailResult.allow();
        }

        Guardrail.GuardrailResult lastResult = Guardrail.GuardrailResult.allow();
        for (Guardrail guardrail : guardrails) {
            try {
                Guardrail.GuardrailResult result = guardrail.check(agentId, action, ctx);
                lastResult = result;
                if (!result.allowed()) {
                    logger.info("Action '{}' by agent {} blocked by guardrail '{}': {}",
                        action, agentId, guardrail.getName(), result.reason());
                    return result;
                }
                if (result.severity() == Guardrail.GuardrailSeverity.WARNING) {
                    logger.warn("Guardrail '{}' warning for action '{}' by agent {}: {}",
                        guardrail.getName(), action, agentId, result.reason());
                }
            } catch (Exception e) {
                logger.error("Guardrail '{}' threw exception for action '{}': {}",
                    guardrail.getName(), action, e.getMessage());
                // Fail-closed: block on guardrail errors
                return new Guardrail.GuardrailResult(false, "Guardrail error: " + e.getMessage(),
                    Guardrail.GuardrailSeverity.BLOCK);
            }
        }
        return lastResult;
    }

    /**
     * Adds a guardrail to the chain.
     *
     * @param guardrail non-null guardrail to add
     */
    public void addGuardrail(Guardrail guardrail) {
        Objects.requireNonNull(guardrail, "guardrail required");
        guardrails.add(guardrail);
        logger.debug("Added guardrail '{}' to supervisor for group {}", guardrail.getName(), group.getName());
    }

    /**
     * Removes a guardrail by name.
     *
     * @param name the guardrail name to remove
     */
    public void removeGuardrail(String name) {
        Objects.requireNonNull(name, "name required");
        guardrails.removeIf(g -> g.getName().equals(name));
        logger.debug("Removed guardrail '{}' from supervisor for group {}", name, group.getName());
    }

    /**
     * Returns an immutable snapshot of current guardrails.
     *
     * @return immutable list of guardrails
     */
    public List<Guardrail> getGuardrails() {
        return List.copyOf(guardrails);
    }

    /**
     * Returns the managed agent group.
     *
     * @return the agent group
     */
    public AgentGroup getGroup() {
        return group;
    }
}
