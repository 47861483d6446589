/*
 * Class annotation kept at runtime that gives a type's database table name and the Index entries
 * declared for that table.
 */
package app.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表定义
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * Name of table in Database
     */
    public String name() default "";

    public Index[] indices() default {};
}
