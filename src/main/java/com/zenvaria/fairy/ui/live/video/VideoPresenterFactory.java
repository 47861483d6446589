/*
 * Builds a new VideoPresenter on each get(). The constructor receives the viewer from
 * viewerProvider, and membersInjector then fills the field-injected repository before the
 * presenter is returned.
 */
package com.zenvaria.fairy.ui.live.video;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;
import dagger.MembersInjector;

public final class VideoPresenterFactory implements Factory<VideoPresenter> {
  private final MembersInjector<VideoPresenter> membersInjector;

  private final Provider<MvpViewer> viewerProvider;

  public VideoPresenterFactory(
      MembersInjector<VideoPresenter> membersInjector, Provider<MvpViewer> viewerProvider) {
    this.membersInjector = membersInjector;
    this.viewerProvider = viewerProvider;
  }

  @Override
  public VideoPresenter get() {
    VideoPresenter presenter = new VideoPresenter(viewerProvider.get());
    // Injection has to follow construction because repository is a field written on an existing
    // instance, not a constructor argument.
    membersInjector.injectMembers(presenter);
    return presenter;
  }

  public static Factory<VideoPresenter> create(
      MembersInjector<VideoPresenter> membersInjector,
      Provider<MvpViewer> viewerProvider) {
    return new VideoPresenterFactory(membersInjector, viewerProvider);
  }
}
