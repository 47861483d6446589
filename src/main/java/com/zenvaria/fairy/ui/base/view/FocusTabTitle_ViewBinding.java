/*
 * Connects a FocusTabTitle to its icon and title views for ButterKnife, and releases them again on
 * unbind.
 */
package com.zenvaria.fairy.ui.base.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class FocusTabTitle_ViewBinding implements Unbinder {
    private FocusTabTitle target;

    @UiThread
    public FocusTabTitle_ViewBinding(FocusTabTitle target) {
        // The tab is both target and source, because its inflated layout is a child of the tab
        // itself.
        this(target, target);
    }

    @UiThread
    public FocusTabTitle_ViewBinding(FocusTabTitle target, View source) {
        this.target = target;

        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", GonImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", GonTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Clearing target first makes a second unbind fail with IllegalStateException instead of
        // running twice.
        FocusTabTitle target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.icon = null;
        target.title = null;
    }
}
