/*
 * Implements AppComponent by wrapping the module's UserSession factory in DoubleCheck, so the
 * first interactor() call creates a SettingsInteractor and every later call returns that same
 * object. Instances come only from builder(), which refuses to build without an AppModule.
 */
package com.zenvaria.fairy.inject.app;

import app.api.UserSession;

import com.zenvaria.fairy.application.FairyApplication;

import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<UserSession> interactorProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.interactorProvider = DoubleCheck.provider(ProvideInteractorFactory.create(builder.appModule));
  }

  @Override
  public void inject(FairyApplication injectApplication) {
    // FairyApplication gets no injected members here, so this call does nothing beyond satisfying
    // the interface.
    MembersInjectors.<FairyApplication>noOp().injectMembers(injectApplication);
  }

  @Override
  public UserSession interactor() {
    return interactorProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
