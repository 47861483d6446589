package app.rx.adapter;

import app.rx.ObservableSink;

/**
 * describe:组合{@link IntObservable}与{@link ObservableSink}
 */
public interface CombinedObservable<T> extends IntObservable<T>, ObservableSink {
}
