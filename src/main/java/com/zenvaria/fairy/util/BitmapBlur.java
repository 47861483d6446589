package com.zenvaria.fairy.util;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap (one horizontal and one vertical pass of the given radius). With
 * reuseInput the pixels are written back into src when it is mutable; otherwise into a copy.
 * Returns null when the bitmap cannot be read or written.
 */
public final class BitmapBlur {
    private BitmapBlur() {}

    public static Bitmap blur(Bitmap src, int radius, boolean reuseInput) {
        try {
            Bitmap out = reuseInput && src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
            if (radius < 1) return out;
            int w = out.getWidth();
            int h = out.getHeight();
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            pass(pixels, tmp, w, h, radius, 1, w);
            pass(tmp, pixels, h, w, radius, w, 1);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Averages each run of `len` pixels (step apart) over a window of 2*radius+1, for `lines` runs
     * that start lineStep apart.
     */
    private static void pass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
