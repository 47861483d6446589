/*
 * Two-argument consumer whose accept may throw any checked Exception.
 */
package app.util.function;

/**
 * describe:参照biConsumer，可抛出Exception异常
 */
public interface ThrowingBiConsumer<T1, T2> {
    void accept(T1 t1, T2 t2) throws Exception;
}
