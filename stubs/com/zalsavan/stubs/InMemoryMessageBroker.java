/*
 * STAND-IN: stands in for a real distributed message broker module (one that ships a
 * DistributedMessageBroker for Kafka, RabbitMQ and the like), which this library does not
 * ship. It is registered for the tests in
 * src/test/resources/META-INF/services/com.zalsavan.coordination.messaging.DistributedMessageBroker
 * so that DistributedMessageBrokerFactory can be run.
 */
package com.zalsavan.stubs;

import com.zalsavan.coordination.messaging.DistributedMessageBroker;

/**
 * An in-process {@link DistributedMessageBroker} of type "inmemory".
 */
public class InMemoryMessageBroker implements DistributedMessageBroker {

    @Override
    public String getType() {
        return "inmemory";
    }
}
