package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Fluent builder for conditional handoff routing.
 *
 * <pre>{@code
 * new ConditionalHandoff()
 *     .when(ctx -> ctx.payload().containsKey("urgent"), urgentAgent)
 *     .otherwise(defaultAgent)
 *     .execute(handoff, fromAgent, context);
 * }</pre>
 */
public class ConditionalHandoff {

    private final List<Route> routes = new ArrayList<>();
    private Agent otherwiseAgent;

    private record Route(Predicate<HandoffContext> predicate, Agent target) {}

    /**
     * Adds a conditional route.
     *
     * @param predicate condition to evaluate
     * @param target agent to handoff to if condition matches
     * @return this builder
     */
    public ConditionalHandoff when(Predicate<HandoffContext> predicate, Agent target) {
        routes.add(new Route(predicate, target));
        return this;
    }

    /**
     * Sets the default agent if no conditions match.
     *
     * @param target default agent
     * @return this builder
     */
    public ConditionalHandoff otherwise(Agent target) {
        this.otherwiseAgent = target;
        return this;
    }

    /**
     * Executes the conditional handoff.
     *
     * @param handoff underlying Handoff implementation
     * @param from source agent
     * @param ctx handoff context
     * @return result of the handoff
     */
    public HandoffResult execute(Handoff handoff, Agent from, HandoffContext ctx) {
        for (Route route : routes) {
            if (route.predicate().test(ctx)) {
                return handoff.handoff(from, route.target(), ctx);
            }
        }
        if (otherwiseAgent != null) {
            return handoff.handoff(from, otherwiseAgent, ctx);
        }
        return HandoffResult.failure(from.id(), "none", 0);
    }
}
