package com.zalsavan.coordination.resources;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact storage and retrieval for agent task outputs.
 * 
 * <p>Thread-safe in-memory artifact store using ConcurrentHashMap.
 * Artifacts are key-value pairs with metadata including:
 * - Name (key)
 * - Producing agent ID
 * - Raw data (byte array)
 * - Content type (MIME type)
 * - Creation timestamp
 * - Optional metadata
 * 
 * <p>Example:
 * <pre>
 * ArtifactStore store = new ArtifactStore();
 * store.store("analysis", "agent-1", data, "application/json");
 * Optional&lt;Artifact&gt; artifact = store.get("analysis");
 * </pre>
 */
public class ArtifactStore {
    
    private static final Logger logger = LoggerFactory.getLogger(ArtifactStore.class);
    
    /**
     * Artifact record with all relevant metadata.
     */
    public record Artifact(
        String name,
        String producedBy,
        byte[] data,
        String contentType,
        Instant createdAt,
        Map<String, String> metadata
    ) {
        public Artifact {
            Objects.requireNonNull(name, "name required");
            Objects.requireNonNull(producedBy, "producedBy required");
            Objects.requireNonNull(data, "data required");
            if (contentType == null) contentType = "application/octet-stream";
            if (createdAt == null) createdAt = Instant.now();
            metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
        }
    }
    
    private final ConcurrentHashMap<String, Artifact> artifacts = new ConcurrentHashMap<>();
    
    /**
     * Store artifact with minimal metadata.
     * 
     * @param name artifact name (replaces any artifact with the same name)
     * @param producedBy agent ID that produced this artifact
     * @param data artifact data
     * @param contentType MIME type (e.g., "application/json")
     */
    public void store(String name, String producedBy, byte[] data, String contentType) {
        store(name, producedBy, data, contentType, Map.of());
    }
    
    /**
     * Store artifact with custom metadata.
     * 
     * @param name artifact name (replaces any artifact with the same name)
     * @param producedBy agent ID that produced this artifact
     * @param data artifact data
     * @param contentType MIME type
     * @param metadata custom metadata map
     */
    public void store(String name, String producedBy, byte[] data, String contentType, Map<String, String> metadata) {
        Artifact artifact = new Artifact(
            name,
            producedBy,
            data,
            contentType,
            Instant.now(),
            metadata
        );
        
        artifacts.put(name, artifact);
        logger.debug("Stored artifact '{}' by agent {} ({} bytes, type={})", 
            name, producedBy, data.length, contentType);
    }
    
    /**
     * Retrieve artifact by name.
     * 
     * @param name artifact name
     * @return Optional containing artifact if found, empty otherwise
     */
    public Optional<Artifact> get(String name) {
        Objects.requireNonNull(name, "name required");
        return Optional.ofNullable(artifacts.get(name));
    }
    
    /**
     * Get all artifacts produced by a specific agent.
     * 
     * @param agentId agent ID
     * @return list of artifacts (may be empty)
     */
    public List<Artifact> getByProducer(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");
        return artifacts.values().stream()
            .filter(a -> a.producedBy().equals(agentId))
            .collect(Collectors.toList());
    }
    
    /**
     * Get names of all stored artifacts.
     * 
     * @return unmodifiable list of artifact names
     */
    public List<String> listNames() {
        return List.copyOf(artifacts.keySet());
    }
    
    /**
     * Remove artifact by name.
     * 
     * @param name artifact name
     * @return true if artifact was removed, false if not found
     */
    public boolean remove(String name) {
        Objects.requireNonNull(name, "name required");
        Artifact removed = artifacts.remove(name);
        if (removed != null) {
            logger.debug("Removed artifact '{}'", name);
            return true;
        }
        return false;
    }
    
    /**
     * Clear all artifacts.
     */
    public void clear() {
        artifacts.clear();
        logger.debug("ArtifactStore cleared");
    }
    
    /**
     * Get total number of stored artifacts.
     * 
     * @return artifact count
     */
    public int size() {
        return artifacts.size();
    }
}
