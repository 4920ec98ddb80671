package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the agent send actions and messages directly to another agent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectMessage {

    /**
     * @return the base URL of the remote endpoint, or "" for in-process delivery
     */
    String endpoint() default "";

    TransportMode transport() default TransportMode.AUTO;
}
