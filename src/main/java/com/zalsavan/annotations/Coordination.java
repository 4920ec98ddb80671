package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Coordination behaviour of an agent class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Coordination {

    /**
     * @return how the agent negotiates
     */
    Negotiation negotiation() default @Negotiation;

    /**
     * Negotiation settings.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Negotiation {

        NegotiationType type() default NegotiationType.NONE;

        int maxRounds() default 10;

        /**
         * @return the negotiation timeout as an ISO-8601 duration
         */
        String timeout() default "PT30S";

        double reservationValue() default 0.0;

        double initialOffer() default 0.0;

        /**
         * @return linear, exponential, tit_for_tat or time_dependent
         */
        String concessionStrategy() default "linear";
    }

    /**
     * Negotiation protocols.
     */
    enum NegotiationType {
        NONE,
        BILATERAL,
        MONOTONIC_CONCESSION,
        CONTRACT_NET,
        ENGLISH_AUCTION,
        DUTCH_AUCTION,
        SEALED_BID,
        VICKREY
    }
}
