/*
 * Sets VideoListPresenter's package-visible repository field from a Provider, either through
 * injectMembers on an instance or through the static injectRepository helper.
 */
package com.zenvaria.fairy.ui.list;

import app.api.ApiService;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class VideoListPresenter_MembersInjector implements MembersInjector<VideoListPresenter> {

  private final Provider<ApiService> repositoryProvider;

  public VideoListPresenter_MembersInjector(Provider<ApiService> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<VideoListPresenter> create(
      Provider<ApiService> repositoryProvider) {
    return new VideoListPresenter_MembersInjector(repositoryProvider);
  }

  /**
   * Unlike injectMembers, this does not check instance for null first.
   */
  public static void injectRepository(VideoListPresenter instance,
      Provider<ApiService> repositoryProvider) {
    instance.repository = repositoryProvider.get();
  }

  @Override
  public void injectMembers(VideoListPresenter instance) {
    // A null instance fails fast with an explicit message instead of assigning the field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.repository = repositoryProvider.get();
  }
}
