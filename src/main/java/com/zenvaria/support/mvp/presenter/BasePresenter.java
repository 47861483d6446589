/*
 * Ties a presenter's RxJava subscriptions to its viewer. attachView registers the presenter as the
 * viewer's DestroyListener, and the viewer's destroy callback then disposes every subscription
 * passed to addDisposable.
 */
package com.zenvaria.support.mvp.presenter;

import com.zenvaria.support.mvp.viewer.DestroyListener;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Keeps the presenter's subscriptions and disposes them all when the attached viewer is destroyed.
 */
public abstract class BasePresenter implements IPresenter, DestroyListener {

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void attachView(MvpViewer viewer) {
        viewer.addListener(this);
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        // clear, not dispose, so the container stays usable for later additions.
        disposables.clear();
    }
}
