/*
 * Supplies a Maybe of T through getFlowable, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.Maybe;

/**
 * describe: 数据提供者
 *
 */

public interface FlowableProvider<T> {

    Maybe<T> getFlowable();
}
