/*
 * Fills ChannelDialog's presenter field from a Provider of LiveChannelPresenter. injectMembers
 * rejects a null dialog with a NullPointerException, while the static injectPresenter does the
 * same assignment with no null check. Each injection calls get on the provider once.
 */
package com.zenvaria.fairy.ui.live.dialog.channel;

import com.zenvaria.fairy.ui.live.LiveChannelPresenter;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ChannelDialogMembersInjector implements MembersInjector<ChannelDialog> {
  private final Provider<LiveChannelPresenter> presenterProvider;

  public ChannelDialogMembersInjector(Provider<LiveChannelPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<ChannelDialog> create(
      Provider<LiveChannelPresenter> presenterProvider) {
    return new ChannelDialogMembersInjector(presenterProvider);
  }

  public static void injectPresenter(
      ChannelDialog instance, Provider<LiveChannelPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }

  @Override
  public void injectMembers(ChannelDialog instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }
}
