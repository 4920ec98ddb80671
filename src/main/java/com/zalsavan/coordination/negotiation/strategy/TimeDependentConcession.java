/*
 * Keeps the gap above the reservation value scaled by 1 - t^(1/BETA), where t is the elapsed share
 * of rounds, and returns the reservation value at or past maxRounds.
 */
package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;

import java.util.List;

/**
 * 时间依赖让步策略。
 *
 * <p>根据剩余时间的比例决定让步速度，公式：
 * value = reservation + (current - reservation) * (1 - (round/maxRounds)^(1/BETA))
 *
 * <p>Boulware 参数 {@value BETA} 控制让步的曲线形状。
 */
public final class TimeDependentConcession implements ConcessionStrategy {

    private static final double BETA = 0.5;

    @Override
    public double nextOffer(int round, int maxRounds, double reservationValue,
                            double currentValue, List<NegotiationOffer> history) {
        if (round >= maxRounds) {
            return reservationValue;
        }
        double timeRatio = (double) round / maxRounds;
        // With BETA 0.5 the exponent is 2. Round 2 of 4 gives alpha 0.75, so reservation 60 and
        // current 100 yield 60 + 40 * 0.75 = 90.
        double alpha = 1.0 - Math.pow(timeRatio, 1.0 / BETA);
        return reservationValue + (currentValue - reservationValue) * alpha;
    }
}
