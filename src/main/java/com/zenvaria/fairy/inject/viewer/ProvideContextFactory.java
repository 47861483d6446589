package com.zenvaria.fairy.inject.viewer;

import android.content.Context;

import app.annotation.MayBeNull;

import dagger.internal.Factory;

public final class ProvideContextFactory implements Factory<Context> {
  private final ViewerModule module;

  public ProvideContextFactory(ViewerModule module) {
    this.module = module;
  }

  /**
   * Has no null check, unlike the other factories, because provideContext() is marked MayBeNull.
   */
  @Override
  @MayBeNull
  public Context get() {
    return module.provideContext();
  }

  public static Factory<Context> create(ViewerModule module) {
    return new ProvideContextFactory(module);
  }
}
