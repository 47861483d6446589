/*
 * Creates LiveChannelPresenter in two steps: the constructor receives the viewer from its
 * provider, then the members injector sets the injected fields. Calling create gives a factory,
 * and each get call builds a new presenter.
 */
package com.zenvaria.fairy.ui.live;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class LiveChannelPresenterFactory implements Factory<LiveChannelPresenter>{
  private final MembersInjector<LiveChannelPresenter> membersInjector;

  private final Provider<MvpViewer> viewProvider;

  public LiveChannelPresenterFactory(MembersInjector<LiveChannelPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    this.membersInjector = membersInjector;
    this.viewProvider = viewProvider;
  }

  @Override
  public LiveChannelPresenter get() {
    // Injection must follow construction, since the presenter's fields are set only by
    // injectMembers.
    LiveChannelPresenter presenter = new LiveChannelPresenter(viewProvider.get());
    membersInjector.injectMembers(presenter);
    return presenter;
  }

  public static Factory<LiveChannelPresenter> create(MembersInjector<LiveChannelPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
    return new LiveChannelPresenterFactory(membersInjector, viewProvider);
  }
}
