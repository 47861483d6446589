/*
 * Fills SettingActivity's presenter field from a Provider for Dagger. injectMembers rejects a null
 * activity with NullPointerException and then assigns provider.get(). The static injectPresenter
 * makes the same assignment without the null check.
 */
package com.zenvaria.fairy.ui.setting;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SettingActivity_MembersInjector implements MembersInjector<SettingActivity> {
  private final Provider<SettingPresenter> presenterProvider;

  public SettingActivity_MembersInjector(Provider<SettingPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<SettingActivity> create(
      Provider<SettingPresenter> presenterProvider) {
    return new SettingActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(SettingActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static void injectPresenter(SettingActivity instance,
      Provider<SettingPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }
}
