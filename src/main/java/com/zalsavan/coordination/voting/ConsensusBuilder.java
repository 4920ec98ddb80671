/*
 * Collects a topic, options, voters and voting rules through chained setters; vote() then checks
 * them, packs them into a VotingConfig and sends one prompt to every agent in parallel. Each reply
 * is parsed into a Vote, and the list goes to RankedChoiceVoting or to MajorityVoting, depending
 * on the method. Listeners added before vote() receive each parsed vote on a pool thread, then one
 * quorum notice after collection, then the final result on the calling thread. The setters write
 * plain fields that pool threads read, so all configuration has to be finished before vote() is
 * called.
 */
package com.zalsavan.coordination.voting;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for configuring and executing multi-agent voting.
 *
 * <p>Collects votes from configured agents in parallel, applies the
 * specified voting algorithm, and returns the result.
 *
 * <p>Example usage:
 * <pre>
 * VotingResult result = ConsensusBuilder.create()
 *     .topic("Next architecture decision")
 *     .options("Microservices", "Monolith", "Serverless")
 *     .among(agents)
 *     .method(VotingMethod.MAJORITY)
 *     .timeout(Duration.ofSeconds(60))
 *     .vote();
 * </pre>
 *
 * @see VotingResult
 * @see MajorityVoting
 * @see RankedChoiceVoting
 */
public class ConsensusBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ConsensusBuilder.class);

    private String topic;
    private List<String> options;
    private List<? extends Agent> voters;
    private VotingMethod method = VotingMethod.MAJORITY;
    private Duration timeout = Duration.ofSeconds(30);
    /**
     * Counted against the votes that actually arrived; VotingConfig raises any value below 1 to 1.
     */
    private int quorum = 1;
    /**
     * VotingConfig replaces values at or below 0, or above 1, with this same default.
     */
    private double supermajorityThreshold = 0.667;
    private final List<VotingListener> listeners = new ArrayList<>();

    private ConsensusBuilder() {
    }

    /**
     * Creates a new ConsensusBuilder instance.
     */
    public static ConsensusBuilder create() {
        return new ConsensusBuilder();
    }

    public ConsensusBuilder topic(String topic) {
        this.topic = topic;
        return this;
    }

    public ConsensusBuilder options(List<String> options) {
        this.options = options;
        return this;
    }

    /**
     * List.of makes an immutable list and throws NullPointerException if any option is null.
     */
    public ConsensusBuilder options(String... options) {
        this.options = List.of(options);
        return this;
    }

    public ConsensusBuilder among(List<? extends Agent> voters) {
        this.voters = voters;
        return this;
    }

    public ConsensusBuilder method(VotingMethod method) {
        this.method = method;
        return this;
    }

    public ConsensusBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public ConsensusBuilder quorum(int quorum) {
        this.quorum = quorum;
        return this;
    }

    public ConsensusBuilder supermajorityThreshold(double threshold) {
        this.supermajorityThreshold = threshold;
        return this;
    }

    /**
     * Adds a voting event listener.
     */
    public ConsensusBuilder listener(VotingListener listener) {
        this.listeners.add(listener);
        return this;
    }

    /**
     * Collects votes from all agents in parallel and returns the tallied result.
     *
     * @return voting result
     * @throws IllegalStateException if required fields are not set
     */
    public VotingResult vote() {
        // Runs first so that a missing topic, options list or voter list fails before any thread
        // is started.
        validate();

        VotingConfig config = new VotingConfig(topic, options, timeout, method, quorum, supermajorityThreshold);
        List<Vote> votes = collectVotes(config);

        VotingResult result;
        // Every other method, WEIGHTED and UNANIMOUS included, goes through MajorityVoting, which
        // switches on config.votingMethod(); votes built here always weigh 1.0, so WEIGHTED is
        // decided on plain counts.
        if (method == VotingMethod.RANKED_CHOICE) {
            result = RankedChoiceVoting.tally(votes, config);
        } else {
            result = MajorityVoting.tally(votes, config);
        }

        // Notify completion listeners
        for (VotingListener listener : listeners) {
            // An exception thrown by a listener here escapes vote(), and the result is never
            // returned.
            listener.onComplete(result);
        }

        logger.info("Voting completed on '{}': winner={}, totalVotes={}, quorumMet={}",
                topic, result.winner(), result.totalVotes(), result.quorumMet());
        return result;
    }

    private void validate() {
        if (topic == null || topic.isBlank()) {
            throw new IllegalStateException("topic must be set");
        }
        if (options == null || options.isEmpty()) {
            throw new IllegalStateException("options must be set");
        }
        if (voters == null || voters.isEmpty()) {
            throw new IllegalStateException("voters must be set");
        }
    }

    @SuppressWarnings("unchecked")
    private List<Vote> collectVotes(VotingConfig config) {
        List<Vote> collectedVotes = new CopyOnWriteArrayList<>();
        boolean quorumNotified = false;

        // validate() guarantees at least one voter, so the pool size is never 0, which
        // newFixedThreadPool would reject; with 25 voters, 10 threads run and the other calls wait
        // in the queue.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(voters.size(), 10));
        try {
            // Build the voting prompt to send to each agent's LLM
            String prompt = buildVotingPrompt();

            List<CompletableFuture<Vote>> futures = new ArrayList<>();
            for (Agent voter : voters) {
                CompletableFuture<Vote> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        // Any exception from chat, parsing or a listener is caught below and
                        // turned into a null vote, so one failing agent does not fail the allOf
                        // wait.
                        String response = voter.chat(prompt, false, false);
                        String choice = parseChoice(response, options);

                        // In ranked mode the parsed choice is unused; parseRanking never returns
                        // an empty list when options is non-empty, so ofRanked does not throw.
                        Vote vote = method == VotingMethod.RANKED_CHOICE
                                ? Vote.ofRanked(voter.id(), parseRanking(response, options))
                                : Vote.of(voter.id(), choice);
                        // Notify listeners
                        for (VotingListener listener : listeners) {
                            // Runs on pool threads, so listeners may be called concurrently; if
                            // one throws, this agent's vote is discarded.
                            listener.onVoteReceived(vote);
                        }
                        return vote;
                    } catch (Exception e) {
                        logger.warn("Agent {} failed to vote: {}", voter.id(), e.getMessage());
                        return null;
                    }
                }, executor);
                futures.add(future);
            }

            // Wait for all voters with timeout
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0]));

            try {
                // A TimeoutException after the configured timeout (30 s by default) is only
                // logged; agents that have not answered by then are simply left out below.
                allFutures.get(config.timeout().toMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logger.warn("Voting timeout or error on '{}': {}", topic, e.getMessage());
            }

            // Collect successful results
            for (CompletableFuture<Vote> future : futures) {
                try {
                    // getNow returns null for a future that has not finished, so late votes are
                    // dropped even if they arrive a moment later.
                    Vote vote = future.getNow(null);
                    if (vote != null) {
                        collectedVotes.add(vote);
                        // Check quorum
                        if (!quorumNotified && collectedVotes.size() >= config.quorum()) {
                            quorumNotified = true;
                            for (VotingListener listener : listeners) {
                                listener.onQuorumReached(collectedVotes.size(), config.quorum());
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Failed to get vote result: {}", e.getMessage());
                }
            }
        } finally {
            // Waits up to 5 s, then interrupts the workers and waits up to 2 s more, so a call
            // with hung agents returns roughly timeout plus 7 s.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    executor.awaitTermination(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see that it was interrupted.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        return new ArrayList<>(collectedVotes);
    }

    private String buildVotingPrompt() {
        StringBuilder sb = new StringBuilder();
        // With topic "X", options A and B and a majority method, the prompt reads "Vote on: X",
        // "Options: A, B", "Respond with your chosen option." on three lines.
        sb.append("Vote on: ").append(topic).append("\n");
        sb.append("Options: ");
        for (int i = 0; i < options.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(options.get(i));
        }
        sb.append(method == VotingMethod.RANKED_CHOICE
                ? "\nRank the options in order of preference, most preferred first."
                : "\nRespond with your chosen option.");
        return sb.toString();
    }

    /**
     * Parses the agent's response to extract the chosen option.
     * Finds the option that the response names first (case-insensitive), the
     * longer one where two start at the same place. If none match, returns the
     * first option as default.
     */
    static String parseChoice(String response, List<String> options) {
        if (response == null || response.isBlank()) {
            return options.get(0);
        }
        String lowerResponse = response.toLowerCase(Locale.ROOT);
        String choice = options.get(0);
        // The MAX_VALUE start means the first option found anywhere replaces the default; the
        // first option is kept only when no option appears at all.
        int choiceAt = Integer.MAX_VALUE;
        for (String option : options) {
            int at = lowerResponse.indexOf(option.toLowerCase(Locale.ROOT));
            // Options "Go" and "Golang" with the reply "golang is best": both are found at index
            // 0, so the longer one, "Golang", wins.
            if (at >= 0 && (at < choiceAt || (at == choiceAt && option.length() > choice.length()))) {
                choice = option;
                choiceAt = at;
            }
        }
        return choice;
    }

    /**
     * Parses the agent's response into a ranking for ranked choice voting:
     * the options it names (case-insensitive) in the order it names them, as
     * in {@link #parseChoice}. If none match, ranks the first option alone.
     */
    static List<String> parseRanking(String response, List<String> options) {
        // A null reply becomes empty text, so no option matches and the first option is ranked
        // alone.
        String lowerResponse = response == null ? "" : response.toLowerCase(Locale.ROOT);
        List<String> ranking = new ArrayList<>();
        for (String option : options) {
            if (lowerResponse.contains(option.toLowerCase(Locale.ROOT))) {
                ranking.add(option);
            }
        }
        // Options Microservices, Monolith and Serverless with the reply "serverless, then
        // monolith" give [Serverless, Monolith]; an option found inside another, such as "Go" in
        // "Golang", is ranked too.
        ranking.sort(Comparator.comparingInt((String o) -> lowerResponse.indexOf(o.toLowerCase(Locale.ROOT)))
                .thenComparing(String::length, Comparator.reverseOrder()));
        return ranking.isEmpty() ? List.of(options.get(0)) : ranking;
    }
}
