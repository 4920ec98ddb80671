package com.zalsavan.coordination.resources;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session management for agent coordination groups.
 * 
 * <p>Tracks session lifecycle including:
 * - Session creation and ID generation
 * - Active session tracking per group
 * - Session state management (ACTIVE, PAUSED, COMPLETED, FAILED)
 * - Session metadata storage
 * 
 * <p>Example:
 * <pre>
 * SessionManager sessions = new SessionManager();
 * Session session = sessions.startSession("group-1");
 * sessions.endSession(session.id(), SessionState.COMPLETED);
 * Optional&lt;Session&gt; active = sessions.getActiveSession("group-1");
 * </pre>
 */
public class SessionManager {
    
    private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
    
    /**
     * Session record with lifecycle metadata.
     */
    public record Session(
        String id,
        String groupId,
        Instant startedAt,
        Instant endedAt,
        Map<String, Object> metadata,
        SessionState state
    ) {
        public Session {
            Objects.requireNonNull(id, "id required");
            Objects.requireNonNull(groupId, "groupId required");
            Objects.requireNonNull(startedAt, "startedAt required");
            metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
            Objects.requireNonNull(state, "state required");
        }
    }
    
    /**
     * Session state enumeration.
     */
    public enum SessionState {
        ACTIVE,
        PAUSED,
        COMPLETED,
        FAILED
    }
    
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    
    /**
     * Start new session for a group.
     * 
     * @param groupId group ID
     * @return new session instance
     */
    public Session startSession(String groupId) {
        return startSession(groupId, Map.of());
    }
    
    /**
     * Start new session with metadata.
     * 
     * @param groupId group ID
     * @param metadata session metadata
     * @return new session instance
     */
    public synchronized Session startSession(String groupId, Map<String, Object> metadata) {
        Objects.requireNonNull(groupId, "groupId required");
        
        // Check if there's already an active session for this group
        Optional<Session> existing = getActiveSession(groupId);
        if (existing.isPresent()) {
            throw new IllegalStateException(
                "Group " + groupId + " already has an active session: " + existing.get().id()
            );
        }
        
        String sessionId = UUID.randomUUID().toString();
        Session session = new Session(
            sessionId,
            groupId,
            Instant.now(),
            null,
            metadata != null ? metadata : Map.of(),
            SessionState.ACTIVE
        );
        
        sessions.put(sessionId, session);
        logger.info("Started session {} for group {}", sessionId, groupId);
        return session;
    }
    
    /**
     * End session with final state.
     * 
     * @param sessionId session ID
     * @param finalState final session state (e.g. COMPLETED or FAILED)
     */
    public void endSession(String sessionId, SessionState finalState) {
        Objects.requireNonNull(sessionId, "sessionId required");
        Objects.requireNonNull(finalState, "finalState required");
        
        Session existing = sessions.get(sessionId);
        if (existing == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        
        Session ended = new Session(
            existing.id(),
            existing.groupId(),
            existing.startedAt(),
            Instant.now(),
            existing.metadata(),
            finalState
        );
        
        sessions.put(sessionId, ended);
        logger.info("Ended session {} for group {} with state {}", sessionId, existing.groupId(), finalState);
    }
    
    /**
     * Get session by ID.
     * 
     * @param sessionId session ID
     * @return Optional containing session if found, empty otherwise
     */
    public Optional<Session> getSession(String sessionId) {
        Objects.requireNonNull(sessionId, "sessionId required");
        return Optional.ofNullable(sessions.get(sessionId));
    }
    
    /**
     * Get active session for a group.
     * 
     * @param groupId group ID
     * @return Optional containing active session if found, empty otherwise
     */
    public Optional<Session> getActiveSession(String groupId) {
        Objects.requireNonNull(groupId, "groupId required");
        
        return sessions.values().stream()
            .filter(s -> s.groupId().equals(groupId) && s.state() == SessionState.ACTIVE)
            .findFirst();
    }
    
    /**
     * Get all sessions for a group.
     * 
     * @param groupId group ID
     * @return list of sessions (may be empty)
     */
    public List<Session> getSessions(String groupId) {
        Objects.requireNonNull(groupId, "groupId required");
        
        return sessions.values().stream()
            .filter(s -> s.groupId().equals(groupId))
            .collect(Collectors.toList());
    }
}
