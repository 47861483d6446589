/*
 * Runtime-retained annotation for methods and types whose value is a scheduler name string; the
 * constants give the names to use, five prefixed io.reactivex: plus NONE and CUSTOM.
 */
package app.scheduler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SchedulerType {

  @ApiMarker
  String SINGLE = "io.reactivex:single";

  String COMPUTATION = "io.reactivex:computation";

  String IO = "io.reactivex:io";

  String NEW_THREAD = "io.reactivex:new-thread";

  String TRAMPOLINE = "io.reactivex:trampoline";

  String NONE = "none";

  String CUSTOM = "custom";

  String value();

}
