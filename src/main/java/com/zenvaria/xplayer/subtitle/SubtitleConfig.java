/*
 * Holds process-wide subtitle settings in static volatile fields, so a value written on one thread
 * is seen by the view that reads it while drawing. configure is the only way to change scale,
 * offset and border, and it sanitizes them. reset restores those three but leaves enabled and
 * language untouched.
 */
package com.zenvaria.xplayer.subtitle;

public final class SubtitleConfig {
    private static volatile boolean enabled = true;
    private static volatile String language = "zh";
    private static volatile float fontScale = 1.0f;
    private static volatile float verticalOffset = 0f;
    private static volatile boolean forceBorder = false;

    private SubtitleConfig() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        SubtitleConfig.enabled = enabled;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        SubtitleConfig.language = language;
    }

    public static float getScale() {
        return fontScale;
    }

    public static float getOffset() {
        return verticalOffset;
    }

    public static boolean isForced() {
        return forceBorder;
    }

    public static void reset() {
        configure(1.0f, 0f, false);
    }

    public static void configure(float scale, float offset, boolean border) {
        // A non-positive scale becomes 1.0 and a negative offset becomes 0, e.g. configure(0,
        // -0.1f, true) stores 1.0, 0 and true.
        SubtitleConfig.fontScale = scale > 0 ? scale : 1.0f;
        SubtitleConfig.verticalOffset = Math.max(0f, offset);
        SubtitleConfig.forceBorder = border;
    }


}
