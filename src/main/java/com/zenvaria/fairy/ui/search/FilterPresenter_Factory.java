/*
 * Builds FilterPresenter instances for Dagger. get() constructs a presenter from the MvpViewer
 * that viewProvider returns, then runs the members injector to fill its repository field. A
 * presenter is complete only after both steps have run.
 */
package com.zenvaria.fairy.ui.search;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterPresenter_Factory implements Factory<FilterPresenter> {
    private final dagger.MembersInjector<FilterPresenter> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public FilterPresenter_Factory(dagger.MembersInjector<FilterPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public FilterPresenter get() {
        // Construction comes first and injection second, so repository stays null until
        // injectMembers returns.
        FilterPresenter instance = new FilterPresenter(viewProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<FilterPresenter> create(dagger.MembersInjector<FilterPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new FilterPresenter_Factory(membersInjector, viewProvider);
    }
}
