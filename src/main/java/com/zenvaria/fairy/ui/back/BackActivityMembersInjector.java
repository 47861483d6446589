/*
 * Fills BackActivity.presenter from a Provider of BackPresenterImpl. This happens either through
 * an injector made by create or through the static injectPresenter call.
 */
package com.zenvaria.fairy.ui.back;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class BackActivityMembersInjector implements MembersInjector<BackActivity> {
    private final Provider<BackPresenterImpl> presenterProvider;

    public BackActivityMembersInjector(Provider<BackPresenterImpl> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<BackActivity> create(Provider<BackPresenterImpl> presenterProvider) {
        return new BackActivityMembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(BackActivity instance) {
        // A null activity is rejected with NullPointerException before the provider is asked for a
        // presenter.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.presenter = this.presenterProvider.get();
        }
    }

    /**
     * Sets the field straight from the given provider, without building an injector object.
     */
    public static void injectPresenter(BackActivity instance, Provider<BackPresenterImpl> presenterProvider) {
        instance.presenter = presenterProvider.get();
    }
}
