package com.zenvaria.fairy.ui.dialog;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Modal loading spinner shown by LoadingViewer. Built once per activity through the Builder and
 * shown again on each showProgress.
 */
public class CommonLoadingDialog extends Dialog {
    private final FragmentActivity activity;

    private CommonLoadingDialog(Builder builder) {
        super(builder.activity, builder.theme);
        this.activity = builder.activity;
        setCancelable(builder.cancelable);
        setContentView(builder.layoutRes);
        Window window = getWindow();
        if (window != null) window.setLayout(builder.width, builder.height);
    }

    @Override
    public void show() {
        if (activity.isFinishing() || isShowing()) return;
        super.show();
    }

    /** Closes the spinner if it is showing; the dialog can be shown again later. */
    public void dismissDialog() {
        if (isShowing()) dismiss();
    }

    public static class Builder {
        private final FragmentActivity activity;
        private boolean cancelable = true;
        private int theme;
        private int width;
        private int height;
        private int layoutRes;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public CommonLoadingDialog build() {
            return new CommonLoadingDialog(this);
        }
    }
}
