/*
 * Mirrors the size of the latest concession in the history. It takes the last offer, finds the
 * previous offer from the same agent, and lowers the current value by the gap between them, but
 * not below the reservation value. With fewer than two offers, or with no earlier offer from that
 * agent, it passes every argument unchanged to a LinearConcession.
 */
package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;

import java.util.List;

/**
 * 以眼还眼让步策略。
 *
 * <p>根据对手上一轮的让步幅度决定己方下一轮的让步幅度，
 * 体现互惠交换的“降价鼓励降价”原则。
 *
 * <p>降级策略：当历史记录不足（少于 2 条）或找不到同一方的前一次报价时，
 * 回退到 {@link LinearConcession}。
 */
public final class TitForTatConcession implements ConcessionStrategy {

    private final ConcessionStrategy fallback = new LinearConcession();

    @Override
    public double nextOffer(int round, int maxRounds, double reservationValue,
                            double currentValue, List<NegotiationOffer> history) {
        if (history.size() < 2) {
            return fallback.nextOffer(round, maxRounds, reservationValue, currentValue, history);
        }
        // 从历史中反向查找最后一次报价及同一方的前一次报价
        NegotiationOffer lastOpponent = null;
        NegotiationOffer prevOpponent = null;
        // The first entry seen from the end is always taken as the last offer, whoever sent it.
        // The scan stops as soon as an earlier offer from the same agent is found.
        for (int i = history.size() - 1; i >= 0 && (lastOpponent == null || prevOpponent == null); i--) {
            NegotiationOffer offer = history.get(i);
            if (lastOpponent == null) {
                lastOpponent = offer;
            } else if (prevOpponent == null && offer.fromAgentId().equals(lastOpponent.fromAgentId())) {
                prevOpponent = offer;
            }
        }
        if (prevOpponent == null || lastOpponent == null) {
            return fallback.nextOffer(round, maxRounds, reservationValue, currentValue, history);
        }
        double opponentConcession = Math.abs(prevOpponent.value() - lastOpponent.value());
        double nextValue = currentValue - opponentConcession;
        // Example: history A:100, B:50, A:90 gives a concession of 10, so current 80 becomes 70.
        // With a reservation of 75 the result is 75 instead.
        return Math.max(nextValue, reservationValue);
    }
}
