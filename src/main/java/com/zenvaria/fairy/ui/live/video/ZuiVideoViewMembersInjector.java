package com.zenvaria.fairy.ui.live.video;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills ZuiVideoView's package-visible presenter field. The presenter is requested from the
 * provider on every injection.
 */
public final class ZuiVideoViewMembersInjector implements MembersInjector<ZuiVideoView> {
  private final Provider<VideoPresenter> presenterProvider;

  public ZuiVideoViewMembersInjector(Provider<VideoPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<ZuiVideoView> create(
      Provider<VideoPresenter> presenterProvider) {
    return new ZuiVideoViewMembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(ZuiVideoView instance) {
    // A null instance is rejected before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  /**
   * Same assignment as injectMembers, but without the explicit null check.
   */
  public static void injectPresenter(
      ZuiVideoView instance, Provider<VideoPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }
}
