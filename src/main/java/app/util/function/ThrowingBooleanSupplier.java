/*
 * No-argument boolean supplier whose getAsBoolean may throw any checked Exception.
 */
package app.util.function;

/**
 * describe:参照booleanSupplier，可抛出Exception异常
 */
public interface ThrowingBooleanSupplier {
    boolean getAsBoolean() throws Exception;
}
