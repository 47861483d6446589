/*
 * Supplies a v_2 of T through getSingle, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.v_2;

/**
 * describe: 数据提供者
 *
 */
public interface SingleProvider<T> {

    v_2<T> getSingle();
}
