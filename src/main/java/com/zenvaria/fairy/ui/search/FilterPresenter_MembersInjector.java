/*
 * Fills FilterPresenter's package-visible repository field with the ApiService returned by a
 * Provider. FilterPresenter_Factory calls injectMembers on each presenter right after constructing
 * it.
 */
package com.zenvaria.fairy.ui.search;

import app.api.ApiService;

import javax.inject.Provider;

public final class FilterPresenter_MembersInjector implements dagger.MembersInjector<FilterPresenter> {
    private final Provider<ApiService> repositoryProvider;

    public FilterPresenter_MembersInjector(Provider<ApiService> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void injectMembers(FilterPresenter instance) {
        // A null instance throws NullPointerException instead of being skipped.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.repository = repositoryProvider.get();
        }
    }

    public static dagger.MembersInjector<FilterPresenter> create(Provider<ApiService> repositoryProvider) {
        return new FilterPresenter_MembersInjector(repositoryProvider);
    }

    /**
     * Sets the same field without the null guard, so a null instance fails with
     * NullPointerException on the assignment.
     */
    public static void injectRepository(FilterPresenter instance, Provider<ApiService> repositoryProvider) {
        instance.repository = repositoryProvider.get();
    }
}
