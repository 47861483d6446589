/*
 * Two-argument predicate over non-null arguments whose test may throw Exception.
 */
package app.util.function;

import io.reactivex.annotations.NonNull;

/**
 * describe:参照biPredicate，可抛出Exception异常
 */
public interface ThrowingBiPredicate<T,U> {
    boolean test(@NonNull T t,@NonNull U u) throws Exception;
}
