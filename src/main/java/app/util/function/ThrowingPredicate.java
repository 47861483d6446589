/*
 * Single-argument predicate on a non-null value whose test may throw Exception.
 */
package app.util.function;

import io.reactivex.annotations.NonNull;

/**
 * describe:参照predicate，可抛出Exception异常
 */
public interface ThrowingPredicate<T> {
    boolean test(@NonNull T t) throws Exception;
}
