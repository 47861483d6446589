/*
 * Builds SearchPresenter instances for Dagger. get() constructs a presenter from the MvpViewer
 * that viewProvider returns, then hands it to the members injector to fill its repository field. A
 * presenter is complete only after both steps have run.
 */
package com.zenvaria.fairy.ui.search;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchPresenter_Factory implements Factory<SearchPresenter> {
    private final dagger.MembersInjector<SearchPresenter> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public SearchPresenter_Factory(dagger.MembersInjector<SearchPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public SearchPresenter get() {
        // Construction comes first and injection second, so repository stays null until
        // injectMembers returns.
        SearchPresenter instance = new SearchPresenter(viewProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<SearchPresenter> create(dagger.MembersInjector<SearchPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new SearchPresenter_Factory(membersInjector, viewProvider);
    }
}
