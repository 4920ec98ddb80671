package com.zalsavan.protocols.fipa;

/**
 * FIPA Communicative Acts (Performatives) as defined by the FIPA ACL specification.
 *
 * <p>Performatives define the intended meaning of a message.
 */
public enum FIPAPerformative {
    // ========== Information Sharing ==========

    /**
     * Assert that a proposition is true.
     * Sender believes the content and wants receiver to know.
     */
    INFORM("Assert that proposition is true", Category.ASSERTIVE),

    /**
     * Confirm that a proposition is true.
     * Stronger than INFORM - implies prior uncertainty or dispute.
     */
    CONFIRM("Confirm the truth of a proposition", Category.ASSERTIVE),

    /**
     * Deny that a proposition is true.
     * Opposite of CONFIRM.
     */
    DISCONFIRM("Deny the truth of a proposition", Category.ASSERTIVE),

    /**
     * Inform whether a proposition is true.
     */
    INFORM_IF("Inform whether proposition is true", Category.ASSERTIVE),

    /**
     * Inform what object matches a description.
     */
    INFORM_REF("Inform the referent of a description", Category.ASSERTIVE),

    // ========== Action Requests ==========

    /**
     * Request an agent to perform an action.
     */
    REQUEST("Request to perform an action", Category.DIRECTIVE),

    /**
     * Request an action conditionally.
     */
    REQUEST_WHEN("Request action when condition is met", Category.DIRECTIVE),

    /**
     * Request action repeatedly whenever condition holds.
     */
    REQUEST_WHENEVER("Request repeated action when condition holds", Category.DIRECTIVE),

    /**
     * Query for an object matching a description.
     */
    QUERY_REF("Query for object matching description", Category.DIRECTIVE),

    /**
     * Query whether a proposition is true.
     */
    QUERY_IF("Query whether proposition is true", Category.DIRECTIVE),

    /**
     * Subscribe to receive updates about a proposition.
     */
    SUBSCRIBE("Subscribe to receive updates", Category.DIRECTIVE),

    // ========== Negotiation ==========

    /**
     * Propose an action or agreement.
     */
    PROPOSE("Propose an action/agreement", Category.COMMISSIVE),

    /**
     * Accept a previous proposal.
     */
    ACCEPT_PROPOSAL("Accept a proposal", Category.COMMISSIVE),

    /**
     * Reject a previous proposal.
     */
    REJECT_PROPOSAL("Reject a proposal", Category.COMMISSIVE),

    /**
     * Agree to perform a requested action.
     */
    AGREE("Agree to perform an action", Category.COMMISSIVE),

    /**
     * Refuse to perform a requested action.
     */
    REFUSE("Refuse to perform an action", Category.COMMISSIVE),

    /**
     * Call for proposals - invite bids.
     */
    CFP("Call for proposals", Category.COMMISSIVE),

    // ========== Protocol Control ==========

    /**
     * Cancel a previous request.
     */
    CANCEL("Cancel a previous request", Category.DECLARATIVE),

    /**
     * Report that an action failed.
     */
    FAILURE("Report failure to perform action", Category.DECLARATIVE),

    /**
     * Report that a message was not understood.
     */
    NOT_UNDERSTOOD("Report message not understood", Category.DECLARATIVE),

    /**
     * Propagate a message to other agents.
     */
    PROPAGATE("Propagate message to others", Category.DECLARATIVE),

    /**
     * Proxy a message through another agent.
     */
    PROXY("Proxy message through receiver", Category.DECLARATIVE);

    /**
     * Category of the performative according to speech act theory.
     */
    public enum Category {
        ASSERTIVE,    // Representative - about state of world
        DIRECTIVE,    // Ask receiver to do something
        COMMISSIVE,   // Commit sender to doing something
        EXPRESSIVE,   // Express psychological state
        DECLARATIVE   // Bring about state change by utterance
    }

    private final String description;
    private final Category category;

    FIPAPerformative(String description, Category category) {
        this.description = description;
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Check if this performative is an initiating act.
     */
    public boolean isInitiating() {
        return this == REQUEST ||
               this == QUERY_IF ||
               this == QUERY_REF ||
               this == CFP ||
               this == PROPOSE ||
               this == SUBSCRIBE;
    }

    /**
     * Check if this performative is a responding act.
     */
    public boolean isResponding() {
        return this == INFORM ||
               this == AGREE ||
               this == REFUSE ||
               this == ACCEPT_PROPOSAL ||
               this == REJECT_PROPOSAL ||
               this == FAILURE ||
               this == NOT_UNDERSTOOD;
    }

    /**
     * Check if this performative expresses a positive response.
     */
    public boolean isPositive() {
        return this == INFORM ||
               this == AGREE ||
               this == CONFIRM ||
               this == ACCEPT_PROPOSAL;
    }

    /**
     * Check if this performative expresses a negative response.
     */
    public boolean isNegative() {
        return this == REFUSE ||
               this == REJECT_PROPOSAL ||
               this == FAILURE ||
               this == DISCONFIRM ||
               this == CANCEL;
    }
}
