/*
 * Runs one handoff synchronously. Listeners are notified first. The payload and task ID go to the
 * target as a HANDOFF_REQUEST message, then the target's chat reply is wrapped, with the elapsed
 * milliseconds, in a success result. An exception in those steps becomes a failure result after
 * onFailed listeners run.
 */
package com.zalsavan.coordination.handoff;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default synchronous implementation of Handoff.
 *
 * <p>Sends a HANDOFF_REQUEST message to the target agent and invokes
 * {@link Agent#chat(String)} for a synchronous response.
 * </p>
 */
public class DefaultHandoff implements Handoff {

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a handoff is iterating over
     * them.
     */
    private final List<HandoffListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a handoff listener.
     *
     * @param listener listener to add
     */
    public void addListener(HandoffListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a handoff listener.
     *
     * @param listener listener to remove
     */
    public void removeListener(HandoffListener listener) {
        listeners.remove(listener);
    }

    @Override
    public HandoffResult handoff(Agent from, Agent to, HandoffContext ctx) {
        // Runs outside the try, so an exception from onBefore reaches the caller directly.
        listeners.forEach(l -> l.onBefore(from, to, ctx));
        long start = System.nanoTime();
        try {
            // Copies the payload so adding taskId leaves ctx.payload() unchanged; this entry
            // replaces any payload key named taskId.
            Map<String, Object> content = new HashMap<>(ctx.payload());
            content.put("taskId", ctx.taskId());
            AgentMessage message = AgentMessage.create(
                    from.id(), to.id(), HandoffMessageType.HANDOFF_REQUEST, content);
            to.handleMessage(message);
            String prompt = "Process handoff task: " + ctx.taskId();
            if (!ctx.payload().isEmpty()) {
                prompt += " | payload: " + ctx.payload();
            }
            String response = to.chat(prompt);
            // Integer division truncates, so 2,999,999 ns becomes 2 ms.
            long durationMs = (System.nanoTime() - start) / 1_000_000;
            HandoffResult result = HandoffResult.success(from.id(), to.id(), durationMs, response);
            // Inside the try, so an onAfter exception triggers onFailed and a failure result.
            listeners.forEach(l -> l.onAfter(result));
            return result;
        } catch (Exception ex) {
            long durationMs = (System.nanoTime() - start) / 1_000_000;
            listeners.forEach(l -> l.onFailed(from, to, ctx, ex));
            return HandoffResult.failure(from.id(), to.id(), durationMs);
        }
    }
}
