/*
 * Supplies an untyped CompletableSource through getCompletable; no element type is carried.
 */
package app.rx.adapter;

import io.reactivex.CompletableSource;

/**
 * describe: 数据提供者
 *
 */

public interface CompletableProvider {

    CompletableSource getCompletable();
}
