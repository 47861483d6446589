package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import android.support.annotation.NonNull;

/**
 * A base resource wrapping a {@link Drawable}; {@link #a()} prepares
 * {@link BitmapDrawable} and {@link com.bumptech.glide.load.resource.gif.GifDrawable} for drawing.
 *
 * @param <T> The type of wrapped {@link Drawable}.
 */
public abstract class b_2<T extends Drawable> implements Resource<T>, Initializable {
    /**
     * Never null; the constructor rejects null.
     */
    protected final T a;

    public b_2(T drawable) {
        this.a = Preconditions.checkNotNull(drawable);
    }

    @Override
    public void a() {
        // Only BitmapDrawable and GifDrawable get any preparation. Any other type makes this a
        // no-op.
        final T currentDrawable = a;
        if (currentDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable) currentDrawable).getBitmap().prepareToDraw();
        } else if (currentDrawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
            ((com.bumptech.glide.load.resource.gif.GifDrawable) currentDrawable).g().prepareToDraw();
        }
    }

    @NonNull
    @Override
    public final T get() {
        // The cast assumes newDrawable returns the same class as the wrapped drawable. When there
        // is a constant state, every get() returns a new instance.
        final Drawable.ConstantState constantState = a.getConstantState();
        // If we don't have a constant state we can't do better than sharing the drawable.
        if (constantState == null) {
            return a;
        } else {
            // Otherwise hand out a new drawable built from the constant state.
            return (T) constantState.newDrawable();
        }
    }
}
