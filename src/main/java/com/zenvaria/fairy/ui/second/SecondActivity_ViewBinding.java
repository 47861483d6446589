/*
 * Connects the views of SecondActivity's layout to its fields with Butter Knife and sends the
 * settings and back buttons to target.onClick. The constructor looks up each required id under the
 * source view. unbind reverses that work by clearing the fields and both click listeners, and it
 * may run only once.
 */
package com.zenvaria.fairy.ui.second;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvaria.fairy.control.view.ZuiVerticalRecyclerView;
import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

public class SecondActivity_ViewBinding implements Unbinder {
    private SecondActivity target;

    /**
     * Kept only so unbind can detach the listener set here; backView serves the same purpose for
     * the back button.
     */
    private View settingView;

    private View backView;

    @UiThread
    public SecondActivity_ViewBinding(SecondActivity target) {
        // With no root given, views are searched under the activity window's decor view, so the
        // content view must already be set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SecondActivity_ViewBinding(final SecondActivity target, View source) {
        this.target = target;

        // Reused for both clickable views, because each needs the raw View for its listener as
        // well as the typed field.
        View view;
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.activity_search_left_title_tv, "field 'titleTv'", GonTextView.class);
        target.leftRv = Utils.findRequiredViewAsType(source, R.id.left_rv, "field 'leftRv'", ZuiVerticalRecyclerView.class);
        target.rightRv = Utils.findRequiredViewAsType(source, R.id.right_rv, "field 'rightRv'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.activity_search_setting_iv, "field 'settingIv' and method 'onClick'");
        target.settingIv = Utils.castView(view, R.id.activity_search_setting_iv, "field 'settingIv'", GonImageView.class);
        settingView = view;
        // The debouncing listener filters out rapid repeated clicks. Both buttons call the same
        // onClick, so that method must tell them apart by the clicked view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.findTv = Utils.findRequiredViewAsType(source, R.id.activity_search_find_tv, "field 'findTv'", GonTextView.class);
        target.rightFilterRv = Utils.findRequiredViewAsType(source, R.id.right_filter_rv, "field 'rightFilterRv'", ZuiVerticalRecyclerView.class);
        view = Utils.findRequiredView(source, R.id.activity_search_back_iv, "field 'backIv' and method 'onClick'");
        target.backIv = Utils.castView(view, R.id.activity_search_back_iv, "field 'backIv'", GonImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.searchResultNumTv = Utils.findRequiredViewAsType(source, R.id.activity_search_result_num_tv, "field 'searchResultNumTv'", GonTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SecondActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTv = null;
        target.leftRv = null;
        target.rightRv = null;
        target.settingIv = null;
        target.findTv = null;
        target.rightFilterRv = null;
        target.backIv = null;
        target.searchResultNumTv = null;

        // Removing the listeners drops the anonymous classes, which hold the activity through the
        // captured target.
        settingView.setOnClickListener(null);
        settingView = null;
        backView.setOnClickListener(null);
        backView = null;
    }
}
