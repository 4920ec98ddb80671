package com.zalsavan.coordination.negotiation.strategy;

import com.zalsavan.coordination.negotiation.NegotiationOffer;

import java.util.List;

/**
 * 让步策略接口。
 *
 * <p>定义谈判中每次报价的调整方式。给定当前轮次和最大轮次，
 * 计算下一轮应该给出的报价。
 *
 * @see LinearConcession
 * @see ExponentialConcession
 * @see TimeDependentConcession
 * @see TitForTatConcession
 */
@FunctionalInterface
public interface ConcessionStrategy {

    /**
     * 计算下一轮的报价。
     *
     * @param round            当前轮次
     * @param maxRounds        最大轮次数
     * @param reservationValue 底线价格（不可逾越的最终让步线）
     * @param currentValue     当前报价值
     * @param history          历史谈判轮次
     * @return 下一轮报价值
     */
    double nextOffer(int round, int maxRounds, double reservationValue,
                     double currentValue, List<NegotiationOffer> history);
}
