package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument setter that the config manager calls with the value of a node property:
 * the default value until the property is set, then each new value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeProperty {

    String key();

    String description() default "";

    String defaultValue() default "";
}
