package app.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Dagger 作用域注解: one instance per InteractorComponent
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface InteractorScope {
}
