/*
 * Wraps InteractorModule.provideLoader() as a Factory: every get() calls the module again and
 * turns a null result into a NullPointerException, while reuse comes from the DoubleCheck the user
 * component wraps around it.
 */
package com.zenvaria.fairy.inject.modules;

import app.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideLoaderFactory implements Factory<ApiService> {
  private final InteractorModule module;

  public ProvideLoaderFactory(InteractorModule module) {
    this.module = module;
  }

  @Override
  public ApiService get() {
    return Preconditions.checkNotNull(
        module.provideLoader(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApiService> create(InteractorModule module) {
    return new ProvideLoaderFactory(module);
  }
}
