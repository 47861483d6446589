package com.zenvaria.fairy.ui.history;

import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import javax.inject.Provider;

/**
 * Builds the presenter from the provided viewer, then injects its service field. Until that runs,
 * service is null, so the constructor cannot use it.
 */
public final class HistoryPresenterFactory implements Factory<HistoryPresenter> {
  private final o2.g_2<HistoryPresenter> membersInjector;

  private final Provider<MvpViewer> provider;

  public HistoryPresenterFactory(
      o2.g_2<HistoryPresenter> membersInjector, Provider<MvpViewer> provider) {
    this.membersInjector = membersInjector;
    this.provider = provider;
  }

  @Override
  public HistoryPresenter get() {
    // Field injection must follow construction.
    return MembersInjectors.injectMembers(membersInjector,
        new HistoryPresenter(provider.get()));
  }

  public static Factory<HistoryPresenter> create(
      o2.g_2<HistoryPresenter> membersInjector, Provider<MvpViewer> provider) {
    return new HistoryPresenterFactory(membersInjector, provider);
  }
}
