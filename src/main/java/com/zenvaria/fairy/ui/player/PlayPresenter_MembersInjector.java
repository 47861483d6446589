/*
 * Sets the repository field of a PlayPresenter from a provider; it is the kind of injector
 * PlayPresenter_Factory applies right after construction. injectMembers rejects a null presenter
 * with a NullPointerException, while the static injectRepository assigns the field directly
 * without that check.
 */
package com.zenvaria.fairy.ui.player;

import app.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayPresenter_MembersInjector implements MembersInjector<PlayPresenter> {
  private final Provider<ApiService> repositoryProvider;

  public PlayPresenter_MembersInjector(Provider<ApiService> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<PlayPresenter> create(Provider<ApiService> repositoryProvider) {
    return new PlayPresenter_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(PlayPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.repository = repositoryProvider.get();
  }

  public static void injectRepository(PlayPresenter instance, Provider<ApiService> repositoryProvider) {
      instance.repository = repositoryProvider.get();
  }
}
