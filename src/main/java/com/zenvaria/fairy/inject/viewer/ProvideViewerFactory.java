/*
 * Adapts ViewerModule.provideViewer() as a Factory with no caching: each get() re-reads the
 * module's weak reference, so once the viewer has been collected, get() throws
 * NullPointerException instead of returning null.
 */
package com.zenvaria.fairy.inject.viewer;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideViewerFactory implements Factory<MvpViewer> {
  private final ViewerModule module;

  public ProvideViewerFactory(ViewerModule module) {
    this.module = module;
  }

  @Override
  public MvpViewer get() {
    return Preconditions.checkNotNull(
        module.provideViewer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MvpViewer> create(ViewerModule module) {
    return new ProvideViewerFactory(module);
  }
}
