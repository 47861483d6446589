package com.zenvaria.fairy.ui.back;

import dagger.internal.e_2;
import dagger.internal.j_2;

import javax.inject.Provider;

import o2.g_2;

import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * Each get() builds a new presenter with the view from viewProvider and returns j_2.b applied to
 * membersInjector and that presenter.
 */
public final class BackPresenterFactory implements e_2<BackPresenterImpl> {
    private final g_2<BackPresenterImpl> membersInjector;
    private final Provider<MvpViewer> viewProvider;

    public BackPresenterFactory(g_2<BackPresenterImpl> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public BackPresenterImpl get() {
        return j_2.b(this.membersInjector, new BackPresenterImpl(this.viewProvider.get()));
    }

    public static e_2<BackPresenterImpl> create(g_2<BackPresenterImpl> membersInjector, Provider<MvpViewer> viewProvider) {
        return new BackPresenterFactory(membersInjector, viewProvider);
    }
}
