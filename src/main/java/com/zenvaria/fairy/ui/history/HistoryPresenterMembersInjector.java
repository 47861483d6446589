/*
 * Fills a HistoryPresenter's package-visible service field with an ApiService taken from its
 * provider. The instance method rejects a null presenter before assigning, while the static
 * injectService assigns directly with no null check.
 */
package com.zenvaria.fairy.ui.history;

import app.api.ApiService;

import javax.inject.Provider;

public final class HistoryPresenterMembersInjector implements dagger.MembersInjector<HistoryPresenter> {
  private final Provider<ApiService> provider;

  public HistoryPresenterMembersInjector(Provider<ApiService> provider) {
    this.provider = provider;
  }

  public static dagger.MembersInjector<HistoryPresenter> create(Provider<ApiService> provider) {
    return new HistoryPresenterMembersInjector(provider);
  }

  @Override
  public void injectMembers(HistoryPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A new provider.get() call happens on each injection; whether that returns a shared instance
    // depends on the provider.
    instance.service = provider.get();
  }

  public static void injectService(HistoryPresenter instance, Provider<ApiService> provider) {
    instance.service = provider.get();
  }
}
