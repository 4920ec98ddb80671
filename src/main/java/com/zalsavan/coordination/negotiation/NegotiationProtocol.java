package com.zalsavan.coordination.negotiation;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination;

import java.util.List;

/**
 * Strategy interface for negotiation protocol implementations.
 *
 * <p>Each implementation encapsulates the rules and behavior for a specific
 * negotiation type (bilateral, monotonic, auction, contract net, etc.).
 */
public interface NegotiationProtocol {

    /**
     * Executes a negotiation session among the given parties.
     *
     * @param parties agents participating in the negotiation
     * @param config  negotiation configuration
     * @return outcome of the negotiation
     */
    NegotiationOutcome negotiate(List<Agent> parties, NegotiationConfig config);

    /**
     * Returns the negotiation type this protocol implements.
     *
     * @return negotiation type
     */
    Coordination.NegotiationType getType();
}
