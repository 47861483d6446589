/*
 * Focusable horizontal button that holds an icon and a text label on a pill-shaped selector
 * background. initView builds both children and applies default sizes and colours; later setters
 * change the icon, text, sizes or colours. When focus changes, onFocusChanged re-colours the icon
 * and text and can animate a small zoom. Setters return this where chaining is useful.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.support.gonzalez.layout.GonLinearLayout;

/**
 * TvPillButton：带胶囊背景的 icon+text 按钮
 * 圆角胶囊背景、icon+text 水平排列、聚焦时换色并可放大。
 */
public class TvPillButton extends GonLinearLayout {

    /**
     * Both children are created in initView before any setter runs; setSizes and setIcon cast
     * their layout params to LinearLayout.LayoutParams, which holds because they were added to
     * this LinearLayout.
     */
    private ImageView icon;
    private TextView label;
    /**
     * Colour passed to the background selector; it is only stored, and setNormalColor rebuilds the
     * background from it.
     */
    private int normalColor = 0x29FFFFFF;
    private int normalIconColor = 0xFFFFFFFF;
    private boolean scaleOnFocus = true;

    public TvPillButton(Context context) {
        super(context);
        initView(context);
    }

    public TvPillButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TvPillButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setFocusable(true);
        setClickable(true);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 聚焦时由 updateColors 着色 icon，不跟随父容器状态
        icon.setDuplicateParentStateEnabled(false);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(36), ImageViewUtils.dpToPx(36));
        addView(icon, iconParams);

        label = new TextView(context);
        label.setSingleLine(true);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        label.setIncludeFontPadding(false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The icon-to-text gap; setIcon resets it to 0 or restores this value, depending on
        // whether an icon is shown.
        labelParams.leftMargin = ImageViewUtils.getScaledSize(12);
        addView(label, labelParams);

        // Defaults: 30dp text, 36dp icon, and horizontal padding from getScaledSize(32), replacing
        // the provisional 36dp icon size set above.
        setSizes(30, 36, 32);
        setBackgroundDrawable(ImageViewUtils.createSelectorDrawable(normalColor));
        // Applies the unfocused colours once so a new button starts tinted.
        updateColors(false);
    }

    public TvPillButton setIconAndLabel(int iconRes, CharSequence text) {
        setIcon(iconRes);
        setLabel(text);
        return this;
    }

    /**
     * Text size is converted from dp to pixels and applied as COMPLEX_UNIT_PX so the TextView does
     * not scale it again. Vertical padding is always set to 0.
     */
    public TvPillButton setSizes(int textSizeDp, int iconSizeDp, int pillPaddingHpDp) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconParams.width = ImageViewUtils.dpToPx(iconSizeDp);
        iconParams.height = ImageViewUtils.dpToPx(iconSizeDp);
        icon.setLayoutParams(iconParams);
        int h = ImageViewUtils.getScaledSize(pillPaddingHpDp);
        setPadding(h, 0, h, 0);
        return this;
    }

    public void setIcon(int resId) {
        // A resource id of 0 hides the icon and drops the gap so the text stays centred.
        if (resId == 0) {
            icon.setVisibility(GONE);
            ((LinearLayout.LayoutParams) label.getLayoutParams()).leftMargin = 0;
        } else {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(resId);
            ((LinearLayout.LayoutParams) label.getLayoutParams()).leftMargin = ImageViewUtils.getScaledSize(12);
        }
        // Changing the margin on existing layout params does not request a layout by itself, so
        // one is requested here.
        label.requestLayout();
        // Re-tints the new icon to match the current focus state.
        updateColors(isFocused());
    }

    public void setLabel(CharSequence text) {
        label.setText(text);
        // Empty or null text hides the label entirely so it takes no space.
        label.setVisibility(android.text.TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** 当前文案。 */
    public CharSequence getLabel() {
        return label.getText();
    }

    public void setBold(boolean bold) {
        label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void setNormalColor(int color) {
        this.normalColor = color;
        // The background is rebuilt because the selector is created from this colour.
        setBackgroundDrawable(ImageViewUtils.createSelectorDrawable(color));
    }

    public void setNormalIconColor(int color) {
        this.normalIconColor = color;
        updateColors(isFocused());
    }

    public void setScaleOnFocus(boolean enabled) {
        this.scaleOnFocus = enabled;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
        super.onFocusChanged(gainFocus, direction, prev);
        updateColors(gainFocus);
        if (scaleOnFocus) {
            float scale = gainFocus ? 1.06f : 1.0f;
            // Cancelling first lets a fast focus change start from the current scale instead of
            // queuing behind the previous animation.
            animate().cancel();
            animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        }
    }

    private void updateColors(boolean isFocused) {
        // When focused, the icon and text both use colorSurfaceHigh. When not focused, the icon
        // uses normalIconColor and the text is always white.
        int iconColor = isFocused ? ImageViewUtils.colorSurfaceHigh : normalIconColor;
        int textColor = isFocused ? ImageViewUtils.colorSurfaceHigh : 0xFFFFFFFF;
        ImageViewUtils.tintImage(icon, iconColor);
        label.setTextColor(textColor);
    }
}
