/*
 * Runs a multi-round Contract Net session through the negotiation protocol interface. negotiate
 * checks the requester, the party count and the timeout, then treats the first party as manager
 * and the rest as contractors. It builds a MultiRoundContractNet whose per-request timeout is
 * capped at thirty seconds and whose task deadline comes from the session timeout, then converts
 * the result with toOutcome. The requester is fixed at construction, so an instance built with the
 * no-argument constructor returns a failed outcome from every negotiate call.
 */
package com.zalsavan.coordination.negotiation.adapter;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.coordination.MultiRoundContractNet;
import com.zalsavan.coordination.Proposal;
import com.zalsavan.coordination.negotiation.NegotiationConfig;
import com.zalsavan.coordination.negotiation.NegotiationOffer;
import com.zalsavan.coordination.negotiation.NegotiationOutcome;
import com.zalsavan.coordination.negotiation.NegotiationProtocol;
import com.zalsavan.coordination.negotiation.NegotiationState;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Adapter wrapping existing Contract Net coordination for negotiation framework.
 *
 * <p>Converts between the negotiation SPI and {@link MultiRoundContractNet} execution.
 * This adapter enables Contract Net to be used through the unified
 * {@link NegotiationProtocol} interface.
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * NegotiationRegistry registry = new NegotiationRegistry();
 * registry.register(new ContractNetAdapter(requester));
 *
 * NegotiationConfig config = NegotiationConfig.builder()
 *     .type(NegotiationType.CONTRACT_NET)
 *     .maxRounds(3)
 *     .timeout(Duration.ofSeconds(10))
 *     .build();
 *
 * NegotiationOutcome outcome = registry.negotiate(participants, config);
 * }</pre>
 *
 * @see MultiRoundContractNet
 * @see NegotiationProtocol
 */
public final class ContractNetAdapter implements NegotiationProtocol {

    /**
     * Upper bound on how long a single proposal request may wait, applied by
     * proposalRequestTimeout; a longer session timeout is still passed in full as the task
     * deadline.
     */
    private static final Duration MAX_PROPOSAL_REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null only when built by the no-argument constructor; negotiate checks for that before
     * anything else.
     */
    private final MultiRoundContractNet.ProposalRequester proposalRequester;

    public ContractNetAdapter() {
        // Default constructor with no proposal requester — negotiate() fails fast.
        this.proposalRequester = null;
    }

    /**
     * Rejects null, so this constructor always yields an adapter that can contact contractors.
     */
    public ContractNetAdapter(MultiRoundContractNet.ProposalRequester proposalRequester) {
        this.proposalRequester = Objects.requireNonNull(proposalRequester, "proposalRequester required");
    }

    @Override
    public NegotiationOutcome negotiate(List<Agent> parties, NegotiationConfig config) {
        if (proposalRequester == null) {
            return NegotiationOutcome.failure(
                    "Contract Net requires a ProposalRequester — register new ContractNetAdapter(requester); the default registration has no way to contact contractors (TAN-5893)",
                    List.of(), 0, 0, NegotiationState.FAILED);
        }
        // With a single party there would be a manager and an empty contractor list.
        if (parties.size() < 2) {
            return NegotiationOutcome.failure(
                    "Contract Net requires at least 2 parties (manager + contractors)",
                    List.of(), 0, 0, NegotiationState.FAILED);
        }

        long startNanos = System.nanoTime();
        // A zero or negative timeout fails at once as TIMED_OUT, with no rounds run and no
        // proposals requested.
        if (config.timeout().isZero() || config.timeout().isNegative()) {
            return NegotiationOutcome.failure("Negotiation timeout exceeded", List.of(), 0, 0,
                    NegotiationState.TIMED_OUT);
        }

        Agent manager = parties.get(0);
        // subList is a view over the caller's list; it is copied into a new ArrayList when the
        // contract net is built.
        List<Agent> contractors = parties.subList(1, parties.size());

        // Example: a 10 s timeout gives a deadline 10 s from now and a 10 s per-request timeout,
        // while a 2 min timeout gives a deadline 2 min away with each request capped at 30 s.
        Instant deadline = deadline(config.timeout());
        MultiRoundContractNet cnp = MultiRoundContractNet.builder()
                .manager(manager)
                .contractors(new ArrayList<>(contractors))
                .proposalRequester(proposalRequester)
                .proposalTimeout(proposalRequestTimeout(config.timeout()))
                .maxRounds(config.maxRounds())
                .acceptanceThreshold(config.reservationValue())
                .build();

        // A random UUID gives each call a distinct task id; the empty map passes no task
        // attributes.
        MultiRoundContractNet.NegotiationTask task = new MultiRoundContractNet.NegotiationTask(
                "negotiation-" + UUID.randomUUID(),
                "Negotiation task",
                Map.of(),
                deadline);

        MultiRoundContractNet.NegotiationResult result = cnp.negotiate(task);
        // The duration covers building and running the session, truncated from nanoseconds to
        // whole milliseconds.
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        return toOutcome(result, duration);
    }

    @Override
    public Coordination.NegotiationType getType() {
        return Coordination.NegotiationType.CONTRACT_NET;
    }

    static NegotiationOutcome toOutcome(MultiRoundContractNet.NegotiationResult result,
                                        long durationMillis) {
        // Each proposal is recorded as round 1, whatever round it came from; only the winning
        // offer carries the number of rounds used.
        List<NegotiationOffer> offers = result.getAllProposals().stream()
                .map(p -> NegotiationOffer.of(
                        p.getContractorId(),
                        "manager",
                        p.getCost(),
                        1))
                .collect(Collectors.toCollection(ArrayList::new));

        if (result.isSuccess()) {
            Proposal accepted = result.getContract().getAcceptedProposal();
            NegotiationOffer winningOffer = NegotiationOffer.of(
                    accepted.getContractorId(),
                    "manager",
                    accepted.getCost(),
                    result.getRoundsUsed());

            return NegotiationOutcome.success(
                    winningOffer,
                    offers,
                    result.getRoundsUsed(),
                    durationMillis);
        } else {
            // A timeout is recognized only by an exact match on this failure-reason text; any
            // other reason, including a differently worded timeout message, is reported as FAILED.
            NegotiationState state = "Negotiation timeout exceeded".equals(result.getFailureReason())
                    ? NegotiationState.TIMED_OUT
                    : NegotiationState.FAILED;
            return NegotiationOutcome.failure(
                    result.getFailureReason(),
                    offers,
                    result.getRoundsUsed(),
                    durationMillis,
                    state);
        }
    }

    /**
     * Returns Instant.MAX when adding the timeout overflows the Instant range, for example with
     * Duration.ofSeconds(Long.MAX_VALUE), so very long timeouts leave no effective deadline.
     */
    private static Instant deadline(Duration timeout) {
        if (timeout.isZero() || timeout.isNegative()) {
            return Instant.now();
        }
        try {
            return Instant.now().plus(timeout);
        } catch (DateTimeException | ArithmeticException ignored) {
            return Instant.MAX;
        }
    }

    /**
     * Returns the smaller of the session timeout and 30 s; when they are equal the constant is
     * returned.
     */
    private static Duration proposalRequestTimeout(Duration sessionTimeout) {
        return sessionTimeout.compareTo(MAX_PROPOSAL_REQUEST_TIMEOUT) < 0
                ? sessionTimeout
                : MAX_PROPOSAL_REQUEST_TIMEOUT;
    }
}
