/*
 * Static helpers that style the search screen's pill buttons and focus backgrounds, and that read
 * or adjust a RecyclerView grid. The backgrounds are StateListDrawables, which use the first state
 * set that matches. That is why focused wins over pressed and selected, and the empty set catches
 * all other states. The grid helpers act only when the layout manager is a GridLayoutManager and
 * return a neutral value otherwise. They set the span count from the width, report the first
 * visible position, and say whether the last two rows are showing.
 */
package com.zenvaria.fairy.ui.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;

public final class SearchViewUtils {

    /**
     * Minimum cell width in dp; updateGridSpanCount fits as many cells of this width as the grid's
     * inner width allows.
     */
    public static final int ITEM_MIN_WIDTH = 212;

    private static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};
    /**
     * Matches any state, so it has to be added last in each StateListDrawable and ColorStateList,
     * or it would shadow the states after it.
     */
    private static final int[] EMPTY_STATE = new int[]{};

    private SearchViewUtils() {
    }

    /**
     * Builds a single-line, focusable, clickable text pill 58 dp high, with width taken from its
     * text, 28 dp side padding and a 16 dp right margin. The layout params are LinearLayout ones,
     * so the pill expects a LinearLayout parent. Text size is set in pixels from dpToPx(28), which
     * keeps the user's font scale from changing it.
     */
    public static TextView createPillTextView(Context context, CharSequence text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER);
        tv.setFocusable(true);
        tv.setClickable(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(28));
        tv.setBackgroundDrawable(createPillBackground(200));
        tv.setTextColor(createPillTextColors());
        tv.setPadding(ImageViewUtils.dpToPx(28), 0, ImageViewUtils.dpToPx(28), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ImageViewUtils.dpToPx(58));
        lp.rightMargin = ImageViewUtils.dpToPx(16);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * States are added in the order focused, pressed, selected, then default. A view that is both
     * focused and selected therefore shows the focused background.
     */
    public static Drawable createPillBackground(int radiusDp) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(FOCUSED_STATE,
                ImageViewUtils.createRoundedBackground(
                        ImageViewUtils.colorAccent,
                        radiusDp));
        sd.addState(PRESSED_STATE,
                ImageViewUtils.createRoundedBackground(
                        0x33FFFFFF,
                        radiusDp));
        sd.addState(SELECTED_STATE,
                ImageViewUtils.createStrokedBackground(
                        0x26F5C451,
                        ImageViewUtils.colorAccent,
                        2,
                        radiusDp));
        sd.addState(EMPTY_STATE,
                ImageViewUtils.createRoundedBackground(
                        0x29FFFFFF,
                        radiusDp));
        return sd;
    }

    /**
     * Text color follows the same precedence: focused, then selected, then white for everything
     * else. Pressed has no text color of its own, so a pressed view uses the selected color or
     * white.
     */
    public static ColorStateList createPillTextColors() {
        return new ColorStateList(
                new int[][]{FOCUSED_STATE, SELECTED_STATE, EMPTY_STATE},
                new int[]{
                        ImageViewUtils.colorSurfaceHigh,
                        ImageViewUtils.colorAccent,
                        Color.WHITE
                });
    }

    /**
     * Prefers the first fully visible item. If none is fully visible (-1), it uses the first
     * partly visible one, and Math.max turns a remaining -1 from an empty list into 0. Non-grid
     * layout managers return 0.
     */
    public static int getFirstVisiblePosition(RecyclerView rv) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) layoutManager;
            int position = glm.findFirstCompletelyVisibleItemPosition();
            return Math.max(0, position < 0 ? glm.findFirstVisibleItemPosition() : position);
        }
        return 0;
    }

    /**
     * Recomputes the span count from the inner width. For example, an inner width of 1700 px with
     * dpToPx(212) returning 318 gives 5 spans, and the result is never below 1. Returns early
     * while the width is still 0 before layout, and calls setSpanCount only when the count
     * changes.
     */
    public static void updateGridSpanCount(RecyclerView rv) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        int width = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
        if (width <= 0) {
            return;
        }
        int spanCount = Math.max(1, width / ImageViewUtils.dpToPx(ITEM_MIN_WIDTH));
        GridLayoutManager grid = (GridLayoutManager) layoutManager;
        if (grid.getSpanCount() != spanCount) {
            grid.setSpanCount(spanCount);
        }
    }

    /**
     * Both states use the same fill with radius 14, so focus only adds a 3-wide accent stroke
     * around it.
     */
    public static Drawable createFocusBackground() {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(FOCUSED_STATE,
                ImageViewUtils.createStrokedBackground(
                        0x1FFFFFFF,
                        ImageViewUtils.colorAccent,
                        3,
                        14));
        sd.addState(EMPTY_STATE,
                ImageViewUtils.createRoundedBackground(
                        0x1FFFFFFF,
                        14));
        return sd;
    }

    /**
     * True when the last visible item falls within the final two rows. For example, 40 items and 5
     * spans give true once position 30 or later is visible. It returns false when nothing is laid
     * out (-1), when the manager is not a grid, or when there is no adapter.
     */
    public static boolean isNearBottom(RecyclerView rv) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (!(layoutManager instanceof GridLayoutManager) || adapter == null) {
            return false;
        }
        GridLayoutManager grid = (GridLayoutManager) layoutManager;
        int lastVisiblePosition = grid.findLastVisibleItemPosition();
        int spanCount = grid.getSpanCount();
        // within the last two rows
        return lastVisiblePosition >= 0 && lastVisiblePosition >= adapter.getItemCount() - spanCount * 2;
    }

    /**
     * Returns 1 for non-grid layout managers, the same as a single column.
     */
    public static int getSpanCount(RecyclerView rv) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        return layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount()
                : 1;
    }
}
