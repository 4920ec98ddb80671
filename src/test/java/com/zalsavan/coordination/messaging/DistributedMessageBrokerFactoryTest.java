/*
 * Asks the broker factory for implementations by type name. The in-memory broker is found when the
 * name is given in capitals and is listed in lower case. An unregistered type throws
 * NoSuchElementException and is reported as unavailable.
 */
package com.zalsavan.coordination.messaging;

import com.zalsavan.stubs.InMemoryMessageBroker;
import org.junit.jupiter.api.Test;

import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class DistributedMessageBrokerFactoryTest {

    @Test
    void findsARegisteredBrokerByTypeAndRefusesAnUnknownOne() {
        assertInstanceOf(InMemoryMessageBroker.class, DistributedMessageBrokerFactory.create("INMEMORY"));
        assertTrue(DistributedMessageBrokerFactory.availableTypes().contains("inmemory"));
        var e = assertThrows(NoSuchElementException.class, () -> DistributedMessageBrokerFactory.create("kafka"));
        assertTrue(e.getMessage().startsWith("No DistributedMessageBroker registered for type 'kafka'"));
        assertFalse(DistributedMessageBrokerFactory.isAvailable("kafka"));
    }
}
