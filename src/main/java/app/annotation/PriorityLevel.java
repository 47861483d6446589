/*
 * Annotation kept in class files but not at runtime, defining levels 2 to 5, with otherwise
 * defaulting to LEVEL_LOW.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 优先等级
 */
@Retention(RetentionPolicy.CLASS)
public @interface PriorityLevel {
    /**
     * 低
     */
    int LEVEL_LOW = 2;
    /**
     * 中
     */
    int LEVEL_MEDIUM = 3;
    /**
     * 高
     */
    int LEVEL_HIGH = 4;
    /**
     * 最高
     */
    int LEVEL_MAX = 5;

    int otherwise() default LEVEL_LOW;
}
