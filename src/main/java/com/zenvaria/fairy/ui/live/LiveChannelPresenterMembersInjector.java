/*
 * Fills a LiveChannelPresenter's settings and liveService fields from two providers. injectMembers
 * sets both fields on an existing instance, while the static inject helpers set one field each;
 * every call reads a fresh value from the provider.
 */
package com.zenvaria.fairy.ui.live;

import app.api.ApiService;
import app.api.UserSession;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class LiveChannelPresenterMembersInjector implements MembersInjector<LiveChannelPresenter>{
  private final Provider<UserSession> settingsProvider;

  private final Provider<ApiService> liveServiceProvider;

  public LiveChannelPresenterMembersInjector(Provider<UserSession> settingsProvider, Provider<ApiService> liveServiceProvider) {
    this.settingsProvider = settingsProvider;
    this.liveServiceProvider = liveServiceProvider;
  }

  @Override
  public void injectMembers(LiveChannelPresenter instance) {
    // Rejects null explicitly, so the caller gets a clear NullPointerException message instead of
    // a failure at the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.settings = settingsProvider.get();
    instance.liveService = liveServiceProvider.get();
  }

  public static MembersInjector<LiveChannelPresenter> create(Provider<UserSession> settingsProvider, Provider<ApiService> liveServiceProvider) {
    return new LiveChannelPresenterMembersInjector(settingsProvider, liveServiceProvider);
  }

  /**
   * Sets only settings and leaves liveService unchanged.
   */
  public static void injectSettings(LiveChannelPresenter instance, Provider<UserSession> settingsProvider) {
    instance.settings = settingsProvider.get();
  }

  public static void injectLiveService(LiveChannelPresenter instance, Provider<ApiService> liveServiceProvider) {
    instance.liveService = liveServiceProvider.get();
  }
}
