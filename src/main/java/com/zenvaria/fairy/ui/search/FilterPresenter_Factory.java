package com.zenvaria.fairy.ui.search;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterPresenter_Factory implements Factory<FilterPresenter> {
    private final o2.g_2<FilterPresenter> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public FilterPresenter_Factory(o2.g_2<FilterPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public FilterPresenter get() {
        // No instance is cached here.
        return dagger.internal.j_2.b(
                membersInjector, new FilterPresenter(viewProvider.get()));
    }

    public static Factory<FilterPresenter> create(o2.g_2<FilterPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new FilterPresenter_Factory(membersInjector, viewProvider);
    }
}
