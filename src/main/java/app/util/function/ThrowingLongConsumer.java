/*
 * Consumes a primitive long; accept is allowed to throw a checked Exception.
 */
package app.util.function;

/**
 * describe:参照longConsumer，可抛出Exception异常
 */
public interface ThrowingLongConsumer{
    void accept(long value) throws Exception;
}
