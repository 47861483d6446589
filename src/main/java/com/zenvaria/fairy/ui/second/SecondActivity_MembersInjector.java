/*
 * Fills a SecondActivity's presenter field from a Provider of SecondPresenter, following Dagger's
 * MembersInjector contract. The field is written directly, so it cannot be private, and each
 * injection asks the Provider again for the presenter to assign.
 */
package com.zenvaria.fairy.ui.second;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SecondActivity_MembersInjector implements MembersInjector<SecondActivity> {
    private final Provider<SecondPresenter> presenterProvider;

    public SecondActivity_MembersInjector(Provider<SecondPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<SecondActivity> create(Provider<SecondPresenter> presenterProvider) {
        return new SecondActivity_MembersInjector(presenterProvider);
    }

    public static void injectPresenter(SecondActivity instance, Provider<SecondPresenter> presenterProvider) {
        instance.presenter = presenterProvider.get();
    }

    @Override
    public void injectMembers(SecondActivity instance) {
        // A null instance fails at once instead of leaving the activity to discover a missing
        // presenter later.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.presenter = presenterProvider.get();
        }
    }
}
