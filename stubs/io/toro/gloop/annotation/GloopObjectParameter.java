// Stand-in for the Gloop library, which can't be had here: the annotation as MongoDbMethods uses it.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The shape of a model parameter or result, in Gloop doc text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopObjectParameter {

    String value();
}
