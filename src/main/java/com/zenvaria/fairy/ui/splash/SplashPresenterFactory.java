/*
 * Builds a SplashPresenter for the dependency graph: get() constructs it with a viewer from
 * viewerProvider, then lets the members injector set its apiService field, so each call returns a
 * new, fully injected presenter.
 */
package com.zenvaria.fairy.ui.splash;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

public final class SplashPresenterFactory implements Factory<SplashPresenter> {
  private final MembersInjector<SplashPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public SplashPresenterFactory(
      MembersInjector<SplashPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public SplashPresenter get() {
    SplashPresenter presenter = new SplashPresenter(viewerProvider.get());
    // Must come after the constructor because apiService is a field; without it apiService stays
    // null and any request method throws NullPointerException.
    membersInjector.injectMembers(presenter);
    return presenter;
  }

  public static Factory<SplashPresenter> create(
      MembersInjector<SplashPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new SplashPresenterFactory(membersInjector, viewerProvider);
  }
}
