package com.zalsavan.models.agent;

/**
 * A capability an agent offers.
 */
public record Capability(String name, String description) {

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
