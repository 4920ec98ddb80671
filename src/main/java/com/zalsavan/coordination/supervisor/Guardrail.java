package com.zalsavan.coordination.supervisor;

import java.util.Map;
import java.util.Objects;

/**
 * Interface for guardrail checks that validate agent actions.
 * Guardrails are synchronous predicates that allow or block actions based on context.
 */
public interface Guardrail {

    /**
     * Returns a human-readable name for this guardrail.
     * @return non-null name string
     */
    String getName();

    /**
     * Checks whether the specified action should be allowed for the given agent.
     * @param agentId the ID of the agent attempting the action
     * @param action the action being attempted
     * @param context additional context (action parameters, conditions, etc.)
     * @return a {@link GuardrailResult} indicating allow/block with reason
     */
    GuardrailResult check(String agentId, String action, Map<String, Object> context);

    /**
     * Result of a guardrail check, containing the decision and explanation.
     *
     * @param allowed  true if the action is permitted, false to block
     * @param reason   human-readable explanation (null is replaced by a default)
     * @param severity importance level of this result
     */
    record GuardrailResult(boolean allowed, String reason, GuardrailSeverity severity) {

        /**
         * Creates an allow result with the reason "Allowed".
         *
         * @return greenlight result
         */
        public static GuardrailResult allow() {
            return new GuardrailResult(true, "Allowed", GuardrailSeverity.INFO);
        }

        /**
         * Creates a block result with the given reason.
         *
         * @param reason why the action was blocked
         * @return blocking result
         */
        public static GuardrailResult blocked(String reason) {
            return new GuardrailResult(false, reason, GuardrailSeverity.BLOCK);
        }

        /**
         * Creates a warning result — allows the action but flags concern.
         *
         * @param reason warning message
         * @return warning result
         */
        public static GuardrailResult warning(String reason) {
            return new GuardrailResult(true, reason, GuardrailSeverity.WARNING);
        }

        /**
         * Constructs a GuardrailResult.
         *
         * @param allowed  whether the action is allowed
         * @param reason   explanation text
         * @param severity importance level
         */
        public GuardrailResult {
            if (reason == null) {
                reason = allowed ? "Allowed" : "Blocked";
            }
            Objects.requireNonNull(severity, "severity required");
        }
    }

    /**
     * Severity levels for guardrail results.
     */
    enum GuardrailSeverity {
        /** Informational, no concern. */
        INFO,
        /** Warning — proceed with caution. */
        WARNING,
        /** Blocking — do not proceed. */
        BLOCK
    }
}
