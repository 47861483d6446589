/*
 * A Dagger members injector that fills SplashActivity's presenter field from a SplashPresenter
 * provider. injectMembers rejects a null activity and calls provider.get() once for each
 * injection. The static injectProvider makes the same assignment without the null check.
 */
package com.zenvaria.fairy.ui.splash;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<SplashPresenter> provider;

  public SplashActivity_MembersInjector(Provider<SplashPresenter> provider) {
    this.provider = provider;
  }

  public static MembersInjector<SplashActivity> create(Provider<SplashPresenter> provider) {
    return new SplashActivity_MembersInjector(provider);
  }

  public static void injectProvider(SplashActivity instance, Provider<SplashPresenter> provider) {
    instance.presenter = provider.get();
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = provider.get();
  }
}
