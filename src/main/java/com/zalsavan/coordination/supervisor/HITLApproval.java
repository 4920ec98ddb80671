package com.zalsavan.coordination.supervisor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Human-in-the-loop approval guardrail. When an action matches one of the
 * configured patterns (case-insensitive substring match), approval is requested
 * via the provided callback and the check blocks until the decision arrives.
 * The action is allowed only if the human approves.
 */
public class HITLApproval implements Guardrail {

    private static final Logger logger = LoggerFactory.getLogger(HITLApproval.class);

    /**
     * Represents an approval request sent to the human operator.
     */
    public record ApprovalRequest(
        String agentId,
        String action,
        Map<String, Object> context,
        CompletableFuture<Boolean> approval
    ) {
        /**
         * Constructs an ApprovalRequest.
         *
         * @param agentId  the requesting agent's ID
         * @param action   the action requiring approval
         * @param context  contextual data about the action
         * @param approval future to be completed with the approval decision
         */
        public ApprovalRequest {
            Objects.requireNonNull(agentId, "agentId required");
            Objects.requireNonNull(action, "action required");
            context = context != null ? Collections.unmodifiableMap(new HashMap<>(context)) : Map.of();
            Objects.requireNonNull(approval, "approval required");
        }
    }

    private final String name;
    private final Set<String> requiresApproval;
    private final Consumer<ApprovalRequest> approvalCallback;

    /**
     * Creates a HITLApproval guardrail with default name.
     *
     * @param requiresApproval non-null set of action patterns (case-insensitive substrings)
     *                         that require human approval
     * @param approvalCallback non-null callback invoked when approval is needed
     */
    public HITLApproval(Set<String> requiresApproval, Consumer<ApprovalRequest> approvalCallback) {
        this("hitl-approval", requiresApproval, approvalCallback);
    }

    /**
     * Creates a HITLApproval guardrail with custom name.
     *
     * @param name             non-null guardrail name
     * @param requiresApproval non-null set of action patterns that require approval
     * @param approvalCallback non-null callback for approval requests
     */
    public HITLApproval(String name, Set<String> requiresApproval,
                         Consumer<ApprovalRequest> approvalCallback) {
        this.name = Objects.requireNonNull(name, "name required");
        this.requiresApproval = new CopyOnWriteArraySet<>(
            Objects.requireNonNull(requiresApproval, "requiresApproval required"));
        this.approvalCallback = Objects.requireNonNull(approvalCallback, "approvalCallback required");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GuardrailResult check(String agentId, String action, Map<String, Object> context) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(action, "action required");

        if (!matchesPattern(action)) {
            return GuardrailResult.allow();
        }

        logger.info("Action '{}' by agent {} requires human approval", action, agentId);

        // Create approval future and send request
        var approvalFuture = new CompletableFuture<Boolean>();
        var request = new ApprovalRequest(agentId, action, context != null ? context : Map.of(), approvalFuture);

        try {
            approvalCallback.accept(request);
            // Block until the human decision completes the future
            Boolean approved = approvalFuture.join();

            if (Boolean.TRUE.equals(approved)) {
                logger.info("Action '{}' by agent {} approved by human", action, agentId);
                return new GuardrailResult(true, "Approved by human", Guardrail.GuardrailSeverity.INFO);
            } else {
                logger.info("Action '{}' by agent {} rejected by human", action, agentId);
                return new GuardrailResult(false, "Rejected by human", Guardrail.GuardrailSeverity.BLOCK);
            }
        } catch (Exception e) {
            logger.error("Error during HITL approval for action '{}': {}", action, e.getMessage());
            // Fail-closed: if approval fails, block the action
            return new GuardrailResult(false, "Approval error: " + e.getMessage(),
                Guardrail.GuardrailSeverity.BLOCK);
        }
    }

    /**
     * Returns the patterns that require approval.
     * @return immutable set of approval patterns
     */
    public Set<String> getRequiresApproval() {
        return Set.copyOf(requiresApproval);
    }

    /**
     * Adds a pattern to the approval list.
     * @param pattern non-null action pattern to require approval for
     */
    public void addPattern(String pattern) {
        Objects.requireNonNull(pattern, "pattern required");
        requiresApproval.add(pattern);
    }

    /**
     * Removes a pattern from the approval list.
     * @param pattern pattern to remove
     * @return true if the pattern was present
     */
    public boolean removePattern(String pattern) {
        return requiresApproval.remove(pattern);
    }

    /**
     * Checks if the action matches any of the configured approval patterns.
     * @param action the action string to check
     * @return true if any pattern is a case-insensitive substring of the action
     */
    private boolean matchesPattern(String action) {
        String lowerAction = action.toLowerCase(Locale.ROOT);
        for (String pattern : requiresApproval) {
            if (lowerAction.contains(pattern.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
