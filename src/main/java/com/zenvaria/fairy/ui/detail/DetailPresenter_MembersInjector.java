/*
 * Fills DetailPresenter's injected repository field from a Provider of ApiService for Dagger.
 * injectMembers rejects a null instance with NullPointerException and takes a fresh value from the
 * provider on each call. The static injectRepository makes the same assignment from a given
 * provider, without the null check.
 */
package com.zenvaria.fairy.ui.detail;

import javax.inject.Provider;

import app.api.ApiService;
import dagger.MembersInjector;

public final class DetailPresenter_MembersInjector implements MembersInjector<DetailPresenter> {
  private final Provider<ApiService> repositoryProvider;

  public DetailPresenter_MembersInjector(Provider<ApiService> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(DetailPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.repository = repositoryProvider.get();
  }

  public static MembersInjector<DetailPresenter> create(Provider<ApiService> repositoryProvider) {
    return new DetailPresenter_MembersInjector(repositoryProvider);
  }

  public static void injectRepository(
      DetailPresenter instance, Provider<ApiService> repositoryProvider) {
    instance.repository = repositoryProvider.get();
  }
}
