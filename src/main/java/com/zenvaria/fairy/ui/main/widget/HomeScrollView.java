/*
 * Scroll view for the home screens that can block the automatic scroll a focus change normally
 * causes, and that reports each new vertical scroll offset to one listener. The blocking flag
 * starts false, so focus moves do not scroll the content until setAutoScrollOnFocus(true) is
 * called.
 */
package com.zenvaria.fairy.ui.main.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.zenvaria.support.gonzalez.view.GonScrollView;

/**
 * Custom ScrollView used by the home screens.
 */
public class HomeScrollView extends GonScrollView {

    public interface OnScrollChangedListener {
        void onScrolled(HomeScrollView scrollView, int scrollY);
    }

    private boolean autoScrollOnFocus = false;
    private OnScrollChangedListener scrollListener;

    public HomeScrollView(final Context context) {
        super(context);
    }

    public HomeScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(final Rect rect) {
        // Returning 0 reports that no scroll is needed to bring the focused child's rectangle on
        // screen, so focus can land on a partly hidden child without moving the content.
        if (!autoScrollOnFocus) {
            return 0;
        }
        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }

    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Only the new top offset is passed on, and only after the superclass has handled the
        // change; with no listener set, the report is skipped.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, top);
        }
    }

    public void setAutoScrollOnFocus(final boolean autoScrollOnFocus) {
        this.autoScrollOnFocus = autoScrollOnFocus;
    }

    public void setOnScrollChangedListener(final OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

}
