/*
 * Butter Knife binding that looks up the filter screen's views and assigns them to FilterActivity
 * fields, then clears them on unbind. The binding keeps its target until unbind, and after that a
 * second unbind throws.
 */
package com.zenvaria.fairy.ui.filter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class FilterActivity_ViewBinding implements Unbinder {
    private FilterActivity target;

    @UiThread
    public FilterActivity_ViewBinding(FilterActivity target) {
        // With no source view given, lookups start from the window's decor view, so setContentView
        // must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public FilterActivity_ViewBinding(FilterActivity target, View source) {
        this.target = target;

        // findRequiredView throws an IllegalStateException naming the field when the id is missing
        // from the layout. The AsType variants also check the view's class, so a layout change
        // that swaps a widget type fails here at bind time.
        target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
        target.backBtn = Utils.findRequiredViewAsType(source, R.id.filter2_back_btn, "field 'backBtn'", TvPillButton.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.filter2_title, "field 'titleTv'", TextView.class);
        target.countTv = Utils.findRequiredViewAsType(source, R.id.filter2_count, "field 'countTv'", TextView.class);
        target.segsLayout = Utils.findRequiredViewAsType(source, R.id.filter2_segs, "field 'segsLayout'", LinearLayout.class);
        target.summaryTv = Utils.findRequiredViewAsType(source, R.id.filter2_summary_tv, "field 'summaryTv'", TextView.class);
        target.tipTv = Utils.findRequiredViewAsType(source, R.id.filter2_tip_tv, "field 'tipTv'", TextView.class);
        target.grid = Utils.findRequiredViewAsType(source, R.id.filter2_grid, "field 'grid'", FocusRowRecyclerView.class);
        target.messageTv = Utils.findRequiredViewAsType(source, R.id.filter2_message, "field 'messageTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copies the target to a local variable so the field can be nulled first; a second unbind
        // then sees null and throws instead of clearing twice.
        FilterActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling every bound field lets the view tree be collected even if the activity object
        // outlives its views.
        target.rootView = null;
        target.backBtn = null;
        target.titleTv = null;
        target.countTv = null;
        target.segsLayout = null;
        target.summaryTv = null;
        target.tipTv = null;
        target.grid = null;
        target.messageTv = null;
    }
}
