/*
 * Fills SearchPresenter's package-visible repository field with the ApiService returned by a
 * Provider. SearchPresenter_Factory calls injectMembers on each presenter right after constructing
 * it.
 */
package com.zenvaria.fairy.ui.search;

import app.api.ApiService;

import javax.inject.Provider;

public final class SearchPresenter_MembersInjector implements dagger.MembersInjector<SearchPresenter> {
    private final Provider<ApiService> repositoryProvider;

    public SearchPresenter_MembersInjector(Provider<ApiService> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void injectMembers(SearchPresenter instance) {
        // A null instance throws NullPointerException instead of being skipped.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.repository = repositoryProvider.get();
    }

    public static dagger.MembersInjector<SearchPresenter> create(Provider<ApiService> repositoryProvider) {
        return new SearchPresenter_MembersInjector(repositoryProvider);
    }

    /**
     * Sets the same field without the null guard, so a null instance fails with
     * NullPointerException on the assignment.
     */
    public static void injectRepository(SearchPresenter instance, Provider<ApiService> repositoryProvider) {
        instance.repository = repositoryProvider.get();
    }
}
