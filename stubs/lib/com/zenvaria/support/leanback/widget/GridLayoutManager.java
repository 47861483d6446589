// Stand-in for the leanback GridLayoutManager (vendored leanback, not in the build): the support
// library's grid layout, used by BaseGridView.
package com.zenvaria.support.leanback.widget;

import android.content.Context;

public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
