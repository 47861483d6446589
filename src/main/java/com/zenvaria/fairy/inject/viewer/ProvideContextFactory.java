package com.zenvaria.fairy.inject.viewer;

import android.content.Context;

import android.support.annotation.Nullable;

import dagger.internal.Factory;

public final class ProvideContextFactory implements Factory<Context> {
  private final ViewerModule module;

  public ProvideContextFactory(ViewerModule module) {
    this.module = module;
  }

  /**
   * Has no null check, unlike the other factories, because provideContext() is marked Nullable.
   */
  @Override
  @Nullable
  public Context get() {
    return module.provideContext();
  }

  public static Factory<Context> create(ViewerModule module) {
    return new ProvideContextFactory(module);
  }
}
