/*
 * Generic drawable resource that exists only for non-null drawables; e returns null instead of
 * wrapping null.
 */
package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class d_2 extends b_2<Drawable> {
  private d_2(Drawable drawable) {
    super(drawable);
  }

  @Nullable
  static Resource<Drawable> e(@Nullable Drawable drawable) {
    return drawable != null ? new d_2(drawable) : null;
  }

  @NonNull
  @Override
  public Class<Drawable> d() {
    return (Class<Drawable>) a.getClass();
  }

  @Override
  public int getSize() {
    // Estimates bytes as width × height × 4, floored at 1: 10×20 gives 800, while an intrinsic
    // width of -1 with height 20 gives 1.
    return Math.max(1, a.getIntrinsicWidth() * a.getIntrinsicHeight() * 4);
  }

  @Override
  public void c() {
    // Do nothing.
  }
}
