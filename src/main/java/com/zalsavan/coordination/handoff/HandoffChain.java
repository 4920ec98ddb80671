package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Chain-of-responsibility style handoff through multiple agents.
 *
 * <p>The first step's agent is the starting source. Each later step may
 * optionally have a {@link Predicate} condition based on the current
 * {@link HandoffContext}. Only steps whose conditions match (or have no
 * condition) are executed in order.
 * </p>
 *
 * <pre>{@code
 * HandoffChain.builder()
 *     .add(agentA)
 *     .add(agentB, ctx -> ctx.payload().containsKey("needsReview"))
 *     .add(agentC)
 *     .build()
 *     .execute(handoff, initialContext);
 * }</pre>
 */
public class HandoffChain {

    record ChainStep(Agent agent, Optional<Predicate<HandoffContext>> condition) {}

    private final List<ChainStep> steps;

    private HandoffChain(List<ChainStep> steps) {
        this.steps = List.copyOf(steps);
    }

    /**
     * Executes the handoff chain.
     *
     * @param handoff     Handoff implementation to use
     * @param initialContext starting context
     * @return list of results, one per executed step
     */
    public List<HandoffResult> execute(Handoff handoff, HandoffContext initialContext) {
        if (steps.size() < 2) {
            return Collections.emptyList();
        }
        List<HandoffResult> results = new ArrayList<>();
        HandoffContext currentCtx = initialContext;
        Agent previousAgent = steps.get(0).agent();
        for (int i = 1; i < steps.size(); i++) {
            ChainStep step = steps.get(i);
            boolean conditionMet = step.condition().isEmpty() || step.condition().get().test(currentCtx);
            if (!conditionMet) {
                continue;
            }
            HandoffResult result = handoff.handoff(previousAgent, step.agent(), currentCtx);
            results.add(result);
            if (!result.success()) {
                break;
            }
            // Build new context with output from previous step
            Map<String, Object> nextPayload = new HashMap<>();
            if (result.output() != null) {
                nextPayload.put("previousOutput", result.output());
            }
            currentCtx = new HandoffContext(
                    currentCtx.taskId(),
                    nextPayload,
                    currentCtx.metadata(),
                    currentCtx.parentHandoffId());
            previousAgent = step.agent();
        }
        return results;
    }

    /**
     * Creates a new builder.
     *
     * @return chain builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /** Builder for {@link HandoffChain}. */
    public static class Builder {
        private final List<ChainStep> steps = new ArrayList<>();

        /**
         * Adds an agent step.
         *
         * @param agent agent for this step
         * @return this builder
         */
        public Builder add(Agent agent) {
            steps.add(new ChainStep(agent, Optional.empty()));
            return this;
        }

        /**
         * Adds a conditional agent step.
         *
         * @param agent conditional step agent
         * @param condition predicate to evaluate on context
         * @return this builder
         */
        public Builder add(Agent agent, Predicate<HandoffContext> condition) {
            steps.add(new ChainStep(agent, Optional.of(condition)));
            return this;
        }

        /**
         * Builds the chain.
         *
         * @return {@link HandoffChain} instance
         */
        public HandoffChain build() {
            return new HandoffChain(steps);
        }
    }
}
