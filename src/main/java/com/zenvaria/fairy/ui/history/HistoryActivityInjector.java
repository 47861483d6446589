/*
 * Dagger members injector that fills HistoryActivity.presenter from a Provider. create wraps a
 * provider in a new injector, and injectPresenter performs the same assignment as a static helper.
 * injectMembers rejects a null activity with a NullPointerException before assigning. Each
 * assignment calls the provider's get() once.
 */
package com.zenvaria.fairy.ui.history;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class HistoryActivityInjector implements MembersInjector<HistoryActivity> {
  private final Provider<HistoryPresenter> presenterProvider;

  public HistoryActivityInjector(Provider<HistoryPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<HistoryActivity> create(Provider<HistoryPresenter> presenterProvider) {
    return new HistoryActivityInjector(presenterProvider);
  }

  public static void injectPresenter(HistoryActivity instance,
      Provider<HistoryPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }

  @Override
  public void injectMembers(HistoryActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }
}
