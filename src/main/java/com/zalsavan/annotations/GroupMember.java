package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Group membership of an agent, used inside {@link AgentSpec}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface GroupMember {

    /**
     * @return the ids of the groups the agent may join
     */
    String[] groups() default {};

    /**
     * @return the member's priority in its groups (higher first)
     */
    int priority() default 0;

    /**
     * @return how many group tasks the member runs at once
     */
    int maxConcurrentTasks() default 1;

    /**
     * @return the member's role in its groups, empty for none
     */
    String role() default "";
}
