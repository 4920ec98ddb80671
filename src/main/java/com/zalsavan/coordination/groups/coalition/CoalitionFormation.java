package com.zalsavan.coordination.groups.coalition;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coalition formation method - how agents join the coalition
 */
public enum CoalitionFormation {

    /**
     * Agents voluntarily join based on interest
     */
    VOLUNTARY("Agents voluntarily join based on interest", false),

    /**
     * Coordinator selects agents based on capabilities
     */
    CAPABILITY_BASED("Select agents with required capabilities", true),

    /**
     * Coordinator selects agents based on past performance
     */
    REPUTATION_BASED("Prefer agents with proven track record", true),

    /**
     * Agents bid for participation slots
     */
    AUCTION("Agents bid for participation slots", false),

    /**
     * Random selection from available agents
     */
    RANDOM("Random selection from available agents", false),

    /**
     * Coordinator sends invitations to specific agents
     */
    INVITATION("Coordinator invites specific agents", true),

    /**
     * Selection based on a combined merit score
     */
    MERIT_BASED("Select based on combined merit score", true);

    private final String description;
    private final boolean requiresSelection;

    CoalitionFormation(String description, boolean requiresSelection) {
        this.description = description;
        this.requiresSelection = requiresSelection;
    }

    public String getDescription() {
        return description;
    }

    public boolean requiresSelection() {
        return requiresSelection;
    }

    /**
     * Select members from candidates based on this formation method
     */
    public List<Agent> selectMembers(
            List<Agent> candidates,
            String goal,
            int minMembers,
            int maxMembers
    ) {
        return switch (this) {
            case VOLUNTARY, INVITATION -> {
                // All candidates are eligible
                yield candidates.stream()
                        .limit(maxMembers)
                        .toList();
            }

            case CAPABILITY_BASED -> {
                // Prefer agents whose role offers the most actions
                yield candidates.stream()
                        .sorted((a, b) -> {
                            int aCapabilities = a.getRole().getActions().size();
                            int bCapabilities = b.getRole().getActions().size();
                            return Integer.compare(bCapabilities, aCapabilities);
                        })
                        .limit(maxMembers)
                        .toList();
            }

            case REPUTATION_BASED, MERIT_BASED -> {
                // Takes the first candidates up to the limit
                yield candidates.stream().limit(maxMembers).toList();
            }

            case AUCTION -> {
                yield candidates.stream().limit(maxMembers).toList();
            }

            case RANDOM -> {
                List<Agent> shuffled = new ArrayList<>(candidates);
                Collections.shuffle(shuffled);
                yield shuffled.stream().limit(maxMembers).toList();
            }
        };
    }
}
