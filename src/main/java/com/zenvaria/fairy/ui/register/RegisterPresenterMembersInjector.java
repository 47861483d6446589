/*
 * Sets RegisterPresenter's package-private apiService field from a provider. The Dagger factory
 * calls it after construction.
 */
package com.zenvaria.fairy.ui.register;

import javax.inject.Provider;

import app.api.ApiService;

public final class RegisterPresenterMembersInjector implements dagger.MembersInjector<RegisterPresenter> {
  private final Provider<ApiService> serviceProvider;

  public RegisterPresenterMembersInjector(Provider<ApiService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public void injectMembers(RegisterPresenter instance) {
    // A null instance is rejected with NullPointerException before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.apiService = serviceProvider.get();
  }

  public static dagger.MembersInjector<RegisterPresenter> create(Provider<ApiService> serviceProvider) {
    return new RegisterPresenterMembersInjector(serviceProvider);
  }

  /**
   * Sets the same field directly, with no null check on the instance.
   */
  public static void injectService(
      RegisterPresenter instance, Provider<ApiService> serviceProvider) {
    instance.apiService = serviceProvider.get();
  }
}
