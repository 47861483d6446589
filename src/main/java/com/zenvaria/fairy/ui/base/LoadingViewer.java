/*
 * Replaces ToastViewer's progress with a reused, non-cancelable loading dialog whenever its
 * context is a FragmentActivity. Every show and dismiss is skipped once isViewAlive() reports
 * false. onDestroy clears the dialog before ToastViewer's own teardown.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.zenvaria.fairy.ui.dialog.CommonLoadingDialog;
import com.zenvaria.fairy.util.ResourceUtil;
import com.zenvaria.support.mvp.viewer.ToastViewer;
import com.newsunshine.turbo.R;

/**
 * Shows a modal loading dialog when the context is a FragmentActivity. Otherwise it falls back to
 * ToastViewer's progress.
 */
public class LoadingViewer extends ToastViewer {
    /**
     * Built on the first progress request in an activity and reused after that; it is null again
     * after onDestroy.
     */
    private CommonLoadingDialog loadingDialog;

    public LoadingViewer(Context c) {
        super(c);
    }

    @Override
    public void showProgress(String pgrsTitle) {
        if (!isViewAlive())
            return;

        // If the reference has been cleared, the instanceof test fails and the ToastViewer
        // fallback runs. In the dialog path pgrsTitle is not used.
        Context context = contextRef.get();

        if (context instanceof FragmentActivity) {
            if (loadingDialog == null)
                loadingDialog = new CommonLoadingDialog.Builder((FragmentActivity)context)
                        .setCancelable(false)
                        .setTheme(R.style.DialogBase1)
                        .setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                        .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                        .setLayoutRes(R.layout.dialog_loading)
                        .build();

            loadingDialog.show();
        }
        else super.showProgress(pgrsTitle);
    }

    @Override
    public void onDestroy() {
        // Dismissed and set to null before super.onDestroy, so a later showProgress would build a
        // fresh dialog.
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void showProgressById(int resId)
    {
        // Resolves the id through ResourceUtil, then takes the same route as showProgress.
        showProgress(ResourceUtil.getString(resId));
    }

    @Override
    public void dismissProgress() {
        if (!isViewAlive())
            return;

        // Hides the dialog but keeps it for reuse, and always calls the ToastViewer dismissal too,
        // so progress shown by either route is cleared.
        if (loadingDialog != null) loadingDialog.dismissDialog();
        super.dismissProgress();
    }
}
