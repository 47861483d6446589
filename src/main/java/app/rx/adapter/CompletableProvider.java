/*
 * Supplies an untyped h_2 through getCompletable; no element type is carried.
 */
package app.rx.adapter;

import io.reactivex.h_2;

/**
 * describe: 数据提供者
 *
 */

public interface CompletableProvider {

    h_2 getCompletable();
}
