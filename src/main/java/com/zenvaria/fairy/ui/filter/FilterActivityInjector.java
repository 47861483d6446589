/*
 * Dagger members injector that fills FilterActivity's presenter field from a provider. Each
 * injection calls the provider's get() once, so the provider's scope decides whether activities
 * share a presenter.
 */
package com.zenvaria.fairy.ui.filter;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class FilterActivityInjector implements MembersInjector<FilterActivity> {
    private final Provider<FilterPresenterImpl> presenterProvider;

    public FilterActivityInjector(Provider<FilterPresenterImpl> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<FilterActivity> create(Provider<FilterPresenterImpl> presenterProvider) {
        return new FilterActivityInjector(presenterProvider);
    }

    /**
     * The static form does the same assignment but has no null check, so a null instance fails on
     * the field write.
     */
    public static void injectPresenter(FilterActivity instance,
                                       Provider<FilterPresenterImpl> presenterProvider) {
        instance.presenter = presenterProvider.get();
    }

    @Override
    public void injectMembers(FilterActivity instance) {
        // Rejects a null instance before the provider is called, so get() runs only for a real
        // target.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.presenter = presenterProvider.get();
    }
}
