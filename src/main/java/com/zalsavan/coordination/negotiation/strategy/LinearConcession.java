/*
 * Moves the offer toward the reservation value by an equal share of the remaining gap for each
 * remaining round, and returns the reservation value itself once round reaches maxRounds.
 */
package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;

import java.util.List;

/**
 * 线性让步策略。
 *
 * <p>每轮让步固定比例，公式：value = current - (current - reservation) / (maxRounds - round + 1)
 */
public final class LinearConcession implements ConcessionStrategy {

    @Override
    public double nextOffer(int round, int maxRounds, double reservationValue,
                            double currentValue, List<NegotiationOffer> history) {
        if (round >= maxRounds) {
            return reservationValue;
        }
        // The divisor is at least 2 here. Round 1 of 4 with current 100 and reservation 60
        // concedes 40 / 4 = 10, giving 90.
        double concessionPerRound = (currentValue - reservationValue) / (maxRounds - round + 1);
        return currentValue - concessionPerRound;
    }
}
