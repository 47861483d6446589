/*
 * Supplies a y_2 of T through getMaybe, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.y_2;

/**
 * describe: 数据提供者
 *
 */
public interface MaybeProvider<T> {

    y_2<T> getMaybe();
}
