/*
 * Makes a blurred drawable: shrinks the bitmap by sizeScale, blurs the small copy with BitmapBlur,
 * and wraps it with the application's resources. A null bitmap or any exception gives null.
 */
package com.zenvaria.fairy.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zenvaria.fairy.application.FairyApplication;

/**
 * 生成毛玻璃效果，返回适合让 ImageView 直接设置 image 的 drawable
 */
public class BlurDrawableUtil {
    public static BitmapDrawable createBlurredDrawable(Bitmap bitmap, int sizeScale, int blurFactor) {
        BitmapDrawable blurred = null;
        if (bitmap == null) {
            return null;
        }
        try {
            // Integer division: a 100×60 bitmap with sizeScale 4 becomes 25×15. sizeScale 0 throws
            // ArithmeticException, and a side below 1 px makes createScaledBitmap throw; both are
            // caught.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sizeScale,
                    bitmap.getHeight() / sizeScale, true);
            Bitmap blurredBitmap = BitmapBlur.blur(scaledBitmap, blurFactor, true);
            blurred = new BitmapDrawable(FairyApplication.instance.getResources(), blurredBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blurred;
    }
}
