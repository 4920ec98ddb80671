package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the agent send requests and wait for their replies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestReply {

    /**
     * @return the base URL of the remote endpoint, or "" for in-process delivery
     */
    String endpoint() default "";

    TransportMode transport() default TransportMode.AUTO;

    /**
     * @return how long to wait for a reply, in milliseconds
     */
    long timeout() default 30000;
}
