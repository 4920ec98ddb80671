package com.zalsavan.coordination.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating distributed message broker instances via SPI.
 *
 * <p>Uses Java's {@link ServiceLoader} to discover registered
 * {@link DistributedMessageBroker} implementations. Modules register
 * implementations in {@code META-INF/services/com.zalsavan.coordination.messaging.DistributedMessageBroker}.
 */
public final class DistributedMessageBrokerFactory {

    private static final Logger logger = LoggerFactory.getLogger(DistributedMessageBrokerFactory.class);

    private DistributedMessageBrokerFactory() {
        // Utility class
    }

    /**
     * Create a distributed broker by type identifier (case-insensitive).
     *
     * <p>Iterates all {@link DistributedMessageBroker} implementations on the classpath
     * via {@link ServiceLoader} and returns the first whose {@code getType()} matches
     * (case-insensitive).
     *
     * @param type the broker type
     * @return configured distributed broker
     * @throws NullPointerException if type is null
     * @throws NoSuchElementException if no broker is registered for the type
     */
    public static DistributedMessageBroker create(String type) {
        Objects.requireNonNull(type, "type required");

        String normalizedType = type.toLowerCase(Locale.ROOT);
        ServiceLoader<DistributedMessageBroker> loader = ServiceLoader.load(DistributedMessageBroker.class);

        for (DistributedMessageBroker broker : loader) {
            if (normalizedType.equals(broker.getType().toLowerCase(Locale.ROOT))) {
                logger.info("Created distributed message broker: {}", broker.getType());
                return broker;
            }
        }

        throw new NoSuchElementException(
                "No DistributedMessageBroker registered for type '" + type +
                "'. Available: " + availableTypes() +
                ". Add the appropriate dependency and META-INF/services entry.");
    }

    /**
     * List all available distributed broker types discovered on the classpath.
     *
     * @return immutable list of type strings
     */
    public static List<String> availableTypes() {
        List<String> types = new ArrayList<>();
        ServiceLoader<DistributedMessageBroker> loader = ServiceLoader.load(DistributedMessageBroker.class);
        for (DistributedMessageBroker broker : loader) {
            types.add(broker.getType());
        }
        return List.copyOf(types);
    }

    /**
     * Check if a broker type is available on the classpath (case-insensitive).
     *
     * @param type the type to check
     * @return true if a broker with this type is registered
     */
    public static boolean isAvailable(String type) {
        Objects.requireNonNull(type, "type required");
        String normalizedType = type.toLowerCase(Locale.ROOT);
        ServiceLoader<DistributedMessageBroker> loader = ServiceLoader.load(DistributedMessageBroker.class);
        for (DistributedMessageBroker broker : loader) {
            if (normalizedType.equals(broker.getType().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
