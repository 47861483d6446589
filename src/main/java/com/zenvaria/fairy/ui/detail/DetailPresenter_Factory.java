/*
 * Builds DetailPresenter instances for Dagger: get() constructs the presenter with the viewer from
 * viewProvider, then passes it to membersInjector to fill its injected fields. As a result,
 * repository is set only after the constructor returns. Each call to get() yields a new presenter.
 */
package com.zenvaria.fairy.ui.detail;

import dagger.internal.Factory;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class DetailPresenter_Factory implements Factory<DetailPresenter> {
  private final MembersInjector<DetailPresenter> membersInjector;

  private final Provider<MvpViewer> viewProvider;

  public DetailPresenter_Factory(
      MembersInjector<DetailPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    this.membersInjector = membersInjector;
    this.viewProvider = viewProvider;
  }

  @Override
  public DetailPresenter get() {
    DetailPresenter instance = new DetailPresenter(viewProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DetailPresenter> create(
      MembersInjector<DetailPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    return new DetailPresenter_Factory(membersInjector, viewProvider);
  }
}
