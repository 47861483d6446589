/*
 * Binds SearchActivity's view fields to views in its layout by id, and clears them again. The
 * constructors look up each required view and store it on the activity. unbind nulls every one of
 * those fields so the activity no longer references its views. Binding must happen after the
 * layout is in place, and unbind may run only once.
 */
package com.zenvaria.fairy.ui.search;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import android.support.annotation.UiThread;

public class SearchActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null to record that the bindings are cleared.
     */
    private SearchActivity target;

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target) {
        // Without an explicit source view, lookups start at the window's decor view, so the
        // content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target, View source) {
        this.target = target;

        // findRequiredView throws if the id is not found, and the quoted field name goes into the
        // error message. The AsType variants also cast the view to the given class.
        target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
        target.filterBtn = Utils.findRequiredViewAsType(source, R.id.search2_filter_btn, "field 'filterBtn'", TvPillButton.class);
        target.leftPanel = Utils.findRequiredView(source, R.id.search2_left, "field 'leftPanel'");
        target.input = Utils.findRequiredViewAsType(source, R.id.search2_input, "field 'input'", EditText.class);
        target.keyboard = Utils.findRequiredViewAsType(source, R.id.search2_keyboard, "field 'keyboard'", LinearLayout.class);
        target.recentBlock = Utils.findRequiredView(source, R.id.search2_recent_block, "field 'recentBlock'");
        target.recentChips = Utils.findRequiredViewAsType(source, R.id.search2_recent_chips, "field 'recentChips'", LinearLayout.class);
        target.sectionTitle = Utils.findRequiredViewAsType(source, R.id.search2_section_title, "field 'sectionTitle'", TextView.class);
        target.grid = Utils.findRequiredViewAsType(source, R.id.search2_grid, "field 'grid'", FocusRowRecyclerView.class);
        target.messageTv = Utils.findRequiredViewAsType(source, R.id.search2_message, "field 'messageTv'", TextView.class);
    }

    @Override
    @android.support.annotation.CallSuper
    public void unbind() {
        SearchActivity target = this.target;
        if (target == null) {
            // Calling unbind a second time throws instead of quietly doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Dropping these references lets the views be collected even if the activity object
        // outlives them.
        target.rootView = null;
        target.filterBtn = null;
        target.leftPanel = null;
        target.input = null;
        target.keyboard = null;
        target.recentBlock = null;
        target.recentChips = null;
        target.sectionTitle = null;
        target.grid = null;
        target.messageTv = null;
    }
}
