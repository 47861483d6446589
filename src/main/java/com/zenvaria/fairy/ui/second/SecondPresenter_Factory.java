package com.zenvaria.fairy.ui.second;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import o2.g_2;

/**
 * Each get() constructs a new SecondPresenter from viewProvider. The constructor leaves the model
 * field unset, which is left to membersInjector.
 */
public final class SecondPresenter_Factory implements Factory<SecondPresenter> {
    private final g_2<SecondPresenter> membersInjector;

    private final Provider<MvpViewer> viewProvider;

    public SecondPresenter_Factory(
            g_2<SecondPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public SecondPresenter get() {
        // The new presenter and membersInjector are passed together to j_2.b, whose result is
        // returned.
        return j_2.b(
                membersInjector, new SecondPresenter(viewProvider.get()));
    }

    public static Factory<SecondPresenter> create(
            g_2<SecondPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new SecondPresenter_Factory(membersInjector, viewProvider);
    }
}
