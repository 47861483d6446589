/*
 * Supplies an SingleSource of T through getReactive, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.SingleSource;

/**
 * describe: 数据提供者
 *
 */

public interface ReactiveProvider<T> {

    SingleSource<T> getReactive();
}
