/*
 * Routes focus among the item views of this RecyclerView and remembers the adapter position of the
 * last focused item. requestChildFocus records that position, requestFocusAtLast returns to it
 * through requestFocusAt, and focusClosestTo picks the child whose horizontal centre on screen is
 * nearest a given x, falling back to the remembered position.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.fairy.ui.base.GonRecyclerView;

public class FocusRowRecyclerView extends GonRecyclerView {

    private int lastFocusedPosition = 0;

    public FocusRowRecyclerView(Context context) {
        super(context);
        initDelegate();
    }

    public FocusRowRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDelegate();
    }

    public FocusRowRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDelegate();
    }

    /**
     * The list itself cannot take focus, and descendants are offered focus before it, so focus
     * always lands on an item view. With no item animator, changes are laid out at once.
     */
    private void initDelegate() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setItemAnimator(null);
    }

    /** 把焦点交给水平中心最接近 {@code targetX} 的可见子 view；找不到时回到上一焦点位置。 */
    public boolean focusClosestTo(int targetX) {
        View bestView = null;
        int bestDistance = Integer.MAX_VALUE;
        final int[] loc = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            if (!child.isFocusable()) continue;
            child.getLocationOnScreen(loc);
            // Screen coordinates let targetX come from a view in another container. A child whose
            // centre lies left of the screen edge is skipped.
            int cx = loc[0] + child.getWidth() / 2;
            if (cx < 0) continue;
            int d = Math.abs(cx - targetX);
            // Strict less-than keeps the first child on a tie; for example, centres at 100 and 300
            // with targetX 220 give distances 120 and 80, so the second child wins.
            if (d < bestDistance) {
                bestDistance = d;
                bestView = child;
            }
        }
        if (bestView != null && bestView.requestFocus()) return true;
        return requestFocusAtLast();
    }

    /** 把焦点设到 {@code position}（越界时夹到有效范围）；该项尚未布局时先滚动过去，再在下一帧请求焦点。 */
    public boolean requestFocusAt(int position) {
        int count = getItemCountSafe();
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (count == 0 || lm == null) return false;
        // The position is clamped to the adapter range; with 5 items, 9 becomes 4 and -3 becomes
        // 0.
        final int safe = Math.max(0, Math.min(position, count - 1));
        View child = lm.findViewByPosition(safe);
        if (child != null && child.getVisibility() == VISIBLE && child.requestFocus()) return true;
        // The item has no laid-out view, or it refused focus, so the list scrolls to it and focus
        // is requested after the next layout; true is returned even though focus arrives later.
        scrollToPosition(safe);
        // 滚动后要等布局完成才能拿到目标 view。
        post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager manager = getLayoutManager();
                View target = manager == null ? null : manager.findViewByPosition(safe);
                if (target != null) {
                    // If the item is still not laid out, the first attached child gets focus
                    // instead.
                    target.requestFocus();
                } else if (getChildCount() > 0) {
                    getChildAt(0).requestFocus();
                }
            }
        });
        return true;
    }

    /** 把焦点回到记录的"上一焦点位置"。 */
    public boolean requestFocusAtLast() {
        return requestFocusAt(lastFocusedPosition);
    }

    public int getItemCountSafe() {
        RecyclerView.Adapter<?> adapter = getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public int getLastFocusedPosition() {
        return lastFocusedPosition;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            int pos = getChildAdapterPosition(child);
            // Children that are being removed or are not yet bound report NO_POSITION and leave
            // the recorded position unchanged.
            if (pos != NO_POSITION) {
                lastFocusedPosition = pos;
            }
        }
    }

    /**
     * 显式设置某个位置为"最后聚焦位置"，这样下次 {@link #requestFocusAtLast()} 会回到此处。
     */
    public void setLastFocusedPosition(int position) {
        // Only negative values are clamped here; a value past the end is clamped later by
        // requestFocusAt.
        this.lastFocusedPosition = Math.max(0, position);
    }
}
