/*
 * Sets per-item spacing in a RecyclerView by filling the offset rectangle. getItemOffsets branches
 * on the layout manager type: grids derive a column and span count for applyOffsets, which splits
 * the horizontal spacing across columns, while linear layouts get fixed offsets inline.
 * includeEdge controls outer-edge spacing, and includeEdgeInGrid makes grids give position 0 no
 * offsets.
 */
package ui.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private Context context;
    private Drawable divider;
    private int orientation = VERTICAL;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean includeEdge;
    private boolean includeEdgeInGrid;

    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge,
                                 boolean includeEdgeInGrid) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
        this.includeEdgeInGrid = includeEdgeInGrid;
    }

    /**
     * Applies the given {@code position}, {@code column} and {@code spanCount} to {@code outRect},
     * which can be used with
     * {@link #getItemOffsets(Rect, View, RecyclerView, RecyclerView.State)}.
     */
    private void applyOffsets(Rect outRect, int position, int column, int spanCount) {
        // In edge mode with 3 spans and spacing 30, columns get left/right offsets of 30/10, 20/20
        // and 10/30, so every gap and both outer edges total 30, and only the first row gets a top
        // offset.
        if (includeEdge) {
            outRect.left = horizontalSpacing * (spanCount - column) / spanCount;
            outRect.right = horizontalSpacing * (column + 1) / spanCount;

            if (position < spanCount) {
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing;
        } else {
            // Without edges the same case gives 0/20, 10/10 and 20/0, keeping inner gaps at 30 and
            // outer edges at 0; integer division truncates the shares.
            outRect.left = horizontalSpacing * column / spanCount;
            outRect.right = horizontalSpacing * (spanCount - 1 - column) / spanCount;
            outRect.bottom = verticalSpacing;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view,
                               final RecyclerView parent, final RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        int spanCount;
        // The grid check must come before the LinearLayoutManager check, because GridLayoutManager
        // extends LinearLayoutManager.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

            if (includeEdgeInGrid) {
                if (position == 0) {
                    outRect.set(0, 0, 0, 0);
                }
                if (position > 0) {
                    // Items are shifted down by one, so position 1 is column 0 of the first row;
                    // with 2 spans, position 3 becomes index 2, column 0.
                    applyOffsets(outRect, position - 1, (position - 1) % spanCount, spanCount);
                }
            } else {
                applyOffsets(outRect, position, position % spanCount, spanCount);
            }
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // The column comes from each view's span index, because the staggered layout, not the
            // position, decides column placement.
            applyOffsets(outRect, position,
                    ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex(), spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            // Without includeEdge, only items after the first get a top offset, so spacing falls
            // only between items.
            outRect.left = outRect.right = horizontalSpacing;
            if (includeEdge) {
                if (position == 0) {
                    outRect.top = verticalSpacing;
                }
                outRect.bottom = verticalSpacing;
            } else if (position > 0) {
                outRect.top = verticalSpacing;
            }
        }
    }
}
