/*
 * Binds ChannelDialog's adTv field to the TextView with id dialog_channel_three_ad_tv, looked up
 * in the dialog window's decor view unless another source view is passed. unbind clears both the
 * field and the stored target, so a second unbind throws IllegalStateException.
 */
package com.zenvaria.fairy.ui.live.dialog.channel;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.newsunshine.turbo.R;

public class ChannelDialog_ViewBinding implements Unbinder {

    private ChannelDialog target;

    @UiThread
    public ChannelDialog_ViewBinding(ChannelDialog target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ChannelDialog_ViewBinding(ChannelDialog target, View source) {
        this.target = target;
        target.adTv = Utils.findRequiredViewAsType(source, R.id.dialog_channel_three_ad_tv, "field 'adTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ChannelDialog target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.adTv = null;
    }
}
