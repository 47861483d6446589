/*
 * Sets a SplashPresenter's apiService after SplashPresenterFactory constructs it, so a presenter
 * must be built first and then injected before use.
 */
package com.zenvaria.fairy.ui.splash;

import javax.inject.Provider;

import app.api.ApiService;
import dagger.MembersInjector;

/**
 * Assigns the presenter's apiService field, querying the provider once on every call.
 */
public final class SplashPresenterMembersInjector implements MembersInjector<SplashPresenter> {
  private final Provider<ApiService> serviceProvider;

  public SplashPresenterMembersInjector(Provider<ApiService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public void injectMembers(SplashPresenter instance) {
    // A null instance fails at once with a clear message, rather than with a bare
    // NullPointerException at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.apiService = serviceProvider.get();
  }

  public static MembersInjector<SplashPresenter> create(Provider<ApiService> serviceProvider) {
    return new SplashPresenterMembersInjector(serviceProvider);
  }
}
