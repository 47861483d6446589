/*
 * Adapts AppModule.provideInteractor() to Dagger's Factory interface: get() calls the module on
 * every request and throws NullPointerException if it returns null, leaving reuse to the
 * DoubleCheck wrapper the component adds.
 */
package com.zenvaria.fairy.inject.app;

import app.api.UserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideInteractorFactory implements Factory<UserSession> {
  private final AppModule module;

  public ProvideInteractorFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public UserSession get() {
    return Preconditions.checkNotNull(
        module.provideInteractor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserSession> create(AppModule module) {
    return new ProvideInteractorFactory(module);
  }

  /** Proxies {@link AppModule#provideInteractor()}. */
  public static UserSession proxyProvideInteractor(AppModule instance) {
    // Calls the module directly, without the null check that get() applies.
    return instance.provideInteractor();
  }
}
