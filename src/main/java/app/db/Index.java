/*
 * Field annotation kept at runtime that describes a database index by name, value and uniqueness;
 * Table.indices holds a list of these.
 */
package app.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库索引定义
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

    /**
     * Name of index field in Database
     */
    public String name() default "";

    public String value() default "";

    public boolean unique() default false;
}
