/*
 * Supplies a q_2 of T through getFlowable, the interface's only method.
 */
package app.rx.adapter;

import io.reactivex.q_2;

/**
 * describe: 数据提供者
 *
 */

public interface FlowableProvider<T> {

    q_2<T> getFlowable();
}
