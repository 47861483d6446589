/*
 * Sets SettingPresenter's apiService field from a Provider. injectMembers rejects a null presenter
 * with NullPointerException, while the static injectApiService assigns without that check.
 */
package com.zenvaria.fairy.ui.setting;

import app.api.ApiService;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SettingPresenter_MembersInjector implements MembersInjector<SettingPresenter> {
  private final Provider<ApiService> apiServiceProvider;

  public SettingPresenter_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<SettingPresenter> create(Provider<ApiService> apiServiceProvider) {
    return new SettingPresenter_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(SettingPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs after the constructor (see SettingPresenter_Factory), so no request method may be
    // called before injection finishes.
    instance.apiService = apiServiceProvider.get();
  }

  public static void injectApiService(SettingPresenter instance,
      Provider<ApiService> apiServiceProvider) {
    instance.apiService = apiServiceProvider.get();
  }
}
