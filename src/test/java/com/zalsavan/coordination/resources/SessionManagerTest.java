/*
 * Starts and ends sessions for each group. A group may hold only one active session at a time, and
 * ended sessions stay in its history with their final state and end time.
 */
package com.zalsavan.coordination.resources;

import com.zalsavan.coordination.resources.SessionManager.Session;
import com.zalsavan.coordination.resources.SessionManager.SessionState;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SessionManagerTest {

    @Test
    void oneActiveSessionPerGroup() {
        SessionManager sessions = new SessionManager();
        Session first = sessions.startSession("g1");

        // A second start while the first session is still active throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> sessions.startSession("g1"));
        sessions.endSession(first.id(), SessionState.COMPLETED);
        Session second = sessions.startSession("g1", Map.of("k", "v"));

        // The ended first session is still counted alongside the new one.
        assertEquals(2, sessions.getSessions("g1").size());
        assertEquals(second.id(), sessions.getActiveSession("g1").orElseThrow().id());
        Session ended = sessions.getSession(first.id()).orElseThrow();
        assertEquals(SessionState.COMPLETED, ended.state());
        assertNotNull(ended.endedAt());
    }

    @Test
    void endingAnUnknownSessionFails() {
        SessionManager sessions = new SessionManager();
        // Ending an unknown id throws, and a group with no sessions has no active one.
        assertThrows(IllegalArgumentException.class, () -> sessions.endSession("nope", SessionState.FAILED));
        assertTrue(sessions.getActiveSession("g").isEmpty());
    }
}
