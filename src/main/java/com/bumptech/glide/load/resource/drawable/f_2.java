/*
 * Pass-through decoder: handles accepts every source, and decode ignores size and options,
 * wrapping the same drawable via d_2.e.
 */
package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class f_2 implements ResourceDecoder<Drawable, Drawable> {
    @Override
    @Nullable
    public Resource<Drawable> decode(@NonNull Drawable source, int width, int height,
                                     @NonNull Options options) {
        return d_2.e(source);
    }

    @Override
    public boolean handles(@NonNull Drawable source, @NonNull Options options) {
        return true;
    }
}
