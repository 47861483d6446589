/*
 * Supplies a MaybeSource of T through getSingle, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.MaybeSource;

/**
 * describe: 数据提供者
 *
 */
public interface SingleProvider<T> {

    MaybeSource<T> getSingle();
}
