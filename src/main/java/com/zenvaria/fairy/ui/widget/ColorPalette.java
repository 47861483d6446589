/*
 * Gives each item an accent color: a palette color picked from a key's hash, or a color taken from
 * a downsampled image. loadColor answers at once with the fallback or a cached color, then works
 * out the image color on one background thread. It stores the result in a shared LRU cache by URL
 * and sends a second callback on the main thread only if the result differs from the fallback.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ColorPalette {

    /**
     * Fixed opaque colors that pickColor indexes into; changing the length reshuffles which key
     * gets which color.
     */
    private static final int[] PALETTE = {
            0xFF1E6FB8,
            0xFF2E8B57,
            0xFFB23A48,
            0xFFE08A1E,
            0xFF7B4FD6,
            0xFF1F8A8A,
            0xFFC0504D,
            0xFF3A6EA5
    };

    /**
     * Holds up to 200 URLs; a stored 0 marks an image with no usable color, so that URL is not
     * fetched again while it stays cached.
     */
    private static final LruCache<String, Integer> cache = new LruCache<>(200);
    /**
     * One thread, so image decodes run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ColorPalette() {
    }

    /**
     * The callback can fire twice: first synchronously on the caller's thread with the fallback,
     * then later on the main thread with the extracted color.
     */
    public static void loadColor(Context context, final String imageUrl, String fallbackKey,
                                 final ColorCallback callback) {
        final int fallback = pickColor(fallbackKey);
        if (TextUtils.isEmpty(imageUrl)) {
            callback.onColorReady(fallback);
            return;
        }
        Integer cached = cache.get(imageUrl);
        if (cached != null) {
            callback.onColorReady(cached != 0 ? cached : fallback);
            return;
        }
        // Fallback is shown immediately so the UI is never left without a color while the image
        // loads.
        callback.onColorReady(fallback);
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int color = 0;
                com.bumptech.glide.request.FutureTarget<Bitmap> target = null;
                try {
                    target = com.bumptech.glide.Glide.with(appContext)
                            .asBitmap()
                            .load(imageUrl)
                            .submit(32, 32);
                    // Blocks this worker thread until Glide delivers a bitmap of about 32x32,
                    // which keeps the pixel loop below cheap; any failure leaves color at 0.
                    Bitmap bitmap = target.get();
                    color = dominantColor(bitmap);
                } catch (Throwable ignored) {
                } finally {
                    if (target != null) {
                        com.bumptech.glide.Glide.with(appContext).clear(target);
                    }
                }
                // Stored even when 0, so failed images use the fallback from now on without being
                // retried.
                cache.put(imageUrl, color);
                final int finalColor = color != 0 ? color : fallback;
                if (finalColor != fallback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onColorReady(finalColor);
                        }
                    });
                }
            }
        });
    }

    public static int pickColor(String key) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still gives
        // an index from 0 to 7; a null key always maps to index 0.
        int idx = ((key == null ? 0 : key.hashCode()) & Integer.MAX_VALUE) % PALETTE.length;
        return PALETTE[idx];
    }

    /**
     * Returns 0 when there is no clear color; any real result comes from HSVToColor with full
     * alpha, so it can never be 0.
     */
    static int dominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double red = 0, green = 0, blue = 0, weight = 0;
        float[] hsv = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                Color.colorToHSV(pixel, hsv);
                // Grey, washed-out and very dark pixels are skipped so they don't pull the average
                // toward muddy tones.
                if (hsv[1] < 0.25f || hsv[2] < 0.20f) {
                    continue;
                }
                double pixelWeight = hsv[1] * hsv[2];
                red += Color.red(pixel) * pixelWeight;
                green += Color.green(pixel) * pixelWeight;
                blue += Color.blue(pixel) * pixelWeight;
                weight += pixelWeight;
            }
        }
        // At least 3% of the pixel count must survive as weight; for 1024 pixels that is about
        // 30.7, so a mostly grey image falls back.
        if (weight < width * height * 0.03) {
            return 0;
        }
        int average = Color.rgb((int) (red / weight), (int) (green / weight), (int) (blue / weight));
        Color.colorToHSV(average, hsv);
        // The average is clamped to a saturation of 0.45 to 0.85 and a value of 0.50 to 0.80, so a
        // pale average at saturation 0.2 is raised to 0.45.
        hsv[1] = Math.max(0.45f, Math.min(0.85f, hsv[1]));
        hsv[2] = Math.max(0.50f, Math.min(0.80f, hsv[2]));
        return Color.HSVToColor(hsv);
    }

    public interface ColorCallback {
        void onColorReady(int color);
    }
}
