/*
 * Converts sizes, margins and text sizes given in 1920x1080 design pixels into this screen's
 * pixels. initScreenMetrics fills the static screen fields from the application's display metrics.
 * It has to run before the scale methods, which read those fields. The layout helpers delegate
 * down to applyLayoutParams, which scales each value through scaleWidth or scaleHeight and writes
 * it into the view's margin layout params.
 */
package com.zenvaria.fairy.util;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.fairy.application.FairyApplication;

/**
 * 屏幕适配工具
 *
 */
public class ScreenScaler {
    /**
     * 设计稿宽度
     */
    private static final int DESIGN_WIDTH = 1920;
    /**
     * 设计稿高度
     */
    private static final int DESIGN_HEIGHT = 1080;
    /**
     * Used by setScaledTextSize to turn scaled pixels back into the sp units that
     * TextView.setTextSize expects.
     */
    private static float scaledDensity;
    /**
     * 屏幕宽度
     */
    private static int screenWidth;
    /**
     * 屏幕高度
     */
    private static int screenHeight;

    private ScreenScaler() {
    }

    public static void initScreenMetrics() {
        DisplayMetrics dm = FairyApplication.instance.getResources().getDisplayMetrics();
        scaledDensity = dm.scaledDensity;
        screenWidth = dm.widthPixels;

        int tmpScreenHeight = dm.heightPixels;
        // 读到 672 / 1008 的高度时按 720 / 1080 处理
        if (tmpScreenHeight == 672) {
            tmpScreenHeight = 720;
        } else if (tmpScreenHeight == 1008) {
            tmpScreenHeight = 1080;
        }
        screenHeight = tmpScreenHeight;
    }

    /**
     * 设置tv开发适配的字体
     */
    public static void setScaledTextSize(View textView, float textSize) {
        if (textView instanceof TextView) {
            // Scales by the shorter sides; for example, 30 on a 1280x720 screen gives 30 / 1080 *
            // 720 = 20 px, which is then divided by scaledDensity to give sp. Views that are not
            // TextViews are left unchanged.
            textSize = textSize / (Math.min(DESIGN_WIDTH, DESIGN_HEIGHT)) * Math.min(screenWidth, screenHeight);
            ((TextView) textView).setTextSize(textSize / scaledDensity);
        }
    }

    public static void setLayoutSize(View view, int w, int h) {
        setLayoutSizeAndMargins(view, w, h, 0, 0);
    }


    public static void setLayoutSizeAndMargins(View view, int w, int h, int leftMargin, int topMargin) {
        applyLayoutParams(view, w, h, leftMargin, topMargin, 0, 0);
    }

    public static void applyLayoutParams(View view, int w, int h, int left, int top, int right, int bottom) {
        // The WRAP_CONTENT and MATCH_PARENT sentinels pass through unscaled; margins are always
        // scaled.
        if (WRAP_CONTENT != w && MATCH_PARENT != w) {
            w = scaleWidth(w);
        }
        if (WRAP_CONTENT != h && MATCH_PARENT != h) {
            h = scaleHeight(h);
        }
        left = scaleWidth(left);
        top = scaleHeight(top);
        right = scaleWidth(right);
        bottom = scaleHeight(bottom);
        // The layout params must be MarginLayoutParams, or this cast throws; null params leave the
        // view untouched.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params != null) {
            params.width = w;
            params.height = h;
            params.setMargins(left, top, right, bottom);
        }
    }

    public static int scaleWidth(int value) {
        // For example, 1 on an 800-pixel-wide screen rounds 0.47 down to 0 and is raised to 1; -1
        // becomes -1 the same way.
        int scaled = Math.round(value * screenWidth / (float) DESIGN_WIDTH);
        // 非零值缩放后不能变成 0，保留方向取 ±1
        if (scaled == 0 && value != 0) {
            scaled = value < 0 ? -1 : 1;
        }
        return scaled;
    }

    public static int scaleHeight(int value) {
        int scaled = Math.round(value * screenHeight / (float) DESIGN_HEIGHT);
        // 非零值缩放后不能变成 0，保留方向取 ±1
        if (scaled == 0 && value != 0) {
            scaled = value < 0 ? -1 : 1;
        }
        return scaled;
    }

    /** dp to pixels at the screen's density, rounded to the nearest pixel. */
    public static int dpToPx(int dp) {
        return Math.round(dp * FairyApplication.instance.getResources().getDisplayMetrics().density);
    }

    /**
     * These match Android's ViewGroup.LayoutParams values, so callers can pass either constant.
     */
    public static final int WRAP_CONTENT = -2;
    public static final int MATCH_PARENT = -1;

}
