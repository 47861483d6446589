/*
 * Creates a PlayPresenter by constructing it with a viewer from the provider and then filling its
 * fields through the members injector. Because of this order, repository is set only after the
 * constructor returns, so the presenter must not use it during construction.
 */
package com.zenvaria.fairy.ui.player;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayPresenter_Factory implements Factory<PlayPresenter> {
  private final MembersInjector<PlayPresenter> membersInjector;

  private final Provider<MvpViewer> viewProvider;

  public PlayPresenter_Factory(MembersInjector<PlayPresenter> membersInjector,
                               Provider<MvpViewer> viewProvider) {
    this.membersInjector = membersInjector;
    this.viewProvider = viewProvider;
  }

  @Override
  public PlayPresenter get() {
    PlayPresenter instance = new PlayPresenter(viewProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PlayPresenter> create(MembersInjector<PlayPresenter> membersInjector,
                                              Provider<MvpViewer> viewProvider) {
    return new PlayPresenter_Factory(membersInjector, viewProvider);
  }
}
