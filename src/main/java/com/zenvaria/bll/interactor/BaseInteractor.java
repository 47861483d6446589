/*
 * Gives interactors the AppContext's interactor and application components, a transformer that
 * moves delivery to the Android main thread, and an Observable factory for sources that may throw
 * any Throwable.
 */
package com.zenvaria.bll.interactor;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.bll.inject.application.ApplicationComponent;
import com.zenvaria.bll.inject.interactor.InteractorComponent;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Base of the interactors: reaches the app's components and puts results on the main thread.
 */
public abstract class BaseInteractor {

    /** A value source that may throw anything, for fromCallable. */
    public interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }

    protected InteractorComponent apiComponent() {
        return AppContext.getInstance().interactorComponent;
    }

    protected ApplicationComponent settingsComponent() {
        return AppContext.getInstance().appComponent;
    }

    /**
     * Only observeOn is set, so the thread where the upstream subscribes and does its work stays
     * unchanged.
     */
    protected <T> ObservableTransformer<T, T> mainThreadScheduler() {
        return upstream -> upstream.observeOn(AndroidSchedulers.mainThread());
    }

    protected <T> Observable<T> fromCallable(final ThrowingSupplier<T> supplier) {
        return Observable.fromCallable(() -> {
            try {
                return supplier.get();
            } catch (Exception | Error e) {
                // Exceptions and Errors are rethrown unchanged.
                throw e;
            } catch (Throwable t) {
                // Any other Throwable is wrapped, since the Callable may throw only Exception.
                throw new Exception(t);
            }
        });
    }
}
