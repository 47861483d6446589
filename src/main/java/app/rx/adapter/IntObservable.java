/*
 * Extends SimpleQueue with mapCode, which turns an input int code into an output int; five shared
 * constants hold the values 0 through 4.
 */
package app.rx.adapter;

import io.reactivex.internal.fuseable.SimpleQueue;

/**
 * describe:扩展自{@link SimpleQueue}
 * 增加int型code的转换
 *
 * @param <T>
 */
public interface IntObservable<T> extends SimpleQueue<T> {
    public static final int CODE_A = 0;
    public static final int CODE_B = 1;
    public static final int CODE_C = 2;
    public static final int CODE_D = 3;
    public static final int CODE_E = 4;

    /**
     * @param code 输入code
     * @return 输出int型code
     */
    int mapCode(int code);
}
