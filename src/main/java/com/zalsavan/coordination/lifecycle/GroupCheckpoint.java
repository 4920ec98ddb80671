package com.zalsavan.coordination.lifecycle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.agents.groups.GroupLifecycle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves and loads simple snapshots of group state for recovery purposes.
 *
 * <p>A snapshot captures the group identifier, name, lifecycle state,
 * member agent IDs, and arbitrary metadata. Snapshots can be serialized
 * to JSON files and later loaded for recovery.
 */
public final class GroupCheckpoint {

    private static final Logger logger = LoggerFactory.getLogger(GroupCheckpoint.class);
    private static final ObjectMapper MAPPER = createMapper();

    private GroupCheckpoint() {
        // Utility class
    }

    /**
     * A snapshot of a group's state at a point in time.
     *
     * @param groupId    unique group identifier
     * @param groupName  human-readable group name
     * @param lifecycle  current lifecycle state
     * @param memberIds  list of member agent IDs
     * @param metadata   arbitrary metadata
     * @param timestamp  when the snapshot was captured
     */
    public record Snapshot(
            String groupId,
            String groupName,
            GroupLifecycle lifecycle,
            List<String> memberIds,
            Map<String, Object> metadata,
            Instant timestamp
    ) {
        /**
         * Validate the snapshot and defensively copy collections.
         */
        public Snapshot {
            Objects.requireNonNull(groupId, "groupId required");
            Objects.requireNonNull(groupName, "groupName required");
            Objects.requireNonNull(lifecycle, "lifecycle required");
            memberIds = memberIds != null ? List.copyOf(memberIds) : List.of();
            metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
            if (timestamp == null) {
                timestamp = Instant.now();
            }
        }
    }

    /**
     * Capture a snapshot of the current group state.
     *
     * @param group the group to capture
     * @return a snapshot representing the current state
     * @throws NullPointerException if group is null
     */
    public static Snapshot capture(AgentGroup group) {
        Objects.requireNonNull(group, "group required");

        List<String> memberIds = group.getMembers().stream()
                .map(Agent::getId)
                .collect(Collectors.toList());

        Snapshot snapshot = new Snapshot(
                group.getId(),
                group.getName(),
                group.getLifecycle(),
                memberIds,
                Map.of("memberCount", memberIds.size()),
                Instant.now()
        );

        logger.debug("Captured checkpoint for group {} with {} members", group.getName(), memberIds.size());
        return snapshot;
    }

    /**
     * Serialize a snapshot to a JSON file.
     *
     * @param snapshot the snapshot to save
     * @param path     file path to write to
     * @throws IOException if an I/O error occurs
     * @throws NullPointerException if snapshot or path is null
     */
    public static void save(Snapshot snapshot, Path path) throws IOException {
        Objects.requireNonNull(snapshot, "snapshot required");
        Objects.requireNonNull(path, "path required");

        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        MAPPER.writeValue(path.toFile(), snapshot);
        logger.info("Saved checkpoint for group {} to {}", snapshot.groupId(), path);
    }

    /**
     * Deserialize a snapshot from a JSON file.
     *
     * @param path file path to read from
     * @return the loaded snapshot
     * @throws IOException if an I/O error occurs
     * @throws NullPointerException if path is null
     */
    public static Snapshot load(Path path) throws IOException {
        Objects.requireNonNull(path, "path required");

        Snapshot snapshot = MAPPER.readValue(path.toFile(), Snapshot.class);
        logger.info("Loaded checkpoint for group {} from {}", snapshot.groupId(), path);
        return snapshot;
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        return mapper;
    }
}
