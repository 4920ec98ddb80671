/*
 * Runs a contract-net negotiation in which a manager asks each contractor for a proposal, round
 * after round, and scores every proposal with an evaluator where lower is better. It awards a
 * contract as soon as the best score reaches the acceptance threshold, or, after the last round,
 * to the best proposal seen. An optional wall-clock task deadline is turned once into a monotonic
 * nanosecond deadline, with Long.MAX_VALUE meaning no limit. Proposal requests, evaluations and
 * non-award listener callbacks each run on their own virtual thread, so the calling thread can
 * stop waiting when that deadline or the per-request timeout passes. Proposals are checked against
 * the asking contractor and task and rebuilt from values read once. Timeouts and interrupts end
 * the negotiation with fixed failure reasons, and award listeners are started on a separate thread
 * only after the success result exists.
 */
package com.zalsavan.coordination;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-round Contract Net Protocol implementation.
 *
 * <p>Implements a contract-based negotiation protocol where a manager agent
 * solicits proposals from multiple contractor agents and iteratively refines
 * the agreement through counter-offers.
 *
 * <p><strong>Protocol Phases:</strong>
 * <ol>
 *   <li><strong>Call for Proposals:</strong> Manager broadcasts task requirements</li>
 *   <li><strong>Proposal Submission:</strong> Contractors submit initial proposals</li>
 *   <li><strong>Evaluation:</strong> Manager scores proposals against criteria</li>
 *   <li><strong>Counter-Offers:</strong> Manager requests improvements (multi-round)</li>
 *   <li><strong>Refinement:</strong> Contractors submit refined proposals</li>
 *   <li><strong>Acceptance:</strong> Manager accepts the best offer</li>
 *   <li><strong>Contract Award:</strong> Winning contractor receives contract</li>
 * </ol>
 *
 * <p><strong>Key Features:</strong>
 * <ul>
 *   <li>Multi-round negotiation (up to configurable max iterations)</li>
 *   <li>Improvement threshold (minimum improvement for counter-offers)</li>
 *   <li>Timeout handling with graceful degradation</li>
 *   <li>Event callbacks for monitoring</li>
 * </ul>
 *
 * <p><strong>Usage Example:</strong>
 * <pre>{@code
 * MultiRoundContractNet cnp = MultiRoundContractNet.builder()
 *     .manager(managerAgent)
 *     .addContractor(contractor1)
 *     .addContractor(contractor2)
 *     .maxRounds(3)
 *     .improvementThreshold(0.1)
 *     .proposalTimeout(Duration.ofSeconds(30))
 *     .proposalRequester(requester)
 *     .build();
 *
 * NegotiationResult result = cnp.negotiate(task);
 * if (result.isSuccess()) {
 *     Contract contract = result.getContract();
 *     // Execute contract
 * }
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong>
 * This class is thread-safe and can be used from multiple threads.
 * Configuration is fixed at construction; listeners are kept in a concurrent collection.
 *
 * @see Contract
 */
public class MultiRoundContractNet {

    private static final Logger log = LoggerFactory.getLogger(MultiRoundContractNet.class);
    /**
     * Each failure reason is used both as the result's failure reason and as the text passed to
     * onNegotiationFailed, so callers and listeners see the same string.
     */
    private static final String TIMEOUT_FAILURE = "Negotiation timeout exceeded";
    private static final String INTERRUPTED_FAILURE = "Negotiation interrupted";

    private final Agent manager;
    /**
     * Copied from the builder at construction, so later builder changes do not reach this
     * instance; contractors are asked in this list order, one at a time.
     */
    private final List<Agent> contractors;
    private final int maxRounds;
    /**
     * Fraction in [0, 1] by which each later round's target sits below the best score so far; with
     * 0.1, a best score of 0.8 becomes a target of 0.72.
     */
    private final double improvementThreshold;
    /**
     * A best score at or below this value ends negotiation early with an award; scores are
     * lower-is-better.
     */
    private final double acceptanceThreshold;
    /**
     * Upper bound for one contractor request; the actual wait is also capped by the session time
     * left.
     */
    private final Duration proposalTimeout;
    private final ProposalEvaluator evaluator;
    private final ProposalRequester proposalRequester;
    /**
     * Copy-on-write, so addListener and removeListener may run while a notification loop iterates;
     * each loop sees the list as it was when the loop began.
     */
    private final List<NegotiationListener> listeners;
    /**
     * Starts the runnable that delivers onContractAwarded; the builder path supplies a
     * virtual-thread starter, and the two-argument constructor accepts any other starter.
     */
    private final Consumer<Runnable> awardObserverStarter;

    /**
     * Negotiation event listener for monitoring negotiation progress.
     */
    public interface NegotiationListener {
        /** Called when a negotiation round begins. */
        default void onRoundStarted(int round, int maxRounds) {}

        /** Called when proposals are received. */
        default void onProposalsReceived(int round, List<Proposal> proposals) {}

        /** Called when a counter-offer is requested. */
        default void onCounterOfferRequested(int round, double targetScore) {}

        /** Called when a contract is awarded. */
        default void onContractAwarded(Contract contract) {}

        /** Called when negotiation fails. */
        default void onNegotiationFailed(String reason) {}
    }

    /**
     * A listener fan-out that receives a cancellation flag; notifyWithinSessionBudget sets the
     * flag when it stops waiting, so the loop stops calling further listeners.
     */
    @FunctionalInterface
    private interface BoundedNotification {
        void run(BooleanSupplier cancelled);
    }

    /**
     * Proposal evaluator for scoring contractor proposals.
     */
    @FunctionalInterface
    public interface ProposalEvaluator {
        /**
         * Evaluate a proposal and return a score (lower is better).
         *
         * @param proposal the proposal to evaluate
         * @return evaluation score
         */
        double evaluate(Proposal proposal);
    }

    /**
     * Contractor-side request boundary. Production implementations must contact the
     * contractor and return its snapshotted proposal; the manager never fabricates quotes.
     */
    @FunctionalInterface
    public interface ProposalRequester {
        /**
         * timeout is how long the manager will wait for this call, never longer than
         * proposalTimeout or the session time left; in round 1 targetScore is Double.MAX_VALUE,
         * meaning no target. A null return counts as no proposal.
         */
        Proposal request(Agent contractor, NegotiationTask task, int round,
                         double targetScore, Duration timeout);
    }

    /**
     * Result of a multi-round negotiation.
     */
    public static class NegotiationResult {
        private final boolean success;
        private final Contract contract;
        /**
         * A failure before a round's proposals are gathered counts only the earlier rounds; once
         * they are gathered, that round counts too.
         */
        private final int roundsUsed;
        /**
         * Holds the list passed in, which from negotiate is every proposal gathered in all rounds,
         * not only the winning one.
         */
        private final List<Proposal> allProposals;
        private final String failureReason;

        private NegotiationResult(boolean success, Contract contract,
                                 int roundsUsed, List<Proposal> allProposals,
                                 String failureReason) {
            this.success = success;
            this.contract = contract;
            this.roundsUsed = roundsUsed;
            this.allProposals = allProposals;
            this.failureReason = failureReason;
        }

        public static NegotiationResult success(Contract contract, int rounds,
                                               List<Proposal> proposals) {
            return new NegotiationResult(true, contract, rounds, proposals, null);
        }

        public static NegotiationResult failure(String reason, int rounds,
                                               List<Proposal> proposals) {
            return new NegotiationResult(false, null, rounds, proposals, reason);
        }

        public boolean isSuccess() {
            return success;
        }

        public Contract getContract() {
            return contract;
        }

        public int getRoundsUsed() {
            return roundsUsed;
        }

        public List<Proposal> getAllProposals() {
            return allProposals;
        }

        public String getFailureReason() {
            return failureReason;
        }
    }

    /**
     * Create a negotiation instance from the provided builder.
     */
    private MultiRoundContractNet(Builder builder) {
        // Award notification runs on a new named virtual thread, so negotiate returns without
        // waiting for onContractAwarded listeners.
        this(builder, observer -> Thread.ofVirtual()
                .name("zalsavan-contract-net-award-observer")
                .start(observer));
    }

    private MultiRoundContractNet(Builder builder, Consumer<Runnable> awardObserverStarter) {
        this.manager = builder.manager;
        this.contractors = new ArrayList<>(builder.contractors);
        this.maxRounds = builder.maxRounds;
        this.improvementThreshold = builder.improvementThreshold;
        this.acceptanceThreshold = builder.acceptanceThreshold;
        this.proposalTimeout = builder.proposalTimeout;
        // Proposal::calculateScore is the default score when the builder sets no evaluator.
        this.evaluator = builder.evaluator != null ? builder.evaluator : Proposal::calculateScore;
        this.proposalRequester = builder.proposalRequester;
        this.listeners = new CopyOnWriteArrayList<>(builder.listeners);
        this.awardObserverStarter = awardObserverStarter;
    }

    /**
     * Execute multi-round contract negotiation for a task.
     *
     * @param task the task to negotiate
     * @return negotiation result
     */
    public NegotiationResult negotiate(NegotiationTask task) {
        // Computed once, so all rounds share one time budget; it is Long.MAX_VALUE when the task
        // has no deadline.
        long sessionDeadlineNanos = sessionDeadlineNanos(task);
        // With no contractors no round runs, and the result reports zero rounds and an empty
        // proposal list.
        if (contractors.isEmpty()) {
            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(0, List.of(), sessionDeadlineNanos);
            }
            // The failure listeners run under the same budget; if they outlast it or the thread is
            // interrupted, the result becomes a timeout or interruption failure instead.
            if (!notifyWithinSessionBudget(
                    cancelled -> notifyNegotiationFailed("No contractors available", cancelled),
                    sessionDeadlineNanos)) {
                return callbackFailure(0, List.of(), sessionDeadlineNanos);
            }
            return NegotiationResult.failure("No contractors available", 0, List.of());
        }

        List<Proposal> allProposals = new ArrayList<>();
        Proposal bestProposal = null;
        // Double.MAX_VALUE marks "no score yet", so any score below it becomes the best on first
        // evaluation.
        double bestScore = Double.MAX_VALUE;

        // Multi-round negotiation
        for (int round = 1; round <= maxRounds; round++) {
            // Effectively final copy of round, needed by the notification lambdas.
            int currentRound = round;
            // Failures before this round's proposals are gathered report round - 1 rounds used;
            // failures after they are gathered report round.
            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(round - 1, allProposals, sessionDeadlineNanos);
            }

            log.debug("Starting negotiation round {} of {} for task {}",
                round, maxRounds, task.getTaskId());

            if (!notifyWithinSessionBudget(
                    cancelled -> notifyRoundStarted(currentRound, maxRounds, cancelled),
                    sessionDeadlineNanos)) {
                return callbackFailure(round - 1, allProposals, sessionDeadlineNanos);
            }

            // Set target score for this round (for counter-offers)
            double targetScore = round == 1 ? Double.MAX_VALUE :
                bestScore * (1 - improvementThreshold);

            // Phase 1: Gather proposals
            List<Proposal> roundProposals;
            try {
                // targetScore is Double.MAX_VALUE in round 1 and bestScore times (1 -
                // improvementThreshold) afterwards, e.g. 0.8 and 0.1 give 0.72; if nothing has
                // been scored yet, bestScore is still MAX_VALUE and the target stays near it.
                roundProposals = collectProposals(task, round, targetScore, sessionDeadlineNanos);
            } catch (NegotiationInterruptedException e) {
                // Only interruption escapes collectProposals; other request failures are logged
                // per contractor and skipped.
                return interruptedFailure(round - 1, allProposals, sessionDeadlineNanos);
            }
            // Added before the listener call, so a failure right after still reports these
            // proposals.
            allProposals.addAll(roundProposals);

            if (!notifyWithinSessionBudget(
                    cancelled -> notifyProposalsReceived(currentRound, roundProposals, cancelled),
                    sessionDeadlineNanos)) {
                return callbackFailure(round, allProposals, sessionDeadlineNanos);
            }

            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(round, allProposals, sessionDeadlineNanos);
            }

            // An empty round is not scored and sends no counter-offer notice; because bestScore is
            // unchanged, the next round computes the same target again.
            if (roundProposals.isEmpty()) {
                log.warn("No proposals received in round {}", round);
                continue;
            }

            // Phase 2: Evaluate proposals
            for (Proposal proposal : roundProposals) {
                double score;
                try {
                    // Evaluator exceptions other than timeout and interruption are not caught here
                    // and propagate out of negotiate.
                    score = evaluateProposal(proposal, sessionDeadlineNanos);
                } catch (NegotiationTimedOutException e) {
                    return timeoutFailure(round, allProposals, sessionDeadlineNanos);
                } catch (NegotiationInterruptedException e) {
                    return interruptedFailure(round, allProposals, sessionDeadlineNanos);
                }
                // Strict less-than keeps the earliest proposal on ties, within a round and across
                // rounds; a NaN score never becomes best.
                if (score < bestScore) {
                    bestScore = score;
                    bestProposal = proposal;
                }
            }

            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(round, allProposals, sessionDeadlineNanos);
            }

            log.debug("Round {} best score: {} (target: {})", round, bestScore,
                round == 1 ? "none" : String.format("%.3f", targetScore));

            // Phase 3: Check if best proposal is acceptable
            if (bestScore <= acceptanceThreshold) {
                // Phase 4: Accept and award contract
                log.info("Proposal accepted in round {} with score {}", round, bestScore);
                // Interrupt and deadline are checked both before and after building the contract,
                // so one that arrives around the award still yields a failure, not a success.
                if (Thread.currentThread().isInterrupted()) {
                    return interruptedFailure(round, allProposals, sessionDeadlineNanos);
                }
                if (isExpired(sessionDeadlineNanos)) {
                    return timeoutFailure(round, allProposals, sessionDeadlineNanos);
                }
                Contract contract = awardContract(task, bestProposal);
                if (Thread.currentThread().isInterrupted()) {
                    return interruptedFailure(round, allProposals, sessionDeadlineNanos);
                }
                if (isExpired(sessionDeadlineNanos)) {
                    return timeoutFailure(round, allProposals, sessionDeadlineNanos);
                }
                return commitSuccess(contract, round, allProposals, sessionDeadlineNanos);
            }

            // Phase 5: Request counter-offers if more rounds remain
            if (round < maxRounds) {
                // Same formula as the next round's targetScore, so listeners see the target that
                // round will request; no notice follows the final round.
                double nextTargetScore = bestScore * (1 - improvementThreshold);
                if (!notifyWithinSessionBudget(
                        cancelled -> notifyCounterOfferRequested(
                            currentRound, nextTargetScore, cancelled),
                        sessionDeadlineNanos)) {
                    return callbackFailure(round, allProposals, sessionDeadlineNanos);
                }
            }
        }

        // Failed to reach acceptable proposal
        if (bestProposal != null) {
            if (Thread.currentThread().isInterrupted()) {
                return interruptedFailure(maxRounds, allProposals, sessionDeadlineNanos);
            }
            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(maxRounds, allProposals, sessionDeadlineNanos);
            }
            // Accept best proposal if we have one
            log.info("Accepting best proposal after {} rounds with score {}", maxRounds, bestScore);
            Contract contract = awardContract(task, bestProposal);
            if (Thread.currentThread().isInterrupted()) {
                return interruptedFailure(maxRounds, allProposals, sessionDeadlineNanos);
            }
            if (isExpired(sessionDeadlineNanos)) {
                return timeoutFailure(maxRounds, allProposals, sessionDeadlineNanos);
            }
            return commitSuccess(contract, maxRounds, allProposals, sessionDeadlineNanos);
        }

        // Reached only when no proposal in any round scored below Double.MAX_VALUE.
        if (!notifyWithinSessionBudget(
                cancelled -> notifyNegotiationFailed("No valid proposals received", cancelled),
                sessionDeadlineNanos)) {
            return callbackFailure(maxRounds, allProposals, sessionDeadlineNanos);
        }
        return NegotiationResult.failure("No valid proposals received",
            maxRounds, allProposals);
    }

    /**
     * Execute negotiation asynchronously.
     *
     * @param task the task to negotiate
     * @return a {@link CompletableFuture} that completes with the negotiation result
     */
    public CompletableFuture<NegotiationResult> negotiateAsync(NegotiationTask task) {
        // supplyAsync without an executor runs negotiate on the common ForkJoinPool; negotiate
        // still starts its own virtual threads for requests, evaluations and callbacks.
        return CompletableFuture.supplyAsync(() -> negotiate(task));
    }

    /**
     * Collect proposals from all contractors for a round.
     */
    private List<Proposal> collectProposals(NegotiationTask task, int round,
                                           double targetScore, long sessionDeadlineNanos) {
        List<Proposal> proposals = new ArrayList<>();

        // Contractors are asked one after another, so a slow contractor uses up session time that
        // later contractors in the list would have had.
        for (Agent contractor : contractors) {
            // Recomputed for each contractor: with a 30 s proposalTimeout and 5 s left in the
            // session, this request gets 5 s; with no session deadline, only proposalTimeout
            // applies.
            Duration requestTimeout = effectiveRequestTimeout(sessionDeadlineNanos);
            // Once the session budget is gone, the remaining contractors are not asked and the
            // proposals gathered so far are returned.
            if (requestTimeout.isZero() || requestTimeout.isNegative()) {
                break;
            }
            try {
                Proposal proposal = requestProposal(
                    contractor, task, round, targetScore, requestTimeout, sessionDeadlineNanos
                );
                // Null covers a requester returning null, a failed validation, a timeout, or a
                // reply that arrived after a deadline.
                if (proposal == null) {
                    continue;
                }
                proposals.add(proposal);
            } catch (NegotiationInterruptedException e) {
                throw e;
            } catch (Exception e) {
                log.warn("Failed to get proposal from {}: {}", contractor.id(), e.getMessage());
            }
        }

        return proposals;
    }

    private Proposal requestProposal(Agent contractor, NegotiationTask task, int round,
                                    double targetScore, Duration timeout,
                                    long sessionDeadlineNanos) throws Exception {
        long requestDeadlineNanos = deadlineAfter(timeout);
        // Validation and the snapshot run inside the task, so slow getters on the returned
        // proposal also count against the timeout.
        FutureTask<Proposal> request = new FutureTask<>(() -> {
            Proposal requested = proposalRequester.request(
                contractor, task, round, targetScore, timeout
            );
            return requested == null ? null : validateAndSnapshot(contractor, task, requested);
        });
        // A separate virtual thread lets get give up on the requester while the calling thread
        // moves on.
        Thread.ofVirtual().name("zalsavan-contract-net-request").start(request);

        try {
            // Waits for the earlier of the two deadlines; the timeout was already capped by the
            // session, so this normally equals the request deadline.
            long waitNanos = Math.min(
                remainingNanos(requestDeadlineNanos), remainingNanos(sessionDeadlineNanos)
            );
            // Zero means a deadline has already passed, so the task is cancelled with interruption
            // and no proposal is taken.
            if (waitNanos == 0L) {
                request.cancel(true);
                return null;
            }
            Proposal proposal = request.get(waitNanos, TimeUnit.NANOSECONDS);
            // A proposal that completes after either deadline is discarded, even though get
            // returned it.
            return isExpired(requestDeadlineNanos) || isExpired(sessionDeadlineNanos)
                ? null : proposal;
        } catch (TimeoutException e) {
            // cancel(true) interrupts the requester thread; whether the requester actually stops
            // depends on how it handles interrupts.
            request.cancel(true);
            log.warn("Proposal request to {} timed out", contractor.id());
            return null;
        } catch (InterruptedException e) {
            request.cancel(true);
            // Restores the interrupt flag that get cleared, so the isInterrupted checks in
            // negotiate see it.
            Thread.currentThread().interrupt();
            throw new NegotiationInterruptedException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Exceptions from the requester, checked or unchecked, are rethrown as-is for
            // collectProposals to log; an Error is wrapped in IllegalStateException.
            if (cause instanceof Exception exception) {
                throw exception;
            }
            throw new IllegalStateException("Proposal requester failed", cause);
        }
    }

    /**
     * Runs the evaluator on a virtual thread and returns its score, turning a passed deadline into
     * NegotiationTimedOutException and an interrupt into NegotiationInterruptedException.
     */
    private double evaluateProposal(Proposal proposal, long sessionDeadlineNanos) {
        FutureTask<Double> evaluation = new FutureTask<>(() -> evaluator.evaluate(proposal));
        Thread.ofVirtual().name("zalsavan-contract-net-evaluation").start(evaluation);
        try {
            // With no session deadline it waits without limit; the flag check afterwards catches
            // an interrupt set after get has returned.
            if (sessionDeadlineNanos == Long.MAX_VALUE) {
                double score = evaluation.get();
                if (Thread.currentThread().isInterrupted()) {
                    throw interruptedException();
                }
                return score;
            }
            long waitNanos = remainingNanos(sessionDeadlineNanos);
            if (waitNanos == 0L) {
                evaluation.cancel(true);
                throw new NegotiationTimedOutException();
            }
            double score = evaluation.get(waitNanos, TimeUnit.NANOSECONDS);
            // A score that arrives after the deadline is not used.
            if (isExpired(sessionDeadlineNanos)) {
                throw new NegotiationTimedOutException();
            }
            return score;
        } catch (TimeoutException e) {
            evaluation.cancel(true);
            throw new NegotiationTimedOutException();
        } catch (InterruptedException e) {
            evaluation.cancel(true);
            Thread.currentThread().interrupt();
            throw new NegotiationInterruptedException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // RuntimeExceptions and Errors from the evaluator are rethrown unchanged and are not
            // caught by negotiate; anything else is wrapped.
            if (cause instanceof RuntimeException exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Proposal evaluator failed", cause);
        }
    }

    /**
     * Returns true only when the notification finished within the session budget, or, with no
     * deadline, finished without an interrupt. If the thread is already interrupted or a finite
     * deadline has passed, it returns false before calling any listener.
     */
    private boolean notifyWithinSessionBudget(
            BoundedNotification notification, long sessionDeadlineNanos) {
        if (Thread.currentThread().isInterrupted()
                || sessionDeadlineNanos != Long.MAX_VALUE
                && remainingNanos(sessionDeadlineNanos) == 0L) {
            return false;
        }
        // Shared with the callback thread and set before cancel, so the notify loops stop before
        // the next listener even when a listener ignores the interrupt.
        AtomicBoolean cancelled = new AtomicBoolean();
        FutureTask<Void> callback = new FutureTask<>(() -> {
            notification.run(cancelled::get);
            return null;
        });
        Thread.ofVirtual().name("zalsavan-contract-net-listener").start(callback);
        try {
            if (sessionDeadlineNanos == Long.MAX_VALUE) {
                callback.get();
                return !Thread.currentThread().isInterrupted();
            }
            long waitNanos = remainingNanos(sessionDeadlineNanos);
            if (waitNanos == 0L) {
                cancelled.set(true);
                callback.cancel(true);
                return false;
            }
            callback.get(waitNanos, TimeUnit.NANOSECONDS);
            // The callback finished, but if the deadline passed in the meantime, the call still
            // counts as out of budget.
            return !isExpired(sessionDeadlineNanos);
        } catch (TimeoutException e) {
            cancelled.set(true);
            callback.cancel(true);
            return false;
        } catch (InterruptedException e) {
            // Returns false with the interrupt flag restored, which callbackFailure reports as an
            // interruption.
            cancelled.set(true);
            callback.cancel(true);
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A listener exception reaches the caller of negotiate instead of being treated as a
            // timeout.
            if (cause instanceof RuntimeException exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Negotiation listener failed", cause);
        }
    }

    /**
     * Each getter is called once, and both the checks and the returned proposal use those same
     * values, so a value checked here is the value stored.
     */
    private Proposal validateAndSnapshot(Agent contractor, NegotiationTask task,
                                         Proposal proposal) {
        String proposalId = proposal.getProposalId();
        String contractorId = proposal.getContractorId();
        String taskId = proposal.getTaskId();
        double cost = proposal.getCost();
        long estimatedTimeMs = proposal.getEstimatedTimeMs();
        double confidence = proposal.getConfidence();
        Map<String, Object> capabilities = proposal.getCapabilities();

        // contractor.id() is the receiver, so a null contractorId in the proposal counts as a
        // mismatch, as does one naming another contractor.
        if (!contractor.id().equals(contractorId)) {
            log.warn("Ignoring proposal from {}: contractorId mismatch ({})",
                contractor.id(), contractorId);
            return null;
        }
        if (!task.getTaskId().equals(taskId)) {
            log.warn("Ignoring proposal from {}: taskId mismatch ({})",
                contractor.id(), taskId);
            return null;
        }
        // A rejected proposal returns null and is skipped like a missing reply.
        if (!hasValidEconomics(cost, estimatedTimeMs, confidence) || capabilities == null) {
            log.warn("Ignoring proposal from {}: invalid proposal economics or capabilities",
                contractor.id());
            return null;
        }
        return new Proposal(
            proposalId, contractorId, taskId,
            cost, estimatedTimeMs, confidence, capabilities
        );
    }

    private Duration effectiveRequestTimeout(long sessionDeadlineNanos) {
        long proposalTimeoutNanos = toNanosSaturated(proposalTimeout);
        long remainingNanos = remainingNanos(sessionDeadlineNanos);
        return Duration.ofNanos(Math.min(proposalTimeoutNanos, remainingNanos));
    }

    /**
     * Converts the wall-clock deadline once into a System.nanoTime deadline, so later checks do
     * not depend on wall-clock changes. A deadline at or before now gives the current nanoTime,
     * which is already expired; a sum past Long.MAX_VALUE saturates to Long.MAX_VALUE, which then
     * means no deadline.
     */
    private static long sessionDeadlineNanos(NegotiationTask task) {
        if (task.getDeadline() == null) {
            return Long.MAX_VALUE;
        }
        long monotonicStart = System.nanoTime();
        Duration remaining = Duration.between(Instant.now(), task.getDeadline());
        long remainingNanos = toNanosSaturated(remaining);
        if (remainingNanos == 0L) {
            return monotonicStart;
        }
        try {
            return Math.addExact(monotonicStart, remainingNanos);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * A zero duration gives an already-expired deadline; overflow saturates to Long.MAX_VALUE, the
     * no-deadline sentinel.
     */
    private static long deadlineAfter(Duration duration) {
        long timeoutNanos = toNanosSaturated(duration);
        if (timeoutNanos == 0L) {
            return System.nanoTime();
        }
        long now = System.nanoTime();
        try {
            return Math.addExact(now, timeoutNanos);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Never negative: a passed deadline reports 0, which is how the expiry checks detect it.
     * Long.MAX_VALUE is returned unchanged as the no-deadline sentinel, and subtracting nanoTime
     * from the deadline follows the nanoTime rule of comparing by difference.
     */
    private static long remainingNanos(long deadlineNanos) {
        if (deadlineNanos == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, deadlineNanos - System.nanoTime());
    }

    private static boolean isExpired(long deadlineNanos) {
        return deadlineNanos != Long.MAX_VALUE
            && remainingNanos(deadlineNanos) == 0L;
    }

    /**
     * notifyWithinSessionBudget returns false for two reasons, and the interrupt flag tells them
     * apart; anything that is not an interrupt is reported as a timeout.
     */
    private NegotiationResult callbackFailure(
            int roundsUsed, List<Proposal> proposals, long sessionDeadlineNanos) {
        return Thread.currentThread().isInterrupted()
            ? interruptedFailure(roundsUsed, proposals, sessionDeadlineNanos)
            : timeoutFailure(roundsUsed, proposals, sessionDeadlineNanos);
    }

    private NegotiationResult timeoutFailure(
            int roundsUsed, List<Proposal> proposals, long sessionDeadlineNanos) {
        // The failure notice shares the session budget; if the deadline has already passed or the
        // thread is interrupted, no listener is called, and the notification result is ignored
        // either way.
        notifyWithinSessionBudget(
            cancelled -> notifyNegotiationFailed(TIMEOUT_FAILURE, cancelled),
            sessionDeadlineNanos
        );
        return NegotiationResult.failure(TIMEOUT_FAILURE, roundsUsed, proposals);
    }

    private NegotiationResult interruptedFailure(
            int roundsUsed, List<Proposal> proposals, long sessionDeadlineNanos) {
        notifyWithinSessionBudget(
            cancelled -> notifyNegotiationFailed(INTERRUPTED_FAILURE, cancelled),
            sessionDeadlineNanos
        );
        return NegotiationResult.failure(INTERRUPTED_FAILURE, roundsUsed, proposals);
    }

    /**
     * Unchecked, so they can pass out of evaluateProposal and be caught in negotiate.
     */
    private static final class NegotiationTimedOutException extends RuntimeException {}

    private static final class NegotiationInterruptedException extends RuntimeException {
        private NegotiationInterruptedException(InterruptedException cause) {
            super(cause);
        }
    }

    /**
     * Used when the evaluator returned but the interrupt flag is set, a case where no
     * InterruptedException was thrown.
     */
    private static NegotiationInterruptedException interruptedException() {
        return new NegotiationInterruptedException(new InterruptedException(INTERRUPTED_FAILURE));
    }

    /**
     * Null, zero and negative durations map to 0, and durations too long for a long nanosecond
     * count map to Long.MAX_VALUE.
     */
    private static long toNanosSaturated(Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) {
            return 0L;
        }
        try {
            return duration.toNanos();
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Example: cost 12.5, 4000 ms and confidence 0.8 pass; a NaN or infinite cost, a negative
     * time, or confidence 1.2 fail.
     */
    private static boolean hasValidEconomics(double cost, long estimatedTimeMs, double confidence) {
        return Double.isFinite(cost) && cost >= 0.0
            && estimatedTimeMs >= 0L
            && Double.isFinite(confidence) && confidence >= 0.0 && confidence <= 1.0;
    }

    /**
     * Award a contract to the winning contractor.
     */
    private Contract awardContract(NegotiationTask task, Proposal proposal) {
        String contractId = UUID.randomUUID().toString();

        // The contract takes its contractor id from the validated copy of the proposal and a fresh
        // random UUID as its id.
        return new Contract(
            contractId,
            task.getTaskId(),
            manager.id(),
            proposal.getContractorId(),
            proposal
        );
    }

    /**
     * Final gate before success: the listener list is copied first, so award observers are those
     * registered at this moment, and then interrupt and deadline are checked once more.
     */
    private NegotiationResult commitSuccess(
            Contract contract,
            int roundsUsed,
            List<Proposal> proposals,
            long sessionDeadlineNanos) {
        List<NegotiationListener> awardObservers = List.copyOf(listeners);
        if (Thread.currentThread().isInterrupted()) {
            return interruptedFailure(roundsUsed, proposals, sessionDeadlineNanos);
        }
        if (isExpired(sessionDeadlineNanos)) {
            return timeoutFailure(roundsUsed, proposals, sessionDeadlineNanos);
        }
        // Award listeners are notified only after the result has been committed.
        NegotiationResult result = NegotiationResult.success(contract, roundsUsed, proposals);
        // The starter runs the loop on another thread, so negotiate returns without waiting and
        // listener failures cannot change the result.
        notifyContractAwardedAfterCommit(contract, awardObservers);
        return result;
    }

    // Listener callbacks

    private void notifyRoundStarted(int round, int max, BooleanSupplier cancelled) {
        // The cancelled flag and the interrupt are checked before each listener, so after a
        // timeout no further listeners are called; a listener already running stops only if it
        // reacts to the interrupt.
        for (NegotiationListener listener : listeners) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                return;
            }
            listener.onRoundStarted(round, max);
        }
    }

    private void notifyProposalsReceived(
            int round, List<Proposal> proposals, BooleanSupplier cancelled) {
        for (NegotiationListener listener : listeners) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                return;
            }
            listener.onProposalsReceived(round, proposals);
        }
    }

    private void notifyCounterOfferRequested(
            int round, double targetScore, BooleanSupplier cancelled) {
        for (NegotiationListener listener : listeners) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                return;
            }
            listener.onCounterOfferRequested(round, targetScore);
        }
    }

    private void notifyContractAwardedAfterCommit(
            Contract contract, List<NegotiationListener> awardObservers) {
        awardObserverStarter.accept(() -> {
            for (NegotiationListener listener : awardObservers) {
                // A RuntimeException from one award listener is logged, and the remaining
                // listeners still run.
                try {
                    listener.onContractAwarded(contract);
                } catch (RuntimeException e) {
                    log.warn("Contract award listener failed after commit: {}",
                        e.getMessage());
                }
            }
        });
    }

    private void notifyNegotiationFailed(String reason, BooleanSupplier cancelled) {
        for (NegotiationListener listener : listeners) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                return;
            }
            listener.onNegotiationFailed(reason);
        }
    }

    /**
     * Add a negotiation listener.
     */
    public void addListener(NegotiationListener listener) {
        // Affects notifications that start after this call; a loop already iterating keeps its
        // earlier snapshot.
        listeners.add(listener);
    }

    /**
     * Remove a negotiation listener.
     */
    public void removeListener(NegotiationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get the maximum number of negotiation rounds.
     */
    public int getMaxRounds() {
        return maxRounds;
    }

    /**
     * Get the improvement threshold for counter-offers.
     */
    public double getImprovementThreshold() {
        return improvementThreshold;
    }

    /**
     * Get the acceptance threshold.
     */
    public double getAcceptanceThreshold() {
        return acceptanceThreshold;
    }

    /**
     * Get the contractors in the negotiation.
     */
    public List<Agent> getContractors() {
        // Returns an unmodifiable copy, so callers cannot change which contractors are asked.
        return List.copyOf(contractors);
    }

    /**
     * Create a new builder for negotiation configuration.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link MultiRoundContractNet}.
     */
    public static class Builder {
        private Agent manager;
        /**
         * An empty list is allowed at build time; negotiate then fails with "No contractors
         * available".
         */
        private List<Agent> contractors = new ArrayList<>();
        private int maxRounds = 3;
        private double improvementThreshold = 0.1;
        private double acceptanceThreshold = 0.5;
        private Duration proposalTimeout = Duration.ofSeconds(30);
        private ProposalEvaluator evaluator;
        private ProposalRequester proposalRequester;
        private List<NegotiationListener> listeners = new ArrayList<>();

        public Builder manager(Agent manager) {
            this.manager = manager;
            return this;
        }

        public Builder contractors(List<Agent> contractors) {
            // Copied, so later changes to the caller's list do not reach the builder.
            this.contractors = new ArrayList<>(contractors);
            return this;
        }

        public Builder addContractor(Agent contractor) {
            this.contractors.add(contractor);
            return this;
        }

        public Builder maxRounds(int maxRounds) {
            if (maxRounds < 1) {
                throw new IllegalArgumentException("maxRounds must be at least 1");
            }
            this.maxRounds = maxRounds;
            return this;
        }

        public Builder improvementThreshold(double threshold) {
            // With 1.0, every target after round 1 becomes 0.
            if (threshold < 0.0 || threshold > 1.0) {
                throw new IllegalArgumentException(
                    "improvementThreshold must be between 0 and 1"
                );
            }
            this.improvementThreshold = threshold;
            return this;
        }

        public Builder acceptanceThreshold(double threshold) {
            // No upper bound: a very large value accepts the first round's best proposal.
            if (threshold < 0.0) {
                throw new IllegalArgumentException(
                    "acceptanceThreshold must be non-negative"
                );
            }
            this.acceptanceThreshold = threshold;
            return this;
        }

        public Builder proposalTimeout(Duration timeout) {
            // Not checked here; build rejects a null, zero or negative timeout.
            this.proposalTimeout = timeout;
            return this;
        }

        public Builder evaluator(ProposalEvaluator evaluator) {
            this.evaluator = evaluator;
            return this;
        }

        public Builder proposalRequester(ProposalRequester requester) {
            this.proposalRequester = requester;
            return this;
        }

        public Builder addListener(NegotiationListener listener) {
            this.listeners.add(listener);
            return this;
        }

        public MultiRoundContractNet build() {
            if (manager == null) {
                throw new IllegalStateException("Manager agent must be set");
            }
            // A missing or non-positive timeout would leave no time for any request, so build
            // rejects it.
            if (proposalTimeout == null
                    || proposalTimeout.isZero()
                    || proposalTimeout.isNegative()) {
                throw new IllegalStateException("proposalTimeout must be a positive duration");
            }
            if (proposalRequester == null) {
                throw new IllegalStateException(
                    "ProposalRequester must be set — MultiRoundContractNet cannot contact "
                        + "contractors without a caller-supplied proposal source"
                );
            }
            return new MultiRoundContractNet(this);
        }
    }

    /**
     * Task for negotiation.
     */
    public static class NegotiationTask {
        private final String taskId;
        private final String description;
        private final Map<String, Object> requirements;
        private final Instant deadline;

        public NegotiationTask(String taskId, String description) {
            // No requirements and no deadline, so negotiation runs without a session time limit.
            this(taskId, description, Map.of(), null);
        }

        public NegotiationTask(String taskId, String description,
                              Map<String, Object> requirements, Instant deadline) {
            this.taskId = taskId;
            this.description = description;
            // Map.copyOf makes an unmodifiable copy and throws on null keys or values; a null map
            // becomes empty.
            this.requirements = requirements != null ? Map.copyOf(requirements) : Map.of();
            // Null means no session deadline.
            this.deadline = deadline;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getDescription() {
            return description;
        }

        public Map<String, Object> getRequirements() {
            return requirements;
        }

        public Instant getDeadline() {
            return deadline;
        }

        @Override
        public String toString() {
            return String.format("Task[id=%s, description=%s]", taskId, description);
        }
    }
}
