/*
 * Glide transformation that shrinks the loaded bitmap to at most 72 pixels wide, blurs it and
 * darkens it with a translucent overlay. The result is small, and relies on the image view to
 * stretch it back up. updateDiskCacheKey, equals and hashCode all use fixed values, so every
 * instance counts as the same transformation for caching.
 */
package com.zenvaria.fairy.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zenvaria.fairy.util.BitmapBlur;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 模糊 + 压暗的 Glide 变换。
 */
public class BlurDarkenTransformation extends BitmapTransformation {
    /**
     * Fixed cache identity; changing this string makes Glide treat earlier cached results as a
     * different transformation.
     */
    private static final String ID = "com.zenvaria.fairy.ui.widget.BlurDarkenTransformation.1";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
    private static final int BLUR_RADIUS = 6;
    // 先缩小到此宽度以内再模糊，输入越小耗时越少
    private static final int MAX_SIZE = 72;
    private static final int OVERLAY_COLOR = SkinManager.remapColor(0x730E1116);

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        if (width <= 0 || height <= 0) {
            return toTransform;
        }
        // 等比缩小到 MAX_SIZE 以内再模糊
        float scale = Math.min(1f, MAX_SIZE / (float) width);
        int dstW = Math.min(MAX_SIZE, width);
        // Clamped to at least 1 so a very wide, short image still gives a valid bitmap height.
        int dstH = Math.max(1, Math.round(height * scale));
        Bitmap source = pool.get(dstW, dstH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(toTransform, null, new Rect(0, 0, dstW, dstH), paint);
        // 模糊失败时退回缩小后的图
        Bitmap blurred = BitmapBlur.blur(source, BLUR_RADIUS, true);
        Bitmap result = blurred != null ? blurred : source;
        // 叠一层半透明暗色
        Canvas overlay = new Canvas(result);
        overlay.drawColor(OVERLAY_COLOR);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Any instance equals any other, matching the constant hashCode and the fixed cache key.
        return o instanceof BlurDarkenTransformation;
    }

    @Override
    public int hashCode() {
        return 1580056257;
    }
}
