package com.zenvaria.fairy.ui.filter;

import javax.inject.Provider;

import app.api.ApiService;
import o2.g_2;

public final class FilterRepositoryInjector implements g_2<FilterPresenterImpl> {
    private final Provider<ApiService> repositoryProvider;

    public FilterRepositoryInjector(Provider<ApiService> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static g_2<FilterPresenterImpl> create(Provider<ApiService> repositoryProvider) {
        return new FilterRepositoryInjector(repositoryProvider);
    }

    public static void injectRepository(FilterPresenterImpl instance,
                                        Provider<ApiService> repositoryProvider) {
        instance.repository = repositoryProvider.get();
    }

    @Override
    public void a(FilterPresenterImpl instance) {
        // A null instance is rejected before the provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // loadResults dereferences repository, so this injection must run before any load is
        // requested.
        instance.repository = repositoryProvider.get();
    }
}
