/*
 * Sets the injected remoteSource and localSource fields of a BackPresenterImpl after it is
 * constructed, as BackPresenterFactory does through its MembersInjector.
 */
package com.zenvaria.fairy.ui.back;

import javax.inject.Provider;

import app.api.ApiService;
import app.api.UserSession;

import dagger.MembersInjector;

public final class BackPresenterMembersInjector implements MembersInjector<BackPresenterImpl> {
    private final Provider<ApiService> remoteSourceProvider;
    private final Provider<UserSession> localSourceProvider;

    public BackPresenterMembersInjector(Provider<ApiService> remoteSourceProvider, Provider<UserSession> localSourceProvider) {
        this.remoteSourceProvider = remoteSourceProvider;
        this.localSourceProvider = localSourceProvider;
    }

    public static MembersInjector<BackPresenterImpl> create(Provider<ApiService> remoteSourceProvider, Provider<UserSession> localSourceProvider) {
        return new BackPresenterMembersInjector(remoteSourceProvider, localSourceProvider);
    }

    @Override
    public void injectMembers(BackPresenterImpl instance) {
        // A null presenter is rejected with NullPointerException before either provider is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Each injection asks both providers again, so whether presenters share instances
            // depends on how those providers are scoped.
            instance.remoteSource = this.remoteSourceProvider.get();
            instance.localSource = this.localSourceProvider.get();
        }
    }

    /**
     * Single-field variants set one dependency without building an injector.
     */
    public static void injectRemoteSource(BackPresenterImpl instance, Provider<ApiService> remoteSourceProvider) {
        instance.remoteSource = remoteSourceProvider.get();
    }

    public static void injectLocalSource(BackPresenterImpl instance, Provider<UserSession> localSourceProvider) {
        instance.localSource = localSourceProvider.get();
    }
}
