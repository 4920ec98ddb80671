/*
 * Runs multi-agent debates. startDebate registers a DebateSession under a random id and announces
 * it. submitPosition, vote and submitCounterArgument then update that session and relay a message
 * to the other participants through the shared transport. Once a session holds as many positions
 * as it has participants, completeRound scores the stances: it ends the debate with consensus,
 * ends it in deadlock after the last round, or opens the next round. Those four calls all need the
 * handler started, and all but startDebate need an existing session that is still IN_PROGRESS.
 */
package com.zalsavan.protocols.handlers;

import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.models.AgentEndpoint;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.Transport;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements @Debate annotation pattern for multi-agent deliberation.
 * Orchestrates consensus-building through structured rounds of opinion exchange.
 * 
 * @see ProtocolHandler
 * @see Debate
 */
public final class DebateProtocolHandler extends AbstractProtocolHandler {
    
    /**
     * Static logger used by the debate logic; the inherited instance logger still carries the base
     * class lifecycle messages.
     */
    private static final Logger log = LoggerFactory.getLogger(DebateProtocolHandler.class);
    
    /**
     * Round limit, threshold and strategy are copied into every session that startDebate creates,
     * so all sessions of one handler share this configuration.
     */
    private final int maxRounds;
    private final double consensusThreshold;
    private final Debate.ConsensusStrategy strategy;
    private final Duration roundTimeout;
    
    // Active debate sessions
    private final Map<String, DebateSession> activeDebates = new ConcurrentHashMap<>();
    
    // Scheduler, shut down when the handler stops
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    
    /**
     * Create debate handler with configuration.
     * 
     * @param transport Transport for message delivery
     * @param maxRounds Maximum debate rounds
     * @param consensusThreshold Minimum agreement ratio (0.0-1.0)
     * @param strategy Consensus strategy
     * @param roundTimeoutMs Timeout per round in milliseconds
     */
    public DebateProtocolHandler(Transport transport,
                               int maxRounds,
                               double consensusThreshold,
                               Debate.ConsensusStrategy strategy,
                               long roundTimeoutMs) {
        super(transport);
        this.maxRounds = maxRounds;
        this.consensusThreshold = consensusThreshold;
        this.strategy = strategy;
        // Built from the millisecond argument; for example, 30000 becomes a 30 second Duration.
        this.roundTimeout = Duration.ofMillis(roundTimeoutMs);
    }
    
    @Override
    protected String getHandlerName() {
        return "Debate";
    }
    
    @Override
    protected void onStop() {
        // Runs after the transport has stopped. It refuses new tasks, waits up to five seconds for
        // running ones, then forces cancellation.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted, the shutdown is still forced and the interrupt flag is
            // restored so callers further up can see it.
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Start a new debate session.
     * 
     * @param topic Debate topic
     * @param initiator Agent starting the debate
     * @param participants List of participant agent IDs
     * @return The new debate session
     */
    public DebateSession startDebate(String topic, AgentEndpoint initiator, List<String> participants) 
            throws HandlerException {
        
        // Fails with HandlerException before any session exists if the handler has not been
        // started.
        validateRunning();
        
        // Create debate session
        DebateSession session = new DebateSession(
            UUID.randomUUID().toString(),
            topic,
            initiator.getAgentId(),
            new CopyOnWriteArrayList<>(participants),
            maxRounds,
            consensusThreshold,
            strategy
        );
        
        // The session is registered before anything is sent, so it exists even if every
        // announcement fails; a failed send to one participant is only logged.
        activeDebates.put(session.getId(), session);
        
        // Send debate start message to all participants
        Message startMsg = Message.builder()
            .type(Message.MessageType.DEBATE_START)
            .sender(initiator)
            .topic(topic)
            .metadata(Map.of(
                "debateId", session.getId(),
                "maxRounds", maxRounds,
                "participants", participants
            ))
            .conversationId(session.getId())
            .build();
        
        // The initiator is the sender, so an initiator listed among the participants does not get
        // its own announcement.
        broadcastToParticipants(session, startMsg);
        
        log.info("Debate started: {} by {} with {} participants", 
            topic, initiator.getAgentId(), participants.size());
        
        return session;
    }
    
    /**
     * Submit an opinion in a debate.
     * 
     * @param debateId Debate session ID
     * @param sender Agent submitting opinion
     * @param stance Agent's stance
     * @param confidence Confidence level (1-10)
     * @param reasoning Reasoning for the stance
     */
    public void submitPosition(String debateId, 
                             AgentEndpoint sender,
                             String stance, 
                             int confidence, 
                             String reasoning) 
            throws HandlerException {
        
        validateRunning();
        
        // Throws for an unknown id, and for a debate that has already ended in consensus or
        // deadlock.
        DebateSession session = getSession(debateId);
        
        // Record position
        session.recordPosition(sender.getAgentId(), stance, confidence, reasoning);
        
        // Send opinion message
        Message opinionMsg = Message.builder()
            .type(Message.MessageType.DEBATE_OPINION)
            .sender(sender)
            .content(reasoning)
            .metadata(Map.of(
                "debateId", debateId,
                "stance", stance,
                "confidence", confidence,
                "round", session.getCurrentRound()
            ))
            .conversationId(debateId)
            .build();
        
        // Other participants see the confidence as it was passed in, while the stored Position
        // keeps it clamped to 1..10.
        broadcastToParticipants(session, opinionMsg);
        
        log.debug("Position submitted in debate {}: {} takes '{}' (confidence: {})",
            debateId, sender.getAgentId(), stance, confidence);
        
        // Check if round is complete
        if (session.allPositionsSubmitted()) {
            // A repeated submission from the same agent replaces its earlier position and does not
            // raise the count, but positions from agents outside the participant list do count.
            // With three participants, the third distinct submitter triggers scoring; with an
            // empty list, the first submission does.
            completeRound(session);
        }
    }
    
    /**
     * Vote during debate resolution.
     * 
     * @param debateId Debate session ID
     * @param voter Voting agent
     * @param targetStance Stance receiving the vote
     * @param support Support or oppose
     */
    public void vote(String debateId, 
                    AgentEndpoint voter,
                    String targetStance, 
                    boolean support) 
            throws HandlerException {
        
        validateRunning();
        
        DebateSession session = getSession(debateId);
        
        // Record vote
        session.recordVote(voter.getAgentId(), targetStance, support);
        
        // Send vote message
        Message voteMsg = Message.builder()
            .type(Message.MessageType.DEBATE_VOTE)
            .sender(voter)
            .metadata(Map.of(
                "debateId", debateId,
                "targetStance", targetStance,
                "support", support
            ))
            .conversationId(debateId)
            .build();
        
        // Votes are stored per stance and voter, and a later vote from the same voter overwrites
        // the earlier one. Scoring reads positions only, so a vote never closes a round.
        broadcastToParticipants(session, voteMsg);
    }
    
    /**
     * Submit counter-argument.
     * 
     * @param debateId Debate session ID
     * @param sender Agent submitting counter-argument
     * @param targetAgent Agent being counter-argued
     * @param counterArgument Counter-argument text
     * @param alternative Proposed alternative
     */
    public void submitCounterArgument(String debateId,
                                    AgentEndpoint sender,
                                    String targetAgent,
                                    String counterArgument,
                                    String alternative) 
            throws HandlerException {
        
        validateRunning();
        
        DebateSession session = getSession(debateId);
        
        // Send counter-argument message
        Message counterMsg = Message.builder()
            .type(Message.MessageType.DEBATE_COUNTER)
            .sender(sender)
            .receiver(AgentEndpoint.of(targetAgent))
            .content(counterArgument)
            .metadata(Map.of(
                "debateId", debateId,
                "alternative", alternative != null ? alternative : ""
            ))
            .conversationId(debateId)
            .build();
        
        try {
            // The target gets the message directly first. If that send fails, the exception ends
            // the method before any other participant is told.
            transport.send(counterMsg);
        } catch (Transport.TransportException e) {
            throw new HandlerException("Failed to send counter-argument", e);
        }
        
        // Broadcast to all other participants
        broadcastToParticipants(session, counterMsg);
    }
    
    /**
     * Get debate session status.
     * 
     * @param debateId Debate session ID
     * @return Debate session or null if not found
     */
    public DebateSession getDebate(String debateId) {
        // Also returns finished sessions, since nothing in this class removes entries from the
        // map; returns null only for an id this handler never started.
        return activeDebates.get(debateId);
    }
    
    /**
     * Get all active debate sessions.
     * 
     * @return List of active debates
     */
    public List<DebateSession> getActiveDebates() {
        // Filters on status, so debates ended by consensus or deadlock are left out even though
        // they remain in the map.
        return activeDebates.values().stream()
            .filter(s -> s.getStatus() == DebateStatus.IN_PROGRESS)
            .collect(Collectors.toList());
    }
    
    // Helper methods
    
    private DebateSession getSession(String debateId) throws HandlerException {
        DebateSession session = activeDebates.get(debateId);
        if (session == null) {
            throw new HandlerException("Debate not found: " + debateId);
        }
        // Any status other than IN_PROGRESS is rejected, so positions, votes and counter-arguments
        // cannot change a decided debate.
        if (session.getStatus() != DebateStatus.IN_PROGRESS) {
            throw new HandlerException("Debate is not active: " + debateId);
        }
        return session;
    }
    
    /**
     * Called only from submitPosition once the round is full. The branches are tried in order:
     * consensus wins even on the last round, and deadlock applies only when no stance qualified
     * and the round number has reached the limit.
     */
    private void completeRound(DebateSession session) throws HandlerException {
        // Check for consensus
        ConsensusResult result = session.checkConsensus();
        
        if (result.isReached()) {
            // Consensus achieved
            session.setStatus(DebateStatus.CONSENSUS);
            // The winning stance is non-null here, because a reached result always carries the
            // stance that passed.
            session.setFinalDecision(result.getWinningStance());
            
            // Notify all participants
            Message consensusMsg = Message.builder()
                .type(Message.MessageType.DEBATE_CONSENSUS)
                .sender(AgentEndpoint.of("system"))
                .metadata(Map.of(
                    "debateId", session.getId(),
                    "winningStance", result.getWinningStance(),
                    "supportRatio", result.getSupportRatio(),
                    "totalRounds", session.getCurrentRound()
                ))
                .conversationId(session.getId())
                .build();
            
            broadcastToParticipants(session, consensusMsg);
            
            log.info("Consensus reached in debate {}: {} ({}% support)", 
                session.getId(), result.getWinningStance(), 
                (int)(result.getSupportRatio() * 100));
        } else if (session.getCurrentRound() >= session.getMaxRounds()) {
            // Deadlock - no consensus after max rounds
            session.setStatus(DebateStatus.DEADLOCK);
            // With maxRounds 3, a third round without consensus lands here, and a limit of 1 or
            // less deadlocks after the first round. The fallback is the top-scoring stance even
            // though it missed the threshold.
            String fallback = session.getHighestSupportStance();
            session.setFinalDecision(fallback);
            
            // Notify deadlock
            Message deadlockMsg = Message.builder()
                .type(Message.MessageType.DEBATE_DEADLOCK)
                .sender(AgentEndpoint.of("system"))
                .metadata(Map.of(
                    "debateId", session.getId(),
                    "fallbackStance", fallback,
                    "totalRounds", session.getCurrentRound()
                ))
                .conversationId(session.getId())
                .build();
            
            broadcastToParticipants(session, deadlockMsg);
            
            log.warn("Deadlock in debate {}: using fallback '{}'", session.getId(), fallback);
        } else {
            // Start next round; the message carries the positions of the round that just ended
            Map<String, String> previousPositions = session.summarizePositions();
            // The summary is taken before this call because startNextRound clears the current
            // positions. After the call, getCurrentRound already returns the new round number that
            // is sent below.
            session.startNextRound();
            
            // Notify round start
            Message roundMsg = Message.builder()
                .type(Message.MessageType.DEBATE_ROUND)
                .sender(AgentEndpoint.of("system"))
                .metadata(Map.of(
                    "debateId", session.getId(),
                    "round", session.getCurrentRound(),
                    "currentPositions", previousPositions
                ))
                .conversationId(session.getId())
                .build();
            
            broadcastToParticipants(session, roundMsg);
            
            log.debug("Starting round {} in debate {}", session.getCurrentRound(), session.getId());
        }
    }
    
    private void broadcastToParticipants(DebateSession session, Message message) 
            throws HandlerException {
        
        // Iterates an immutable copy of the participants, and each recipient gets its own copy of
        // the message addressed to it. The sender is skipped, as is any receiver already set on
        // the message, which keeps a counter-argument's target from getting it twice. A failed
        // send is logged and the loop goes on.
        for (String participantId : session.getParticipants()) {
            // Skip the sender, and the receiver the message was already sent to
            if (!participantId.equals(message.getSender().getAgentId())
                    && (message.getReceiver() == null || !participantId.equals(message.getReceiver().getAgentId()))) {
                Message targetMsg = message.toBuilder()
                    .receiver(AgentEndpoint.of(participantId))
                    .build();
                
                try {
                    transport.send(targetMsg);
                } catch (Transport.TransportException e) {
                    log.error("Failed to send to participant {}", participantId, e);
                }
            }
        }
    }
    
    @Override
    public Message send(Message message) throws HandlerException {
        validateRunning();
        
        try {
            // Passes the message straight to the transport and returns null whatever the transport
            // answers.
            transport.send(message);
            return null;  // Debate messages don't return direct responses
        } catch (Transport.TransportException e) {
            throw new HandlerException("Failed to send debate message", e);
        }
    }
    
    @Override
    public void sendAsync(Message message, HandlerCallback callback) {
        // Runs on the caller's thread. The callback gets null on success, or the HandlerException
        // on failure, including the not-started case.
        try {
            send(message);
            callback.onSuccess(null);
        } catch (HandlerException e) {
            callback.onFailure(e);
        }
    }
    
    /**
     * Active debate session state.
     */
    public static class DebateSession {
        /**
         * Identity and configuration are fixed at creation. The participants field holds the list
         * built by startDebate and is read only through copies.
         */
        private final String id;
        private final String topic;
        private final String initiatorId;
        private final List<String> participants;
        private final int maxRounds;
        private final double consensusThreshold;
        private final Debate.ConsensusStrategy strategy;
        private final Instant startTime;
        
        /**
         * Rounds count from 1. Status, round and decision are volatile, so threads reading the
         * session see updates made by the submitting thread.
         */
        private volatile int currentRound = 1;
        private volatile DebateStatus status = DebateStatus.IN_PROGRESS;
        private volatile String finalDecision;
        
        /**
         * Holds at most one position per agent, for the current round only; it is cleared when a
         * round advances.
         */
        private final Map<String, Position> currentPositions = new ConcurrentHashMap<>();
        /**
         * Keyed by stance, then by voter id, each mapped to support or oppose.
         */
        private final Map<String, Map<String, Boolean>> votes = new ConcurrentHashMap<>();
        /**
         * Positions of finished rounds, appended by startNextRound.
         */
        private final List<RoundSnapshot> roundHistory = new CopyOnWriteArrayList<>();
        
        DebateSession(String id, String topic, String initiatorId, 
                     List<String> participants, int maxRounds, 
                     double consensusThreshold, Debate.ConsensusStrategy strategy) {
            this.id = id;
            this.topic = topic;
            this.initiatorId = initiatorId;
            this.participants = participants;
            this.maxRounds = maxRounds;
            this.consensusThreshold = consensusThreshold;
            this.strategy = strategy;
            this.startTime = Instant.now();
        }
        
        // Getters
        public String getId() { return id; }
        public String getTopic() { return topic; }
        public String getInitiatorId() { return initiatorId; }
        /**
         * List.copyOf returns an unmodifiable snapshot and rejects null elements, so every
         * participant id must be non-null.
         */
        public List<String> getParticipants() { return List.copyOf(participants); }
        public int getMaxRounds() { return maxRounds; }
        public int getCurrentRound() { return currentRound; }
        public DebateStatus getStatus() { return status; }
        public String getFinalDecision() { return finalDecision; }
        public Instant getStartTime() { return startTime; }
        
        // Package-private setters for internal use
        void setStatus(DebateStatus status) { this.status = status; }
        void setFinalDecision(String decision) { this.finalDecision = decision; }
        
        // Internal methods
        void recordPosition(String agentId, String stance, int confidence, String reasoning) {
            // Replaces any earlier position of the same agent in this round.
            currentPositions.put(agentId, new Position(agentId, stance, confidence, reasoning));
        }
        
        void recordVote(String voterId, String stance, boolean support) {
            votes.computeIfAbsent(stance, k -> new ConcurrentHashMap<>())
                .put(voterId, support);
        }
        
        boolean allPositionsSubmitted() {
            return currentPositions.size() >= participants.size();
        }
        
        void startNextRound() {
            // Store current round
            roundHistory.add(new RoundSnapshot(currentRound, new HashMap<>(currentPositions)));
            // Clearing comes after the snapshot and before the increment, so the new round starts
            // empty and allPositionsSubmitted counts from zero again.
            currentPositions.clear();
            currentRound++;
        }
        
        ConsensusResult checkConsensus() {
            // Count support for each stance
            Map<String, Double> supportScores = calculateSupportScores();
            
            // Return the first stance that meets the threshold
            for (Map.Entry<String, Double> entry : supportScores.entrySet()) {
                // Stances are visited in HashMap order, so when two stances both reach a low
                // threshold such as 0.4, which one wins is not fixed. Under UNANIMOUS a stance
                // must also score exactly 1.0: with 3 of 4 agents on A, A scores 0.75 and is
                // skipped.
                if (entry.getValue() >= consensusThreshold) {
                    if (strategy == Debate.ConsensusStrategy.UNANIMOUS && entry.getValue() < 1.0) {
                        continue;  // Need unanimous but not reached
                    }
                    return new ConsensusResult(true, entry.getKey(), entry.getValue());
                }
            }
            
            // A miss carries no stance and a ratio of 0.0.
            return new ConsensusResult(false, null, 0.0);
        }
        
        Map<String, Double> calculateSupportScores() {
            // Scores are recomputed from the current round's positions on each call, so they
            // always sum to 1 when any position exists.
            Map<String, List<Position>> byStance = currentPositions.values().stream()
                .collect(Collectors.groupingBy(Position::getStance));
            
            Map<String, Double> scores = new HashMap<>();
            int total = currentPositions.size();
            
            switch (strategy) {
                case WEIGHTED_CONFIDENCE:
                    // Each stance scores its share of the summed confidence. A backed at 8 and 2
                    // and B at 10 gives a total of 20, so each scores 0.5. Position clamps
                    // confidence to at least 1, so the total is positive whenever a position
                    // exists.
                    double totalWeight = currentPositions.values().stream()
                        .mapToInt(Position::getConfidence).sum();
                    for (Map.Entry<String, List<Position>> entry : byStance.entrySet()) {
                        double stanceWeight = entry.getValue().stream()
                            .mapToInt(Position::getConfidence).sum();
                        scores.put(entry.getKey(), totalWeight > 0.0 ? stanceWeight / totalWeight : 0.0);
                    }
                    break;
                    
                default:
                    // Every other strategy scores by head count: 3 positions on A out of 4 gives A
                    // 0.75.
                    for (Map.Entry<String, List<Position>> entry : byStance.entrySet()) {
                        scores.put(entry.getKey(), 
                            total > 0 ? (double) entry.getValue().size() / total : 0.0);
                    }
            }
            
            return scores;
        }
        
        String getHighestSupportStance() {
            // Ties between stances are settled by map iteration order; an empty round yields the
            // literal fallback text.
            return calculateSupportScores().entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("No clear position");
        }
        
        Map<String, String> summarizePositions() {
            // Maps each agent id to text such as "A (confidence: 7)" for the next round's
            // announcement.
            return currentPositions.entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> e.getValue().getStance() + " (confidence: " + 
                         e.getValue().getConfidence() + ")"
                ));
        }
    }
    
    /**
     * Agent position in debate.
     */
    public static class Position {
        /**
         * One agent's stance in one round, time-stamped when it is created.
         */
        private final String agentId;
        private final String stance;
        private final int confidence;
        private final String reasoning;
        private final Instant timestamp;
        
        Position(String agentId, String stance, int confidence, String reasoning) {
            this.agentId = agentId;
            this.stance = stance;
            // Clamps into 1..10: 0 becomes 1 and 15 becomes 10.
            this.confidence = Math.max(1, Math.min(10, confidence));
            this.reasoning = reasoning;
            this.timestamp = Instant.now();
        }
        
        public String getAgentId() { return agentId; }
        public String getStance() { return stance; }
        public int getConfidence() { return confidence; }
        public String getReasoning() { return reasoning; }
        public Instant getTimestamp() { return timestamp; }
    }
    
    /**
     * Round snapshot for history.
     */
    public static class RoundSnapshot {
        private final int roundNumber;
        private final Map<String, Position> positions;
        private final Instant timestamp;
        
        RoundSnapshot(int roundNumber, Map<String, Position> positions) {
            this.roundNumber = roundNumber;
            // Map.copyOf gives an immutable copy, so later rounds cannot alter recorded history.
            this.positions = Map.copyOf(positions);
            this.timestamp = Instant.now();
        }
        
        public int getRoundNumber() { return roundNumber; }
        public Map<String, Position> getPositions() { return positions; }
        public Instant getTimestamp() { return timestamp; }
    }
    
    /**
     * Consensus result.
     */
    public static class ConsensusResult {
        /**
         * Result of checkConsensus; supportRatio is the winning stance's score, between 0 and 1.
         */
        private final boolean reached;
        private final String winningStance;
        private final double supportRatio;
        
        ConsensusResult(boolean reached, String winningStance, double supportRatio) {
            this.reached = reached;
            this.winningStance = winningStance;
            this.supportRatio = supportRatio;
        }
        
        public boolean isReached() { return reached; }
        public String getWinningStance() { return winningStance; }
        public double getSupportRatio() { return supportRatio; }
    }
    
    /**
     * Debate status.
     */
    public enum DebateStatus {
        /**
         * Only IN_PROGRESS counts as active for getSession and getActiveDebates; completeRound
         * moves sessions to CONSENSUS or DEADLOCK.
         */
        IN_PROGRESS,
        CONSENSUS,
        DEADLOCK,
        CANCELLED,
        TIMEOUT
    }
}
