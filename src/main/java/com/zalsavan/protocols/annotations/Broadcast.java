package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Puts the agent on a broadcast topic: it broadcasts there and receives what
 * others broadcast there.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Broadcast {

    String topic();

    /**
     * @return the broker address, or "" for in-process delivery
     */
    String broker() default "";

    TransportMode transport() default TransportMode.AUTO;

    /**
     * @return false if the agent only sends and receives no broadcasts
     */
    boolean canSubscribe() default true;
}
