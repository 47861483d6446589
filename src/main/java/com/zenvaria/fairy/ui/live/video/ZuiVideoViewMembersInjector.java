package com.zenvaria.fairy.ui.live.video;

import javax.inject.Provider;

import o2.g_2;

/**
 * Fills ZuiVideoView's package-visible videoPresenter field. The presenter is requested from the
 * provider on every injection.
 */
public final class ZuiVideoViewMembersInjector implements g_2<ZuiVideoView> {
  private final Provider<VideoPresenter> presenterProvider;

  public ZuiVideoViewMembersInjector(Provider<VideoPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static g_2<ZuiVideoView> create(
      Provider<VideoPresenter> presenterProvider) {
    return new ZuiVideoViewMembersInjector(presenterProvider);
  }

  @Override
  public void a(ZuiVideoView instance) {
    // A null instance is rejected before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.videoPresenter = presenterProvider.get();
  }

  /**
   * Same assignment as a, but without the explicit null check.
   */
  public static void injectPresenter(
      ZuiVideoView instance, Provider<VideoPresenter> presenterProvider) {
    instance.videoPresenter = presenterProvider.get();
  }
}
