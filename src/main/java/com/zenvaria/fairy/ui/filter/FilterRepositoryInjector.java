/*
 * Dagger members injector that sets FilterPresenterImpl's repository field from a provider after
 * the presenter is constructed. loadResults dereferences that field directly, so this injection
 * has to run before the presenter is used.
 */
package com.zenvaria.fairy.ui.filter;

import javax.inject.Provider;

import app.api.ApiService;
import dagger.MembersInjector;

public final class FilterRepositoryInjector implements MembersInjector<FilterPresenterImpl> {
    private final Provider<ApiService> repositoryProvider;

    public FilterRepositoryInjector(Provider<ApiService> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static MembersInjector<FilterPresenterImpl> create(Provider<ApiService> repositoryProvider) {
        return new FilterRepositoryInjector(repositoryProvider);
    }

    /**
     * Static form of the same assignment without the null check, for callers that already hold an
     * instance.
     */
    public static void injectRepository(FilterPresenterImpl instance,
                                        Provider<ApiService> repositoryProvider) {
        instance.repository = repositoryProvider.get();
    }

    @Override
    public void injectMembers(FilterPresenterImpl instance) {
        // A null instance fails fast, before the provider is asked for a repository.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.repository = repositoryProvider.get();
    }
}
