/*
 * Glide listener for loadImageWithFallback that leaves success to Glide and, on failure, posts a
 * RetryLoadRunnable on the main view. That runnable calls loadImageAndFallback with the fields
 * stored here.
 */
package com.zenvaria.fairy.ui.widget;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class RetryImageListener implements RequestListener<Drawable> {
    final ImageView imageView;
    final ImageView fallbackView;
    final String fallbackUrl;
    /**
     * Holds the corner radius in dp, passed through unchanged as radiusDp.
     */
    final int size;

    RetryImageListener(ImageView imageView, ImageView fallbackView, String fallbackUrl, int size) {
        this.imageView = imageView;
        this.fallbackView = fallbackView;
        this.fallbackUrl = fallbackUrl;
        this.size = size;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Posting runs the fallback load after this Glide callback returns, not inside it.
        imageView.post(new RetryLoadRunnable(this));
        // Returning true marks the failure as handled, so Glide does not pass it on to the
        // target's error handling.
        return true;
    }
}
