package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the agent start and take part in debates held in rounds until the
 * participants reach consensus or the rounds run out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Debate {

    /**
     * @return the broker address, or "" for in-process delivery
     */
    String broker() default "";

    TransportMode transport() default TransportMode.AUTO;

    int maxRounds() default 3;

    /**
     * @return the minimum agreement ratio (0.0-1.0) for consensus
     */
    double consensusThreshold() default 0.7;

    ConsensusStrategy strategy() default ConsensusStrategy.MAJORITY;

    long roundTimeoutMs() default 60000;

    /**
     * How support for a stance is measured.
     */
    enum ConsensusStrategy {

        /** Share of the participants that hold the stance. */
        MAJORITY,

        /** Every participant must hold the stance. */
        UNANIMOUS,

        /** Share of the total confidence placed on the stance. */
        WEIGHTED_CONFIDENCE
    }
}
