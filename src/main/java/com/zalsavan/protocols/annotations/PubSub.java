package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the agent publish to and subscribe to named topics.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PubSub {

    String[] topics();

    /**
     * @return the broker address, or "" for in-process delivery
     */
    String broker() default "";

    TransportMode transport() default TransportMode.AUTO;

    /**
     * @return false if the agent only publishes and receives nothing
     */
    boolean canSubscribe() default true;
}
