// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A recipe option that a user may set. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
    String displayName();

    String description();

    boolean required() default true;

    String example() default "";
}
