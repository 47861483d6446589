/*
 * Supplies a c0_2 of T through getSingleSource, its only method.
 */
package app.rx.adapter;

import io.reactivex.c0_2;

public interface SingleBackpressureProvider<T> {

    c0_2<T> getSingleSource();
}
