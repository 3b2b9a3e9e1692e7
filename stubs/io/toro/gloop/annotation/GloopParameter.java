// Stand-in for the Gloop library, which can't be had here: the annotation as MongoDbMethods uses it.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes a service's parameter, or its result when put on the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopParameter {

    String name() default "";

    String value() default "";

    String defaultValue() default "";
}
