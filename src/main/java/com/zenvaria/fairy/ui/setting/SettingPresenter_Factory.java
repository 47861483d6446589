/*
 * Builds SettingPresenter instances for Dagger. get constructs one with the MvpViewer from the
 * provider, then runs the members injector to set apiService. That field is therefore null during
 * the constructor and set only afterwards.
 */
package com.zenvaria.fairy.ui.setting;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.MembersInjector;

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
    // Every get call builds a new presenter, so sharing an instance depends on how this factory is
    // scoped.
    SettingPresenter instance = new SettingPresenter(presenterProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SettingPresenter> create(
      MembersInjector<SettingPresenter> membersInjector, Provider<MvpViewer> presenterProvider) {
    return new SettingPresenter_Factory(membersInjector, presenterProvider);
  }
}
