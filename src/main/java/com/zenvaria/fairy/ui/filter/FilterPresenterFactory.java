package com.zenvaria.fairy.ui.filter;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;
import o2.g_2;

public final class FilterPresenterFactory implements Factory<FilterPresenterImpl> {
    private final g_2<FilterPresenterImpl> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public FilterPresenterFactory(
            g_2<FilterPresenterImpl> membersInjector,
            Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public FilterPresenterImpl get() {
        // The presenter is built with the view from viewProvider, then passed with membersInjector
        // to j_2.b. The repository field is never set by the constructor.
        return j_2.b(
                membersInjector, new FilterPresenterImpl(viewProvider.get()));
    }

    public static Factory<FilterPresenterImpl> create(
            g_2<FilterPresenterImpl> membersInjector,
            Provider<MvpViewer> viewProvider) {
        return new FilterPresenterFactory(membersInjector, viewProvider);
    }
}
