/*
 * Meta-annotation for other annotation types, kept only in source, holding a long array and a
 * boolean flag.
 */
package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标志注解
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.ANNOTATION_TYPE})
public @interface FlagValues {
    long[] value() default {};

    boolean flag() default false;
}
