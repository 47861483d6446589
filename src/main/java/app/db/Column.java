/*
 * Field annotation kept at runtime that describes a database column by its name and its key,
 * auto-increment, uniqueness and not-null flags.
 */
package app.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库列定义
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * The name is empty by default, and every flag below is likewise off unless set.
     */
    public String name() default "";

    @Deprecated
    public String defaultValue() default "";

    @Deprecated
    public boolean index() default false;

    /**
     * Make it Primary Key.
     */
    public boolean primaryKey() default false;

    /**
     * Make it auto-increment.
     */
    public boolean autoincrement() default false;

    public boolean unique() default false;

    public boolean uniqueCombo() default false;

    public boolean notNull() default false;
}
