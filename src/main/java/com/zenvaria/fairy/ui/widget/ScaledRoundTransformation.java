/*
 * Glide bitmap transformation that stretches the source to the requested output size and clips it
 * to a rounded rectangle with the given corner radius. The result is drawn into a pooled ARGB_8888
 * bitmap whose area outside the corners stays transparent. The disk cache key, equals and hashCode
 * depend only on the radius, so instances with the same radius are treated as the same
 * transformation.
 */
package com.zenvaria.fairy.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounded-corner bitmap transformation that scales the source to the exact
 * target size first.
 */
public class ScaledRoundTransformation extends BitmapTransformation {
    /**
     * Feeds the cache key through updateDiskCacheKey, so changing this string makes every earlier cached
     * result for this transformation miss.
     */
    private static final String ID = "com.zenvaria.fairy.ui.widget.ScaledRoundTransformation.1";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;

    public ScaledRoundTransformation(int radius) {
        // A negative radius is clamped to 0, which gives square corners; for example, -5 becomes
        // 0.
        this.radius = Math.max(0, radius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius is appended as decimal text after the ID bytes, so radius 8 and radius 12
        // produce different cache keys.
        messageDigest.update(String.valueOf(radius).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        // A non-positive requested width or height falls back to the source's own dimension.
        int targetW = outWidth > 0 ? outWidth : toTransform.getWidth();
        int targetH = outHeight > 0 ? outHeight : toTransform.getHeight();
        // Any empty dimension makes the method return the source bitmap unchanged.
        if (targetW <= 0 || targetH <= 0 || toTransform.getWidth() <= 0 || toTransform.getHeight() <= 0) {
            return toTransform;
        }

        Bitmap result = pool.get(targetW, targetH, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        // Pooled bitmaps can hold old pixels, so the canvas is cleared to transparent before
        // drawing the corners.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The axes are scaled independently, so the aspect ratio is not kept; a 200x100 source
        // drawn into 100x100 gets x 0.5 and y 1.0, which squashes it rather than cropping it.
        matrix.setScale(
                targetW / (float) toTransform.getWidth(),
                targetH / (float) toTransform.getHeight()
        );
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        RectF rect = new RectF(0, 0, targetW, targetH);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScaledRoundTransformation && ((ScaledRoundTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the radius, which matches equals.
        return -1440845201 + radius;
    }
}
