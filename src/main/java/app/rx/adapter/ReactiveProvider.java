/*
 * Supplies an l0_2 of T through getReactive, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.l0_2;

/**
 * describe: 数据提供者
 *
 */

public interface ReactiveProvider<T> {

    l0_2<T> getReactive();
}
