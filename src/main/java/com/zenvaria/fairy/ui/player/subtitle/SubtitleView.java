/*
 * Displays subtitle text in white bold, limited to three lines with an ellipsis, and restyles
 * itself from a size index and a background index. applyStyle sets the text size as a fraction of
 * the shorter display side, caps the width at 80% of the parent's width, and picks either an
 * outline look, drawn with a black shadow, or a translucent rounded box. getScreenHeight is also
 * what the controller uses to place the view above the bottom edge.
 */
package com.zenvaria.fairy.ui.player.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Subtitle cue display with simple presentation styles.
 */
public class SubtitleView extends TextView {

    /**
     * Black with an alpha of 0x99, about 60% opaque, used for the box style.
     */
    private static final int BACKGROUND_COLOR = 0x99000000;
    private static final int MAX_LINES = 3;

    private boolean outlineStyle;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setTypeface(Typeface.DEFAULT_BOLD);
        setMaxLines(MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setIncludeFontPadding(true);
        setLineSpacing(0, 1.1f);
        setFocusable(false);
        setClickable(false);
        // Starts with size index 1 and the box background until the controller applies the saved
        // preferences.
        applyStyle(1, 1);
    }

    /**
     * Uses the parent's width once it is laid out; before layout, or when it has no ViewGroup
     * parent, it falls back to the longer display side.
     */
    private int getScreenWidth() {
        if (getParent() instanceof ViewGroup) {
            int w = ((ViewGroup) getParent()).getWidth();
            if (w > 0) return w;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The shorter display side, i.e. the landscape height whatever the current orientation.
     */
    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public void applyStyle(int sizeIndex, int bgIndex) {
        int h = getScreenHeight();
        float[] fractions = SubtitlePrefs.SIZE_FRACTIONS;
        int clamped = Math.max(0, Math.min(sizeIndex, fractions.length - 1));
        // With h = 1080 and a fraction of 0.05 the size is 54px; any product under 12px is raised
        // to 12px, and an out-of-range index was already clamped above.
        float size = Math.max(12f, h * fractions[clamped]);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        setMaxWidth(Math.round(getScreenWidth() * 0.80f));

        // Only index 0 selects the outline style; every other value, including out-of-range ones,
        // gives the box.
        outlineStyle = (bgIndex == 0);

        if (outlineStyle) {
            setBackgroundDrawable(null);
            int pad = Math.round(size * 0.15f);
            setPadding(pad, pad, pad, pad);
            // A zero-offset shadow whose radius is 10% of the size, never under 2px, rings the
            // glyphs; 54px text gives a radius of 5.4 and padding of 8.
            float stroke = Math.max(2f, size * 0.10f);
            setShadowLayer(stroke, 0f, 0f, 0xFF000000);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(BACKGROUND_COLOR);
            bg.setCornerRadius(size * 0.25f);
            setBackgroundDrawable(bg);
            // The box gets wider horizontal padding than vertical; 54px text gives 24px sides, 8px
            // top and bottom, and a 13.5px corner radius.
            int hPad = Math.round(size * 0.45f);
            int vPad = Math.round(size * 0.15f);
            setPadding(hPad, vPad, hPad, vPad);
            // Clears a shadow left over from a previous outline style.
            setShadowLayer(0f, 0f, 0f, 0);
        }

        invalidate();
    }

    /** In outline style the text is drawn a second time to strengthen the shadow outline. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outlineStyle) {
            super.onDraw(canvas);
        }
    }
}
