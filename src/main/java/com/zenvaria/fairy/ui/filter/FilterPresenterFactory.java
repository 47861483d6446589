package com.zenvaria.fairy.ui.filter;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;
import dagger.MembersInjector;

public final class FilterPresenterFactory implements Factory<FilterPresenterImpl> {
    private final MembersInjector<FilterPresenterImpl> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public FilterPresenterFactory(
            MembersInjector<FilterPresenterImpl> membersInjector,
            Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public FilterPresenterImpl get() {
        // The presenter is built with the view from viewProvider, then its fields are filled by
        // membersInjector.injectMembers. The repository field is never set by the constructor.
        FilterPresenterImpl instance = new FilterPresenterImpl(viewProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<FilterPresenterImpl> create(
            MembersInjector<FilterPresenterImpl> membersInjector,
            Provider<MvpViewer> viewProvider) {
        return new FilterPresenterFactory(membersInjector, viewProvider);
    }
}
