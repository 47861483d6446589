/*
 * Supplies VideoPresenter's package-visible repository field from repositoryProvider and asks the
 * provider for a value on every injection. VideoPresenterFactory calls injectMembers right after
 * constructing the presenter.
 */
package com.zenvaria.fairy.ui.live.video;

import javax.inject.Provider;

import app.api.ApiService;
import dagger.MembersInjector;

public final class VideoPresenterMembersInjector implements MembersInjector<VideoPresenter> {
  private final Provider<ApiService> repositoryProvider;

  public VideoPresenterMembersInjector(Provider<ApiService> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<VideoPresenter> create(
      Provider<ApiService> repositoryProvider) {
    return new VideoPresenterMembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(VideoPresenter instance) {
    // A null instance fails at once with a NullPointerException that carries a descriptive
    // message.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.repository = repositoryProvider.get();
  }

  /**
   * Same assignment as injectMembers, but without the explicit null check.
   */
  public static void injectRepository(
      VideoPresenter instance, Provider<ApiService> repositoryProvider) {
    instance.repository = repositoryProvider.get();
  }
}
