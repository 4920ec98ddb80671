package com.zalsavan.coordination.messaging;

/**
 * A message broker spanning processes or hosts, provided by a separate module.
 *
 * <p>Implementations are discovered by {@link DistributedMessageBrokerFactory} through
 * {@link java.util.ServiceLoader}: they need a public no-argument constructor and an entry in
 * {@code META-INF/services/com.zalsavan.coordination.messaging.DistributedMessageBroker}.
 */
public interface DistributedMessageBroker {

    /**
     * @return the broker's type identifier (e.g. "kafka"), matched case-insensitively
     */
    String getType();
}
