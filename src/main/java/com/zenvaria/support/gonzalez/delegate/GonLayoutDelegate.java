/*
 * Values come from layout attributes through initAttributes or from the setters. Each setter
 * stores its value and pushes it to the view at once: size and margins through updateLayout,
 * padding through updatePadding. Sizes and margins use UNSET to tell "never given" from 0, so
 * unset ones leave what the layout params already hold. Padding has no such marker, and all four
 * sides are always written together.
 */
package com.zenvaria.support.gonzalez.delegate;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.newsunshine.turbo.R;
import com.zenvaria.fairy.util.ScreenScaler;

/**
 * Holds a Gon view's size, margins and padding in design pixels (1920x1080) and puts them, scaled
 * to the screen, on the view: size and margins into its layout params, padding on the view.
 * MATCH_PARENT and WRAP_CONTENT pass through unscaled.
 */
public class GonLayoutDelegate {

    /**
     * Integer.MIN_VALUE marks a value never given; it cannot clash with MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2), which are valid sizes here.
     */
    private static final int UNSET = Integer.MIN_VALUE;

    protected final View view;

    private int width = UNSET;
    private int height = UNSET;
    private int marginLeft = UNSET;
    private int marginTop = UNSET;
    private int marginRight = UNSET;
    private int marginBottom = UNSET;
    /**
     * Padding starts at 0 instead of UNSET, since updatePadding always writes all four sides.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    public GonLayoutDelegate(View view) {
        this.view = view;
    }

    /** Reads the gon_* attributes of the GonView styleable; attrs may be null. */
    public void initAttributes(Context context, AttributeSet attrs) {
        // Without attributes nothing is read, so every field keeps its starting value.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GonView);
        try {
            width = a.getInt(R.styleable.GonView_gon_layout_width, UNSET);
            height = a.getInt(R.styleable.GonView_gon_layout_height, UNSET);
            // gon_margin is the fallback for each side: with gon_margin 20 and gon_marginTop 8,
            // top is 8 and the other three are 20; with neither attribute, the side stays UNSET.
            int margin = a.getInt(R.styleable.GonView_gon_margin, UNSET);
            marginLeft = a.getInt(R.styleable.GonView_gon_marginLeft, margin);
            marginTop = a.getInt(R.styleable.GonView_gon_marginTop, margin);
            marginRight = a.getInt(R.styleable.GonView_gon_marginRight, margin);
            marginBottom = a.getInt(R.styleable.GonView_gon_marginBottom, margin);
            // Padding is written only when some padding attribute is present, so a layout that
            // sets none keeps the padding from android:padding or its style instead of zeroing it.
            if (a.hasValue(R.styleable.GonView_gon_padding) || a.hasValue(R.styleable.GonView_gon_paddingLeft)
                    || a.hasValue(R.styleable.GonView_gon_paddingTop) || a.hasValue(R.styleable.GonView_gon_paddingRight)
                    || a.hasValue(R.styleable.GonView_gon_paddingBottom)) {
                int padding = a.getInt(R.styleable.GonView_gon_padding, 0);
                setGonPaddings(a.getInt(R.styleable.GonView_gon_paddingLeft, padding),
                        a.getInt(R.styleable.GonView_gon_paddingTop, padding),
                        a.getInt(R.styleable.GonView_gon_paddingRight, padding),
                        a.getInt(R.styleable.GonView_gon_paddingBottom, padding));
            }
            // Text size is read only when given, since otherwise 0 would be passed on as a size.
            if (a.hasValue(R.styleable.GonView_gon_textSize)) {
                ScreenScaler.setScaledTextSize(view, a.getInt(R.styleable.GonView_gon_textSize, 0));
            }
        } finally {
            // The TypedArray is recycled even if a read throws.
            a.recycle();
        }
    }

    /** Writes the scaled size and margins that are set into params (called as the view gets them). */
    public void applyLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) {
            return;
        }
        if (width != UNSET) {
            params.width = scaleSize(width, true);
        }
        if (height != UNSET) {
            params.height = scaleSize(height, false);
        }
        // Margins need MarginLayoutParams; with plain LayoutParams they stay stored but are not
        // applied.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
            // Left and right margins scale by the width factor, top and bottom by the height
            // factor, matching the axis each one runs along.
            if (marginLeft != UNSET) mp.leftMargin = ScreenScaler.scaleWidth(marginLeft);
            if (marginTop != UNSET) mp.topMargin = ScreenScaler.scaleHeight(marginTop);
            if (marginRight != UNSET) mp.rightMargin = ScreenScaler.scaleWidth(marginRight);
            if (marginBottom != UNSET) mp.bottomMargin = ScreenScaler.scaleHeight(marginBottom);
        }
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are flags, not sizes, so they pass through
     * unchanged; any other value, e.g. 960, goes through ScreenScaler.scaleWidth or scaleHeight.
     */
    private static int scaleSize(int value, boolean horizontal) {
        if (value == ViewGroup.LayoutParams.MATCH_PARENT || value == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return value;
        }
        return horizontal ? ScreenScaler.scaleWidth(value) : ScreenScaler.scaleHeight(value);
    }

    private void updateLayout() {
        // A view without params yet is left untouched; the stored values wait for a later
        // applyLayoutParams call.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            applyLayoutParams(params);
            // setLayoutParams is needed after editing the object in place, so that the view
            // requests a new layout.
            view.setLayoutParams(params);
        }
    }

    private void updatePadding() {
        // Left and right padding scale by width, top and bottom by height.
        view.setPadding(ScreenScaler.scaleWidth(paddingLeft), ScreenScaler.scaleHeight(paddingTop),
                ScreenScaler.scaleWidth(paddingRight), ScreenScaler.scaleHeight(paddingBottom));
    }

    public void setGonWidth(int width) {
        this.width = width;
        updateLayout();
    }

    public void setGonHeight(int height) {
        this.height = height;
        updateLayout();
    }

    /**
     * Both values are stored before a single layout update, so the view is not laid out twice.
     */
    public void setGonSize(int width, int height) {
        this.width = width;
        this.height = height;
        updateLayout();
    }

    public void setGonMargin(int margin) {
        setGonMargins(margin, margin, margin, margin);
    }

    public void setGonMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        updateLayout();
    }

    public void setGonMarginLeft(int left) {
        marginLeft = left;
        updateLayout();
    }

    public void setGonMarginTop(int top) {
        marginTop = top;
        updateLayout();
    }

    public void setGonMarginRight(int right) {
        marginRight = right;
        updateLayout();
    }

    public void setGonMarginBottom(int bottom) {
        marginBottom = bottom;
        updateLayout();
    }

    public void setGonPadding(int padding) {
        setGonPaddings(padding, padding, padding, padding);
    }

    public void setGonPaddings(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        updatePadding();
    }

    public void setGonPaddingLeft(int left) {
        paddingLeft = left;
        updatePadding();
    }

    public void setGonPaddingTop(int top) {
        paddingTop = top;
        updatePadding();
    }

    public void setGonPaddingRight(int right) {
        paddingRight = right;
        updatePadding();
    }

    public void setGonPaddingBottom(int bottom) {
        paddingBottom = bottom;
        updatePadding();
    }

    /**
     * UNSET reads as 0, so a caller cannot tell an unset side from one set to 0; a MATCH_PARENT
     * width comes back as -1.
     */
    private static int valueOrZero(int value) {
        return value == UNSET ? 0 : value;
    }

    public int getGonWidth() {
        return valueOrZero(width);
    }

    public int getGonHeight() {
        return valueOrZero(height);
    }

    public int getGonMarginLeft() {
        return valueOrZero(marginLeft);
    }

    public int getGonMarginTop() {
        return valueOrZero(marginTop);
    }

    public int getGonMarginRight() {
        return valueOrZero(marginRight);
    }

    public int getGonMarginBottom() {
        return valueOrZero(marginBottom);
    }

    /**
     * Padding getters return the stored design value directly, since padding is never UNSET.
     */
    public int getGonPaddingLeft() {
        return paddingLeft;
    }

    public int getGonPaddingTop() {
        return paddingTop;
    }

    public int getGonPaddingRight() {
        return paddingRight;
    }

    public int getGonPaddingBottom() {
        return paddingBottom;
    }
}
