/*
 * Builds a HistoryPresenter in two steps: it constructs it with the viewer from the provider, then
 * passes it to the members injector, which fills in the service field. Because the service is set
 * after the constructor, only instances returned by get are ready to make requests.
 */
package com.zenvaria.fairy.ui.history;

import dagger.internal.Factory;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import javax.inject.Provider;

public final class HistoryPresenterFactory implements Factory<HistoryPresenter> {
  private final dagger.MembersInjector<HistoryPresenter> membersInjector;

  private final Provider<MvpViewer> provider;

  public HistoryPresenterFactory(
      dagger.MembersInjector<HistoryPresenter> membersInjector, Provider<MvpViewer> provider) {
    this.membersInjector = membersInjector;
    this.provider = provider;
  }

  @Override
  public HistoryPresenter get() {
    // The constructor runs first, then injection; nothing in the constructor may use the service.
    HistoryPresenter instance = new HistoryPresenter(provider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<HistoryPresenter> create(
      dagger.MembersInjector<HistoryPresenter> membersInjector, Provider<MvpViewer> provider) {
    return new HistoryPresenterFactory(membersInjector, provider);
  }
}
