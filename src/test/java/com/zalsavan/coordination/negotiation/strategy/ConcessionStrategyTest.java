/*
 * Checks each concession strategy on a 200 opening with a 100 reservation over four rounds. Also
 * checks that tit-for-tat mirrors the opponent's last concession while never going below the
 * reservation.
 */
package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConcessionStrategyTest {

    @Test
    void strategiesConcedeTowardTheReservationAndReachItInTheLastRound() {
        List<NegotiationOffer> none = List.of();
        assertEquals(175.0, new LinearConcession().nextOffer(1, 4, 100, 200, none));
        // In round 1 of 4, the exponential and time-dependent strategies concede only 6.25 from
        // 200, against linear's 25.
        assertEquals(193.75, new ExponentialConcession().nextOffer(1, 4, 100, 200, none));
        assertEquals(193.75, new TimeDependentConcession().nextOffer(1, 4, 100, 200, none));
        for (ConcessionStrategy s : List.of(new LinearConcession(), new ExponentialConcession(),
                new TimeDependentConcession(), new TitForTatConcession())) {
            // With the current offer already at the reservation in the final round, every strategy
            // must return exactly 100.
            assertEquals(100.0, s.nextOffer(4, 4, 100, 100, none), s.getClass().getSimpleName());
        }
    }

    @Test
    void titForTatMatchesTheLastConcessionButNeverPassesTheReservation() {
        List<NegotiationOffer> history = List.of(NegotiationOffer.of("B", "A", 200, 1),
                NegotiationOffer.of("A", "B", 90, 1), NegotiationOffer.of("B", "A", 180, 2));
        TitForTatConcession titForTat = new TitForTatConcession();

        // B went from 200 to 180, a concession of 20, so A moves from 150 down to 130. From 110
        // the same step would give 90, so the result stops at the 100 reservation.
        assertEquals(130.0, titForTat.nextOffer(2, 4, 100, 150, history));
        assertEquals(100.0, titForTat.nextOffer(2, 4, 100, 110, history));
        // With no history, round 1 gives 175, the same value linear concession gives.
        assertEquals(175.0, titForTat.nextOffer(1, 4, 100, 200, List.of()));
    }
}
