// Stand-in for the leanback VerticalGridView (vendored leanback, not in the build): a vertical
// grid of setNumColumns columns.
package com.zenvaria.support.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalGridView extends BaseGridView {

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, VERTICAL);
    }

    public void setNumColumns(int numColumns) {
        ((GridLayoutManager) getLayoutManager()).setSpanCount(numColumns);
    }
}
