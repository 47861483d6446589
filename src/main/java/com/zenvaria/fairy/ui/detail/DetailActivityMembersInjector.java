/*
 * Sets a DetailActivity's presenter field from a Dagger Provider, either through a MembersInjector
 * instance or through the static helper.
 */
package com.zenvaria.fairy.ui.detail;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class DetailActivityMembersInjector implements MembersInjector<DetailActivity> {
    private final Provider<DetailPresenter> presenterProvider;

    public DetailActivityMembersInjector(Provider<DetailPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<DetailActivity> create(
            Provider<DetailPresenter> presenterProvider) {
        return new DetailActivityMembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(DetailActivity instance) {
        // Fails fast with a clear message rather than a bare NullPointerException on the field
        // write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.presenter = presenterProvider.get();
    }

    /**
     * This static form takes the provider on each call and skips the null check; each call asks
     * the provider again.
     */
    public static void injectPresenter(DetailActivity instance,
                                       Provider<DetailPresenter> presenterProvider) {
        instance.presenter = presenterProvider.get();
    }
}
