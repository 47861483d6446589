/*
 * Maps an int to a non-null result and may throw a checked Exception.
 */
package app.util.function;

import io.reactivex.annotations.NonNull;

/**
 * describe:参照intFunction，可抛出Exception异常
 */
public interface ThrowingIntFunction<R> {
    @NonNull R apply(int value) throws Exception;
}
