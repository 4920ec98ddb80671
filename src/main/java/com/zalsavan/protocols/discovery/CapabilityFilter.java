package com.zalsavan.protocols.discovery;

import com.zalsavan.models.agent.Capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filter for querying agent capabilities.
 *
 * <p>Use {@link #builder()} for complex queries or {@link #named(String)}
 * for simple name-based lookups.</p>
 *
 * @see CapabilityRegistry
 */
public final class CapabilityFilter implements Predicate<Capability> {

    private final List<Predicate<Capability>> predicates;

    private CapabilityFilter(List<Predicate<Capability>> predicates) {
        this.predicates = List.copyOf(predicates);
    }

    @Override
    public boolean test(Capability capability) {
        return predicates.stream().allMatch(p -> p.test(capability));
    }

    /**
     * Creates a filter builder matching capabilities whose name contains the given text (case-insensitive).
     *
     * @param name the text to look for in capability names
     * @return a new CapabilityFilter builder
     */
    public static Builder named(String name) {
        return new Builder().nameContains(name);
    }

    /**
     * Creates a filter that matches any capability.
     *
     * @return a filter that accepts all capabilities
     */
    public static CapabilityFilter any() {
        return new CapabilityFilter(List.of());
    }

    /**
     * Creates a new builder for constructing complex filters.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating {@link CapabilityFilter} instances.
     */
    public static final class Builder {

        private final List<Predicate<Capability>> predicates = new ArrayList<>();

        private Builder() {}

        /**
         * Adds a filter matching capability names containing the given substring.
         *
         * @param text the substring to match (case-insensitive)
         * @return this builder
         */
        public Builder nameContains(String text) {
            Objects.requireNonNull(text);

            String lower = text.toLowerCase(Locale.ROOT);
            predicates.add(c -> c.getName().toLowerCase(Locale.ROOT).contains(lower));

            return this;
        }

        /**
         * Adds a filter matching capability names exactly (case-insensitive).
         *
         * @param name the exact name to match
         * @return this builder
         */
        public Builder nameEquals(String name) {
            Objects.requireNonNull(name);

            String lower = name.toLowerCase(Locale.ROOT);
            predicates.add(c -> c.getName().toLowerCase(Locale.ROOT).equals(lower));

            return this;
        }

        /**
         * Adds a filter matching capability descriptions containing the given text.
         *
         * @param text the substring to match (case-insensitive)
         * @return this builder
         */
        public Builder descriptionContains(String text) {
            Objects.requireNonNull(text);

            String lower = text.toLowerCase(Locale.ROOT);
            predicates.add(c -> c.getDescription().toLowerCase(Locale.ROOT).contains(lower));

            return this;
        }

        /**
         * Builds the filter.
         *
         * @return a new CapabilityFilter
         */
        public CapabilityFilter build() {
            return new CapabilityFilter(predicates);
        }
    }
}
