package com.zenvaria.fairy.ui.history;

import javax.inject.Provider;

import o2.g_2;

/**
 * Supplies the activity's presenter from the provider. Each injection gets whatever get() returns
 * at that moment.
 */
public final class HistoryActivityInjector implements g_2<HistoryActivity> {
  private final Provider<HistoryPresenter> presenterProvider;

  public HistoryActivityInjector(Provider<HistoryPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static g_2<HistoryActivity> create(Provider<HistoryPresenter> presenterProvider) {
    return new HistoryActivityInjector(presenterProvider);
  }

  public static void injectPresenter(HistoryActivity instance,
      Provider<HistoryPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }

  @Override
  public void a(HistoryActivity instance) {
    // Injecting into null fails at once instead of on the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }
}
