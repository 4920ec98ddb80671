/*
 * Stores named artifacts with producer, bytes, content type and optional metadata. Storing under
 * an existing name replaces that entry, and lookups work by name or by producer.
 */
package com.zalsavan.coordination.resources;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ArtifactStoreTest {

    @Test
    void aNewArtifactReplacesTheOldOneOfTheSameName() {
        ArtifactStore store = new ArtifactStore();
        store.store("a", "agent-1", new byte[]{1}, "text/plain");
        // The overload with metadata replaces agent-1's artifact, leaving a single entry.
        store.store("a", "agent-2", new byte[]{2}, "text/plain", Map.of("v", "2"));

        assertEquals("agent-2", store.get("a").orElseThrow().producedBy());
        assertEquals(Map.of("v", "2"), store.get("a").orElseThrow().metadata());
        assertEquals(1, store.size());
    }

    @Test
    void findsByProducerAndRemoves() {
        ArtifactStore store = new ArtifactStore();
        store.store("a", "p", new byte[0], null);
        store.store("b", "q", new byte[0], "application/json");

        // A null content type is stored as application/octet-stream.
        assertEquals("application/octet-stream", store.getByProducer("p").get(0).contentType());
        assertEquals(List.of("b"), store.getByProducer("q").stream().map(ArtifactStore.Artifact::name).toList());
        assertTrue(store.remove("a"));
        // Removing the same name twice returns true, then false.
        assertFalse(store.remove("a"));
        assertEquals(List.of("b"), store.listNames());
        assertTrue(store.get("a").isEmpty());
    }
}
