/*
 * Member injector for LiveActivity. Its method injectMembers rejects a null activity, then delegates to
 * injectViewModel, which assigns the activity's presenter field from the provider.
 */
package com.zenvaria.fairy.ui.live;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class LiveActivityInjector implements MembersInjector<LiveActivity> {

    private final Provider<LiveChannelPresenter> viewModelProvider;

    public LiveActivityInjector(Provider<LiveChannelPresenter> viewModelProvider) {
        this.viewModelProvider = viewModelProvider;
    }

    public static MembersInjector<LiveActivity> create(Provider<LiveChannelPresenter> viewModelProvider) {
        return new LiveActivityInjector(viewModelProvider);
    }

    @Override
    public void injectMembers(LiveActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        injectViewModel(instance, viewModelProvider);
    }

    public static void injectViewModel(LiveActivity instance,
                                       Provider<LiveChannelPresenter> viewModelProvider) {
        // Calls get on every injection, so whether the presenter is shared between injections
        // depends only on the provider.
        instance.presenter = viewModelProvider.get();
    }
}
