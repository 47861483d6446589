/*
 * A task like Runnable, except that call may throw checked exceptions to its caller.
 */
package app.function;

/**
 * 抛出异常的任务
 */
public interface ThrowingRunnable {
    void call() throws Exception;
}
