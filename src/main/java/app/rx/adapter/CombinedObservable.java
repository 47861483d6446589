package app.rx.adapter;

import org.reactivestreams.Subscription;

/**
 * describe:组合{@link IntObservable}与{@link Subscription}
 */
public interface CombinedObservable<T> extends IntObservable<T>, Subscription {
}
