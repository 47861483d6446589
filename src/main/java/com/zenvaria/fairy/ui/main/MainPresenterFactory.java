/*
 * Creates a new MainPresenter on each get() from the viewer supplied by viewerProvider. It then
 * runs membersInjector on the instance so its field-injected dependencies are filled before it is
 * returned.
 */
package com.zenvaria.fairy.ui.main;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

public final class MainPresenterFactory implements Factory<MainPresenter> {
  private final dagger.MembersInjector<MainPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public MainPresenterFactory(
      dagger.MembersInjector<MainPresenter> membersInjector, Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public MainPresenter get() {
    // Construction comes first because the injected members are fields that can only be written on
    // an existing instance.
    MainPresenter instance = new MainPresenter(viewerProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<MainPresenter> create(
      dagger.MembersInjector<MainPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new MainPresenterFactory(membersInjector, viewerProvider);
  }
}
