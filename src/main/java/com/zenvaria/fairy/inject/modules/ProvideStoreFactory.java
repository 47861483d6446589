/*
 * Same pattern for the LocalStore: get() asks InteractorModule.provideStore() each time and
 * rejects null with a NullPointerException; the user component's DoubleCheck wrapper makes
 * repeated store() calls return one instance.
 */
package com.zenvaria.fairy.inject.modules;

import app.api.LocalStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideStoreFactory implements Factory<LocalStore> {
  private final InteractorModule module;

  public ProvideStoreFactory(InteractorModule module) {
    this.module = module;
  }

  @Override
  public LocalStore get() {
    return Preconditions.checkNotNull(
        module.provideStore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocalStore> create(InteractorModule module) {
    return new ProvideStoreFactory(module);
  }
}
