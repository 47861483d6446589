/*
 * Sets a RegisterActivity's presenter field to a new value from the Provider on each injectMembers
 * call; the constructor and create only keep the provider.
 */
package com.zenvaria.fairy.ui.register;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class RegisterActivityMembersInjector implements MembersInjector<RegisterActivity> {
  private final Provider<RegisterPresenter> provider;

  public RegisterActivityMembersInjector(Provider<RegisterPresenter> provider) {
    this.provider = provider;
  }

  public static MembersInjector<RegisterActivity> create(Provider<RegisterPresenter> provider) {
    return new RegisterActivityMembersInjector(provider);
  }

  @Override
  public void injectMembers(RegisterActivity instance) {
    // Checked before the provider is called, so a null activity never triggers a presenter lookup.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = provider.get();
  }
}
