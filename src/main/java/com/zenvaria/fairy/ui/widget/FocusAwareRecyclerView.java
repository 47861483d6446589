/*
 * A RecyclerView that shows no vertical scrollbar and no item animations, and keeps up and down
 * key focus inside itself. When the default search would go up or down to nothing or to a view
 * outside the list, focus stays on the current item; left and right moves are not changed.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

public class FocusAwareRecyclerView extends RecyclerView {
    public FocusAwareRecyclerView(Context context) {
        super(context);
        this.setVerticalScrollBarEnabled(false);
        this.setItemAnimator(null);
    }

    /**
     * Walks up the parent chain, so items nested at any depth count as inside the list.
     */
    private boolean isDescendant(View v) {
        ViewParent p = v.getParent();
        while (p != null) {
            if (p == this) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            if (next == null || !isDescendant(next)) {
                // Returning the focused view itself keeps focus at the top or bottom edge instead
                // of letting it escape to neighbouring views.
                return focused;
            }
        }
        return next;
    }
}
