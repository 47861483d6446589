/*
 * Supplies a Observable of T through getMaybe, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.Observable;

/**
 * describe: 数据提供者
 *
 */
public interface MaybeProvider<T> {

    Observable<T> getMaybe();
}
