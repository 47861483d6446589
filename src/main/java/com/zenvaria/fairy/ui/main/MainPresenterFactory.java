package com.zenvaria.fairy.ui.main;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * Each get builds a new MainPresenter from the current viewer. Its injected fields are supplied
 * through membersInjector.
 */
public final class MainPresenterFactory implements Factory<MainPresenter> {
  private final o2.g_2<MainPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public MainPresenterFactory(
      o2.g_2<MainPresenter> membersInjector, Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public MainPresenter get() {
    return j_2.b(
        membersInjector, new MainPresenter(viewerProvider.get()));
  }

  /**
   * Static entry point; it only wraps the two providers.
   */
  public static Factory<MainPresenter> create(
      o2.g_2<MainPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new MainPresenterFactory(membersInjector, viewerProvider);
  }
}
