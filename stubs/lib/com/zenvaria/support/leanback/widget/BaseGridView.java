// Stand-in for the leanback grid views (the app's vendored copy of android.support.v17.leanback,
// not in the build): a RecyclerView on a GridLayoutManager whose selected position follows focus.
package com.zenvaria.support.leanback.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseGridView extends RecyclerView {

    private int selectedPosition = NO_POSITION;

    BaseGridView(Context context, AttributeSet attrs, int defStyleAttr, int orientation) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new GridLayoutManager(context, 1, orientation, false));
        // A changed row is rebound in its own view, so a row that redraws itself on focus keeps the focus.
        ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        scrollToPosition(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            selectedPosition = position;
        }
        super.requestChildFocus(child, focused);
        if (focusScrollStrategy == FOCUS_SCROLL_ALIGNED && child != null) {
            // Aligned: once laid out, the focused row is scrolled to the middle of the list.
            post(() -> {
                if (child.getParent() != this) return;
                if (getLayoutManager().canScrollVertically()) {
                    scrollBy(0, (child.getTop() + child.getBottom() - getHeight()) / 2);
                } else {
                    scrollBy((child.getLeft() + child.getRight() - getWidth()) / 2, 0);
                }
            });
        }
    }

    public static final int FOCUS_SCROLL_ALIGNED = 0;
    /** How a focused row is scrolled: FOCUS_SCROLL_ALIGNED, or -1 (the default) just into view. */
    private int focusScrollStrategy = -1;

    public void setFocusScrollStrategy(int strategy) {
        focusScrollStrategy = strategy;
    }
}
