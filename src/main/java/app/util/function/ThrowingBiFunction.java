/*
 * Two-argument function with non-null inputs and result that may throw Exception.
 */
package app.util.function;

import io.reactivex.annotations.NonNull;

/**
 * describe:参照biFunction，可抛出Exception异常
 */
public interface ThrowingBiFunction<T1,T2,R> {
    @NonNull R apply(@NonNull T1 t1,@NonNull T2 t2) throws Exception;
}
