/*
 * Fills the presenter field of a PlayActivity from a provider. injectMembers rejects a null
 * activity with a NullPointerException and then takes one presenter from the provider. The static
 * injectPresenter makes the same assignment without the null check, so a null instance fails on
 * the field write instead.
 */
package com.zenvaria.fairy.ui.player;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayActivity_MembersInjector implements MembersInjector<PlayActivity> {
  private final Provider<PlayPresenter> presenterProvider;

  public PlayActivity_MembersInjector(Provider<PlayPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<PlayActivity> create(Provider<PlayPresenter> presenterProvider) {
    return new PlayActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(PlayActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static void injectPresenter(PlayActivity instance, Provider<PlayPresenter> presenterProvider) {
      instance.presenter = presenterProvider.get();
  }
}
