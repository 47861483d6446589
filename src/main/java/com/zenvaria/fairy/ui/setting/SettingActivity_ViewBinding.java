/*
 * Binds SettingActivity's view fields with ButterKnife. The constructor finds five required views
 * by id under a root view and assigns them to the activity. unbind nulls those fields and its own
 * target reference, so it may be called only once per binding.
 */
package com.zenvaria.fairy.ui.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.newsunshine.turbo.R;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;

public class SettingActivity_ViewBinding implements Unbinder {
    private SettingActivity target;

    @UiThread
    public SettingActivity_ViewBinding(SettingActivity target) {
        // Uses the window's decor view as the root, so the activity's content view must already be
        // set or the required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SettingActivity_ViewBinding(SettingActivity target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing or the view has another type. The quoted field
        // name is used in that error message.
        target.groupsLayout = Utils.findRequiredViewAsType(source, R.id.setting_groups, "field 'groupsLayout'", ViewGroup.class);
        target.rowsLayout = Utils.findRequiredViewAsType(source, R.id.setting_rows, "field 'rowsLayout'", ViewGroup.class);
        target.groupTitleTv = Utils.findRequiredViewAsType(source, R.id.setting_group_title, "field 'groupTitleTv'", TextView.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.setting_scroll, "field 'scrollView'", ScrollView.class);
        target.versionTv = Utils.findRequiredViewAsType(source, R.id.setting_version, "field 'versionTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingActivity target = this.target;
        // A second unbind throws, because the target was cleared by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.groupsLayout = null;
        target.rowsLayout = null;
        target.groupTitleTv = null;
        target.scrollView = null;
        target.versionTv = null;
    }
}
