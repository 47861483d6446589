/*
 * Builds RegisterPresenter instances for Dagger by constructing one with the provided viewer and
 * then running the members injector on it. The service field is therefore filled in only after the
 * constructor returns.
 */
package com.zenvaria.fairy.ui.register;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

public final class RegisterPresenterFactory implements Factory<RegisterPresenter> {
  private final dagger.MembersInjector<RegisterPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public RegisterPresenterFactory(
      dagger.MembersInjector<RegisterPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public RegisterPresenter get() {
    // Construction comes first because the injector needs an existing instance to set apiService
    // on.
    RegisterPresenter instance = new RegisterPresenter(viewerProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that wraps the given injector and viewer provider in a new factory.
   */
  public static Factory<RegisterPresenter> create(
      dagger.MembersInjector<RegisterPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new RegisterPresenterFactory(membersInjector, viewerProvider);
  }
}
