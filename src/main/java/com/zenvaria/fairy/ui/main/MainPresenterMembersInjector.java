/*
 * Fills MainPresenter's repository and userSession fields from two providers and asks each
 * provider for a value on every injection. injectMembers sets both fields, while each static
 * helper sets only one.
 */
package com.zenvaria.fairy.ui.main;

import javax.inject.Provider;

import app.api.ApiService;
import app.api.UserSession;

public final class MainPresenterMembersInjector implements dagger.MembersInjector<MainPresenter> {
  private final Provider<ApiService> primaryProvider;

  private final Provider<UserSession> secondaryProvider;

  public MainPresenterMembersInjector(Provider<ApiService> primaryProvider, Provider<UserSession> secondaryProvider) {
    this.primaryProvider = primaryProvider;
    this.secondaryProvider = secondaryProvider;
  }

  public static dagger.MembersInjector<MainPresenter> create(
      Provider<ApiService> primaryProvider,Provider<UserSession> secondaryProvider) {
    return new MainPresenterMembersInjector(primaryProvider,secondaryProvider);
  }

  @Override
  public void injectMembers(MainPresenter instance) {
    // Rejects null with a descriptive NullPointerException before either provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.repository = primaryProvider.get();
    instance.userSession = secondaryProvider.get();
  }

  /**
   * Sets only userSession and, unlike injectMembers, does not check instance for null.
   */
  public static void injectSecondary(
      MainPresenter instance, Provider<UserSession> userSessionProvider) {
    instance.userSession = userSessionProvider.get();
  }

  /**
   * Sets only repository; like injectSecondary it has no explicit null check.
   */
  public static void injectPrimary(
          MainPresenter instance, Provider<ApiService> primaryProvider) {
            instance.repository = primaryProvider.get();
  }
}
