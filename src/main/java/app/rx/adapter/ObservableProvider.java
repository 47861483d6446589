/*
 * Supplies callers with a Flowable of T through its single getter.
 */
package app.rx.adapter;

import io.reactivex.Flowable;

/**
 * describe: 数据提供者
 *
 */

public interface ObservableProvider<T> {

    Flowable<T> getObservable();
}
