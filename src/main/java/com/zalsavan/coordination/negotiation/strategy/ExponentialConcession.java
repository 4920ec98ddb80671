/*
 * Lowers the current offer by the gap to the reservation value times the square of the elapsed
 * share of rounds, so concessions start small and grow. Once round reaches maxRounds it returns
 * the reservation value.
 */
package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;

import java.util.List;

/**
 * 指数让步策略。
 *
 * <p>谈判初期保持高价（慢速让步），随轮次推进加速让步。
 * 公式：value = current - (current - reservation) * (round/maxRounds)^EXPONENT
 *
 * <p>指数系数 {@value EXPONENT} 控制让步加速程度。
 */
public final class ExponentialConcession implements ConcessionStrategy {

    private static final double EXPONENT = 2.0;

    @Override
    public double nextOffer(int round, int maxRounds, double reservationValue,
                            double currentValue, List<NegotiationOffer> history) {
        if (round >= maxRounds) {
            return reservationValue;
        }
        double progress = (double) round / maxRounds;
        double factor = Math.pow(progress, EXPONENT);
        // Example: round 2 of 4, current 100, reservation 60 gives factor 0.25, so 100 - 40 * 0.25
        // = 90.
        return currentValue - (currentValue - reservationValue) * factor;
    }
}
