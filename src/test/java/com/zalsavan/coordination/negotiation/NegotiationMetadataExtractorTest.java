/*
 * Reads negotiation settings from the Coordination annotation on a class. A fully specified
 * Negotiation yields a config, with the timeout parsed as an ISO-8601 duration and the concession
 * strategy looked up by name. A class without negotiation settings yields an empty Optional, and
 * an unknown strategy name throws.
 */
package com.zalsavan.coordination.negotiation;

import com.zalsavan.annotations.Coordination;
import com.zalsavan.annotations.Coordination.Negotiation;
import com.zalsavan.annotations.Coordination.NegotiationType;
import com.zalsavan.coordination.negotiation.strategy.ExponentialConcession;
import com.zalsavan.coordination.negotiation.strategy.TitForTatConcession;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class NegotiationMetadataExtractorTest {

    /**
     * PT10S is ISO-8601 for ten seconds, and tit_for_tat resolves to TitForTatConcession.
     */
    @Coordination(negotiation = @Negotiation(type = NegotiationType.BILATERAL, maxRounds = 5, timeout = "PT10S",
            reservationValue = 50, initialOffer = 100, concessionStrategy = "tit_for_tat"))
    static class Buyer { }

    @Coordination
    static class Plain { }

    @Coordination(negotiation = @Negotiation(type = NegotiationType.BILATERAL, concessionStrategy = "x"))
    static class Unknown { }

    @Test
    void readsTheConfigFromTheAnnotation() {
        NegotiationConfig config = NegotiationMetadataExtractor.extract(Buyer.class).orElseThrow();

        assertEquals(NegotiationType.BILATERAL, config.type());
        assertEquals(5, config.maxRounds());
        assertEquals(Duration.ofSeconds(10), config.timeout());
        assertEquals(50.0, config.reservationValue());
        assertEquals(100.0, config.initialOffer());
        assertInstanceOf(TitForTatConcession.class, config.concessionStrategy());
    }

    @Test
    void noneOrMissingGivesNothingAndAnUnknownStrategyIsRefused() {
        // Plain carries Coordination with default settings and String carries none; both give an
        // empty result.
        assertTrue(NegotiationMetadataExtractor.extract(Plain.class).isEmpty());
        assertTrue(NegotiationMetadataExtractor.extract(String.class).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> NegotiationMetadataExtractor.extract(Unknown.class));
        // The strategy lookup can also be called directly and accepts the mixed-case name
        // Exponential.
        assertInstanceOf(ExponentialConcession.class, NegotiationMetadataExtractor.resolveConcessionStrategy("Exponential"));
    }
}
