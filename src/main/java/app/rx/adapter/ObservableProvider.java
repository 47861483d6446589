/*
 * Supplies callers with a k_2 of T through its single getter.
 */
package app.rx.adapter;

import io.reactivex.k_2;

/**
 * describe: 数据提供者
 *
 */

public interface ObservableProvider<T> {

    k_2<T> getObservable();
}
