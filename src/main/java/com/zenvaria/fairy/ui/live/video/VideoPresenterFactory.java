package com.zenvaria.fairy.ui.live.video;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;
import o2.g_2;

/**
 * Each get builds a new VideoPresenter from the current viewer. The constructor sets only the
 * view; repository is a field supplied through membersInjector.
 */
public final class VideoPresenterFactory implements Factory<VideoPresenter> {
  private final g_2<VideoPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public VideoPresenterFactory(
      g_2<VideoPresenter> membersInjector, Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public VideoPresenter get() {
    return j_2.b(
        membersInjector, new VideoPresenter(viewerProvider.get()));
  }

  /**
   * Static entry point; it only wraps the two providers in a new factory.
   */
  public static Factory<VideoPresenter> create(
      g_2<VideoPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new VideoPresenterFactory(membersInjector, viewerProvider);
  }
}
