/*
 * Makes a horizontal linear layout fit its width by narrowing chosen children before the normal
 * measure runs. onMeasure first resets every shrink-order child to WRAP_CONTENT. measureAndShrink
 * then adds up the margins and natural widths of the visible children, finds the overflow, and
 * takes it from the shrink-order children in turn by giving each a fixed width. How much a child
 * can give is decided by shrinkableWidth, which lets the child's first weighted inner child narrow
 * down to a scaled floor. The final super.onMeasure lays the row out with those adjusted widths.
 */
package com.zenvaria.fairy.ui.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.gonzalez.layout.GonLinearLayout;

public class PlayerBarRow extends GonLinearLayout {

    /**
     * Floor width, in unscaled units passed through DimenResolver, below which a weighted inner
     * child is never squeezed.
     */
    private static final int MIN_CHILD_WIDTH = 52;

    /**
     * Only a ViewGroup can give width. The first visible inner child with LinearLayout params and
     * a positive weight decides the amount: its measured width minus the floor, never below zero.
     * For example, an inner width of 200 with a floor scaled to 52 gives 148. This relies on the
     * measure done just before in measureAndShrink.
     */
    private static int shrinkableWidth(View child) {
        if (!(child instanceof ViewGroup)) {
            return 0;
        }
        ViewGroup group = (ViewGroup) child;
        int floor = ScreenScaler.scaleWidth(MIN_CHILD_WIDTH);
        for (int i = 0; i < group.getChildCount(); i++) {
            View inner = group.getChildAt(i);
            ViewGroup.LayoutParams params = inner.getLayoutParams();
            if (inner.getVisibility() == GONE || !(params instanceof LinearLayout.LayoutParams)) {
                continue;
            }
            if (((LinearLayout.LayoutParams) params).weight > 0f) {
                return Math.max(0, inner.getMeasuredWidth() - floor);
            }
        }
        return 0;
    }

    /**
     * Children in the order they give up width; setShrinkOrder keeps this non-null.
     */
    private View[] shrinkOrder = new View[0];

    public PlayerBarRow(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PlayerBarRow(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    public PlayerBarRow(Context context) {
        super(context);
    }

    private void measureAndShrink(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();

        // An UNSPECIFIED width makes each child report its natural width, which is what the
        // overflow is computed from.
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int used = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The cast assumes every child carries LinearLayout.LayoutParams.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            used += params.leftMargin + params.rightMargin;
            // Weighted children add only their margins, because their width comes from whatever
            // space is left over.
            if (params.weight > 0f) {
                continue;
            }
            child.measure(childSpec, getChildMeasureSpec(
                    heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom()
                            + params.topMargin + params.bottomMargin,
                    params.height));
            used += child.getMeasuredWidth();
        }

        // Example: 600 available and 700 used gives a deficit of 100. A first child that can give
        // 60 is fixed at its measured width minus 60, and the next child gives the remaining 40.
        int deficit = used - available;
        for (View child : shrinkOrder) {
            if (deficit <= 0) {
                return;
            }
            // Views that are hidden, or that are no longer direct children of this row, cannot
            // absorb any deficit.
            if (child.getVisibility() == GONE || child.getParent() != this) {
                continue;
            }
            int shrinkable = shrinkableWidth(child);
            int shrink = Math.min(deficit, shrinkable);
            if (shrink > 0) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.width = child.getMeasuredWidth() - shrink;
                deficit -= shrink;
            }
        }
    }

    public void setShrinkOrder(View... shrinkOrder) {
        // A null argument becomes an empty array, so the loops in onMeasure never meet null.
        this.shrinkOrder = (shrinkOrder != null) ? shrinkOrder : new View[0];
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resetting to WRAP_CONTENT undoes widths fixed by a previous pass, so when the row gets
        // wider its children can grow back to full size.
        for (View child : shrinkOrder) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Shrinking only makes sense with a bounded width, a non-empty shrink order and horizontal
        // orientation; in any other case the plain linear measure runs unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && shrinkOrder.length > 0
                && getOrientation() == HORIZONTAL) {
            measureAndShrink(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
