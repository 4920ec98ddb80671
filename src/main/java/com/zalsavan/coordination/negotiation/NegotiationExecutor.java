package com.zalsavan.coordination.negotiation;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.negotiation.adapter.AuctionAdapter;
import com.zalsavan.coordination.negotiation.adapter.ContractNetAdapter;
import com.zalsavan.coordination.negotiation.bilateral.BilateralNegotiation;
import com.zalsavan.coordination.negotiation.monotonic.MonotonicConcessionProtocol;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes negotiation sessions by routing to the correct protocol implementation.
 *
 * <p>The executor maintains a registry of protocol implementations keyed by
 * {@link Coordination.NegotiationType}. When a negotiation is requested, it looks
 * up the appropriate protocol and delegates execution.
 */
public final class NegotiationExecutor {

    private static final Logger log = LoggerFactory.getLogger(NegotiationExecutor.class);

    private final Map<Coordination.NegotiationType, NegotiationProtocol> protocols = new EnumMap<>(Coordination.NegotiationType.class);
    private final List<NegotiationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates a new executor with default protocol registrations.
     */
    public NegotiationExecutor() {
        registerDefaults();
    }

    private void registerDefaults() {
        register(new BilateralNegotiation());
        register(new MonotonicConcessionProtocol());
        register(new AuctionAdapter());
        register(new ContractNetAdapter());
    }

    /**
     * Registers a negotiation protocol implementation.
     *
     * @param protocol the protocol to register
     */
    public void register(NegotiationProtocol protocol) {
        Coordination.NegotiationType type = protocol.getType();
        // AuctionAdapter handles multiple types; register for all auction types too
        protocols.put(type, protocol);
        if (protocol instanceof AuctionAdapter adapter) {
            // Register for all auction sub-types
            for (Coordination.NegotiationType auctionType : List.of(
                    Coordination.NegotiationType.ENGLISH_AUCTION,
                    Coordination.NegotiationType.DUTCH_AUCTION,
                    Coordination.NegotiationType.SEALED_BID,
                    Coordination.NegotiationType.VICKREY)) {
                protocols.put(auctionType, adapter);
            }
        }
    }

    /**
     * Executes a negotiation session among the given parties.
     *
     * @param parties agents participating in the negotiation
     * @param config  negotiation configuration
     * @return outcome of the negotiation
     * @throws NullPointerException if parties or config is null
     * @throws IllegalArgumentException if the type is NONE or no protocol is registered for the type
     */
    public NegotiationOutcome execute(List<Agent> parties, NegotiationConfig config) {
        Objects.requireNonNull(parties, "parties required");
        Objects.requireNonNull(config, "config required");

        if (config.type() == Coordination.NegotiationType.NONE) {
            throw new IllegalArgumentException("Cannot execute negotiation with type NONE");
        }

        NegotiationProtocol protocol = protocols.get(config.type());
        if (protocol == null) {
            throw new IllegalArgumentException(
                    "No protocol registered for type: " + config.type());
        }

        log.info("Executing {} negotiation with {} parties, maxRounds={}",
                config.type(), parties.size(), config.maxRounds());

        notifyStarted(config);

        NegotiationOutcome outcome = protocol.negotiate(parties, config);

        notifyCompleted(outcome);

        log.info("Negotiation completed: agreed={}, rounds={}, duration={}ms",
                outcome.agreed(), outcome.roundsUsed(), outcome.durationMs());

        return outcome;
    }

    /**
     * Adds a listener for negotiation lifecycle events.
     *
     * @param listener the listener to add
     */
    public void addListener(NegotiationListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(NegotiationListener listener) {
        listeners.remove(listener);
    }

    private void notifyStarted(NegotiationConfig config) {
        listeners.forEach(l -> l.onNegotiationStarted(config));
    }

    private void notifyCompleted(NegotiationOutcome outcome) {
        listeners.forEach(l -> l.onNegotiationCompleted(outcome));
    }

    /**
     * Returns the protocol registered for the given type.
     *
     * @param type negotiation type
     * @return the protocol, or empty if none registered
     */
    public Optional<NegotiationProtocol> getProtocol(Coordination.NegotiationType type) {
        return Optional.ofNullable(protocols.get(type));
    }
}
