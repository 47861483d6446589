package com.zenvaria.fairy.ui.search;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchPresenter_Factory implements Factory<SearchPresenter> {
    private final o2.g_2<SearchPresenter> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public SearchPresenter_Factory(o2.g_2<SearchPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public SearchPresenter get() {
        // No instance is cached here.
        return dagger.internal.j_2.b(membersInjector, new SearchPresenter(viewProvider.get()));
    }

    public static Factory<SearchPresenter> create(o2.g_2<SearchPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new SearchPresenter_Factory(membersInjector, viewProvider);
    }
}
