/*
 * Shows a tab as a round icon chip that expands on focus to reveal its title beside the icon. The
 * layout comes from InflatedFrameLayout, which binds icon and title through ButterKnife before
 * this class's own field initializers run. setIconAndTitle fills the views and puts the tab in its
 * collapsed look, and onFocusChanged switches between the collapsed and expanded styles.
 */
package com.zenvaria.fairy.ui.base.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class FocusTabTitle extends InflatedFrameLayout {
    @BindView(R.id.icon)
    GonImageView icon;
    @BindView(R.id.title)
    GonTextView title;

    /**
     * Padding in pixels from dpToPx; at a density of 2.0, 6 dp gives (int) 12.5 = 12 px and 15 dp
     * gives 30 px.
     */
    int smallPadding = dpToPx(6);
    int largePadding = dpToPx(15);


    public FocusTabTitle(@NonNull Context context) {
        super(context);
    }

    public FocusTabTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusTabTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View inflatedView) {
        setFocusable(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_title_tab;
    }

    /**
     * Call after construction. The icon is set as a background, not an image source, so it
     * stretches to the view's bounds.
     */
    public void setIconAndTitle(int iconDrawableResId, String titleText) {
        icon.setBackgroundResource(iconDrawableResId);
        title.setText(titleText);

        title.setVisibility(GONE);
        setBackgroundResource(R.drawable.shape_circlew);
        setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            applyFocusedStyle();
        } else {
            applyUnfocusedStyle();
        }
    }

    /**
     * Widens only the horizontal padding to make room for the title, which is now visible, and
     * animates the title from its collapsed zero scale back to full size.
     */
    private void applyFocusedStyle() {
        title.setVisibility(VISIBLE);
        setBackgroundResource(R.drawable.btn_foc_circle);
        setPadding(largePadding, smallPadding, largePadding, smallPadding);
        ViewCompat.animate(title)
                .setDuration(200L)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();
    }

    private void applyUnfocusedStyle() {
        title.setVisibility(GONE);
        setBackgroundResource(R.drawable.shape_circlew);
        setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        ViewCompat.animate(title)
                .setDuration(200L)
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0.6f)
                .start();
    }
}
