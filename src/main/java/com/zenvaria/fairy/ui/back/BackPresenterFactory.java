/*
 * Builds BackPresenterImpl instances for dependency injection from a view provider and a members
 * injector.
 */
package com.zenvaria.fairy.ui.back;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.MembersInjector;

import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * Each get() builds a new presenter with the view from viewProvider, fills its fields with
 * membersInjector.injectMembers and returns that presenter.
 */
public final class BackPresenterFactory implements Factory<BackPresenterImpl> {
    private final MembersInjector<BackPresenterImpl> membersInjector;
    private final Provider<MvpViewer> viewProvider;

    public BackPresenterFactory(MembersInjector<BackPresenterImpl> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public BackPresenterImpl get() {
        // The constructor receives the view first and the injected fields are set only afterwards,
        // so remoteSource and localSource are still null while the constructor runs.
        BackPresenterImpl instance = new BackPresenterImpl(this.viewProvider.get());
        this.membersInjector.injectMembers(instance);
        return instance;
    }

    /**
     * Static helper taking the same two arguments as the constructor.
     */
    public static Factory<BackPresenterImpl> create(MembersInjector<BackPresenterImpl> membersInjector, Provider<MvpViewer> viewProvider) {
        return new BackPresenterFactory(membersInjector, viewProvider);
    }
}
