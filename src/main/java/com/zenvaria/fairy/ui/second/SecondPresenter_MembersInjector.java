/*
 * Sets SecondPresenter's model field from a Provider of ApiService by writing the non-private
 * field directly. injectMembers rejects a null instance, while the static injectModel performs the
 * same write for a given Provider without that check.
 */
package com.zenvaria.fairy.ui.second;

import app.api.ApiService;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SecondPresenter_MembersInjector implements MembersInjector<SecondPresenter> {
    private final Provider<ApiService> modelProvider;

    public SecondPresenter_MembersInjector(Provider<ApiService> modelProvider) {
        this.modelProvider = modelProvider;
    }

    public static MembersInjector<SecondPresenter> create(Provider<ApiService> modelProvider) {
        return new SecondPresenter_MembersInjector(modelProvider);
    }

    public static void injectModel(SecondPresenter instance, Provider<ApiService> modelProvider) {
        instance.model = modelProvider.get();
    }

    @Override
    public void injectMembers(SecondPresenter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Each call asks the Provider again, so whether presenters share one ApiService
            // depends entirely on that Provider.
            instance.model = modelProvider.get();
        }
    }
}
