package com.zalsavan.coordination.lifecycle;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.groups.DefaultAgentGroup;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores a group from a checkpoint snapshot.
 *
 * <p>During recovery, each member ID in the snapshot is resolved against
 * the provided map of available agents. Only agents that are both listed
 * in the snapshot and present in the available map are re-added to the group.
 */
public final class GroupRecovery {

    private static final Logger logger = LoggerFactory.getLogger(GroupRecovery.class);

    private GroupRecovery() {
        // Utility class
    }

    /**
     * Restore a group's membership from a checkpoint snapshot.
     *
     * <p>For each member ID in the snapshot, looks up the corresponding agent
     * in the availableAgents map. Agents found in both are added to the group.
     * Agents not found are skipped with a warning.
     *
     * @param group           the group to restore into
     * @param snapshot        the checkpoint snapshot to restore from
     * @param availableAgents map of agent ID to agent instance
     * @throws NullPointerException if any parameter is null
     */
    public static void restore(DefaultAgentGroup group, GroupCheckpoint.Snapshot snapshot,
                                Map<String, Agent> availableAgents) {
        Objects.requireNonNull(group, "group required");
        Objects.requireNonNull(snapshot, "snapshot required");
        Objects.requireNonNull(availableAgents, "availableAgents required");

        int restored = 0;
        int skipped = 0;

        for (String memberId : snapshot.memberIds()) {
            Agent agent = availableAgents.get(memberId);
            if (agent != null) {
                if (!group.hasMember(memberId)) {
                    boolean added = group.addMember(agent);
                    if (added) {
                        restored++;
                    } else {
                        skipped++;
                        logger.warn("Could not add agent {} to group {} during recovery",
                                memberId, snapshot.groupId());
                    }
                } else {
                    logger.debug("Agent {} already a member of group {}, skipping", memberId, snapshot.groupId());
                }
            } else {
                skipped++;
                logger.warn("Agent {} not available for recovery in group {}", memberId, snapshot.groupId());
            }
        }

        logger.info("Recovery for group {}: restored={}, skipped={}, total={}",
                snapshot.groupId(), restored, skipped, snapshot.memberIds().size());
    }

    /**
     * Check if a snapshot can be fully recovered given the available agents.
     *
     * @param snapshot        the snapshot to check
     * @param availableAgents map of available agents
     * @return true if every member in the snapshot has a corresponding entry in availableAgents
     * @throws NullPointerException if any parameter is null
     */
    public static boolean canRecover(GroupCheckpoint.Snapshot snapshot, Map<String, Agent> availableAgents) {
        Objects.requireNonNull(snapshot, "snapshot required");
        Objects.requireNonNull(availableAgents, "availableAgents required");

        if (snapshot.memberIds().isEmpty()) {
            return true;
        }

        List<String> missing = snapshot.memberIds().stream()
                .filter(id -> !availableAgents.containsKey(id))
                .collect(Collectors.toList());

        if (!missing.isEmpty()) {
            logger.debug("Cannot fully recover group {}: missing agents {}", snapshot.groupId(), missing);
            return false;
        }

        return true;
    }
}
