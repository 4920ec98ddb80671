package com.zalsavan.agents;

import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.QueryMessageType;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.roles.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An agent: an id, a name, a language model, the roles it plays and an
 * optional planner.
 *
 * <p>Users subclass it to carry protocol and {@code @AgentSpec} annotations and
 * override {@link #handleMessage(AgentMessage)} to react to messages.
 */
public class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    private final String id;
    private final String name;
    private final LLMClient llm;
    private final List<Role> roles;
    private final PlannerHandle plannerHandle;

    public Agent(String id, String name, LLMClient llm, List<Role> roles, PlannerHandle plannerHandle) {
        this.id = id;
        this.name = name;
        this.llm = llm;
        this.roles = List.copyOf(roles);
        this.plannerHandle = plannerHandle;
    }

    public Agent(String id, String name, LLMClient llm, Role... roles) {
        this(id, name, llm, List.of(roles), null);
    }

    public String id() {
        return id;
    }

    public String getId() {
        return id;
    }

    public String name() {
        return name;
    }

    public String getName() {
        return name;
    }

    public LLMClient llm() {
        return llm;
    }

    public List<Role> roles() {
        return roles;
    }

    /**
     * @return the agent's first role, or null if it has none
     */
    public Role getRole() {
        return roles.isEmpty() ? null : roles.get(0);
    }

    public Optional<PlannerHandle> getPlannerHandle() {
        return Optional.ofNullable(plannerHandle);
    }

    /**
     * Sends the prompt to the agent's language model.
     *
     * @return the reply text
     * @throws IllegalStateException if the agent has no language model
     */
    public String chat(String prompt) {
        if (llm == null) {
            throw new IllegalStateException("Agent " + id + " has no LLM configured");
        }
        return llm.chat(prompt).getContent();
    }

    public String chat(String prompt, boolean stream) {
        return chat(prompt);
    }

    public String chat(String prompt, boolean stream, boolean useTools) {
        return chat(prompt);
    }

    /**
     * Runs the named action on the first of the agent's roles that offers it.
     *
     * @throws IllegalArgumentException if no role offers the action
     */
    public Object executeAction(String actionName, Map<String, Object> params) {
        for (Role role : roles) {
            Role.Action action = role.getAction(actionName);
            if (action != null) {
                return action.execute(params);
            }
        }
        throw new IllegalArgumentException("Agent " + id + " has no action: " + actionName);
    }

    /**
     * Runs the named action on the role of the given name.
     *
     * @throws IllegalArgumentException if the agent has no such role or the role no such action
     */
    public Object executeActionOnRole(String roleId, String actionName, Map<String, Object> params) {
        Role role = roles.stream().filter(r -> r.getName().equals(roleId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Agent " + id + " has no role: " + roleId));
        Role.Action action = role.getAction(actionName);
        if (action == null) {
            throw new IllegalArgumentException("Role " + roleId + " has no action: " + actionName);
        }
        return action.execute(params);
    }

    /**
     * Receives a message. Subclasses override it to react.
     */
    public void handleMessage(AgentMessage message) {
        logger.debug("Agent {} received {} from {}", id, message.type(), message.fromAgentId());
    }

    /**
     * Stops the agent. Subclasses override it to release what they hold.
     */
    public void stop() {
        logger.debug("Agent {} stopped", id);
    }

    /**
     * The dispatcher through which the in-process transport delivers protocol
     * messages; looked up reflectively by name.
     */
    private CallbackDispatcher getCallbackDispatcher() {
        return new CallbackDispatcher();
    }

    /**
     * Hands every protocol delivery to {@link #handleMessage(AgentMessage)}.
     */
    public final class CallbackDispatcher {

        /**
         * Delivers a protocol message as an AgentMessage whose content is the
         * message's metadata plus "messageType" and, if present, "content".
         */
        public void dispatchProtocolMessage(Message message) {
            Map<String, Object> content = new HashMap<>(message.getMetadata() != null ? message.getMetadata() : Map.of());
            content.put("messageType", String.valueOf(message.getType()));
            if (message.getContent() != null) {
                content.put("content", message.getContent());
            }
            String from = message.getSender() != null ? message.getSender().getAgentId() : "unknown";
            handleMessage(AgentMessage.create(from, id, QueryMessageType.INFORM, content));
        }

        public void dispatchRequest(AgentMessage message) {
            handleMessage(message);
        }

        public void dispatchReply(AgentMessage message) {
            handleMessage(message);
        }

        public void dispatchBroadcast(AgentMessage message, String topic) {
            handleMessage(message);
        }

        public void dispatchPubSub(AgentMessage message, String topic) {
            handleMessage(message);
        }
    }
}
