/*
 * Supplies SearchActivity with its presenter by assigning the package-visible presenter field from
 * a Provider<SearchPresenter>. Each injection asks the Provider again for the value to assign.
 */
package com.zenvaria.fairy.ui.search;

import javax.inject.Provider;

public final class SearchActivity_MembersInjector implements dagger.MembersInjector<SearchActivity> {
    private final Provider<SearchPresenter> presenterProvider;

    public SearchActivity_MembersInjector(Provider<SearchPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(SearchActivity instance) {
        // A null activity is rejected before the Provider is consulted.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.presenter = presenterProvider.get();
    }

    public static dagger.MembersInjector<SearchActivity> create(Provider<SearchPresenter> presenterProvider) {
        return new SearchActivity_MembersInjector(presenterProvider);
    }

    /**
     * Static form of the same assignment, with no null guard on the activity.
     */
    public static void injectPresenter(SearchActivity instance, Provider<SearchPresenter> presenterProvider) {
        instance.presenter = presenterProvider.get();
    }
}
