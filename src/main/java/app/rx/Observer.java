/*
 * Callback interface for a subscription's Disposable, its values, and its error or completion.
 */
package app.rx;

import io.reactivex.disposables.Disposable;

/**
 * 观察者接口，提供回调通知的 4 个基本方法
 */
public interface Observer<T> {

    void onError(Throwable throwable);

    void onComplete();

    void onNext(T t);

    void onSubscribe(Disposable disposable);
}
