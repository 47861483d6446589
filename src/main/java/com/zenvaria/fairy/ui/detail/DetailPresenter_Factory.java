package com.zenvaria.fairy.ui.detail;

import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import javax.inject.Provider;

import o2.g_2;

/**
 * Builds a new presenter on each get(). The view goes through the constructor and the repository
 * is set afterwards by the members injector.
 */
public final class DetailPresenter_Factory implements Factory<DetailPresenter> {
  private final g_2<DetailPresenter> membersInjector;

  private final Provider<MvpViewer> viewProvider;

  public DetailPresenter_Factory(
      g_2<DetailPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    this.membersInjector = membersInjector;
    this.viewProvider = viewProvider;
  }

  @Override
  public DetailPresenter get() {
    // The repository field stays null until injectMembers runs, so the constructor must not use
    // it.
    return MembersInjectors.injectMembers(
        membersInjector, new DetailPresenter(viewProvider.get()));
  }

  public static Factory<DetailPresenter> create(
      g_2<DetailPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    return new DetailPresenter_Factory(membersInjector, viewProvider);
  }
}
