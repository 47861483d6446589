/*
 * Supplies a ObservableSource of T through getSingleSource, its only method.
 */
package app.rx.adapter;

import io.reactivex.ObservableSource;

public interface SingleBackpressureProvider<T> {

    ObservableSource<T> getSingleSource();
}
