package com.zenvaria.fairy.ui.setting;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import inject.MembersInjector;

/**
 * Creates a new presenter on every get() from the current viewer provider.
 */
public final class SettingPresenter_Factory implements Factory<SettingPresenter> {
  private final MembersInjector<SettingPresenter> membersInjector;

  private final Provider<MvpViewer> presenterProvider;

  public SettingPresenter_Factory(MembersInjector<SettingPresenter> membersInjector,
      Provider<MvpViewer> presenterProvider) {
    this.membersInjector = membersInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public SettingPresenter get() {
    // apiService is a field, not a constructor argument, so the constructor must not use it.
    return j_2.b(membersInjector, new SettingPresenter(presenterProvider.get()));
  }

  public static Factory<SettingPresenter> create(
      MembersInjector<SettingPresenter> membersInjector, Provider<MvpViewer> presenterProvider) {
    return new SettingPresenter_Factory(membersInjector, presenterProvider);
  }
}
