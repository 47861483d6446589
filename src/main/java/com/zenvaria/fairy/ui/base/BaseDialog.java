/*
 * Dialog base that uses the DialogBase theme by default and forwards MvpViewer calls to a
 * LoadingViewer built from the dialog's own context. Its window fills the screen, with content
 * centered. show and dismiss drive the viewer's onStop and onStart. Destroying the viewer is left
 * to the owner through releaseViewer. Content set through either setContentView path ends in
 * onContentChanged, where the skin is applied to the decor view.
 */
package com.zenvaria.fairy.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.support.mvp.viewer.BaseViewer;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.newsunshine.turbo.R;

public class BaseDialog extends Dialog implements MvpViewer {
    private BaseViewer viewer;

    public BaseDialog(Context context) {
        super(context, R.style.DialogBase);
        initViewer();
    }

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initViewer();
    }

    /**
     * Runs from both constructors, so the viewer exists before any delegated call. The fullscreen
     * flag is set here, rather than in onCreate, so it is already in place when the first show
     * builds the dialog.
     */
    private void initViewer() {
        viewer = new LoadingViewer(getContext());

        Window window = getWindow();

        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public MvpViewer addLifecycleCallback(com.zenvaria.support.mvp.viewer.LifecycleCallback life) {
        return viewer.addLifecycleCallback(life);
    }

    @Override
    @Nullable
    public Context getContext2() {
        return viewer.getContext2();
    }

    @Override
    public void showToastById(int resId) {
        viewer.showToastById(resId);
    }

    @Override
    public void showToast(String text) {
        viewer.showToast(text);
    }

    @Override
    public void showProgress(String pgrsTitle) {
        viewer.showProgress(pgrsTitle);
    }

    @Override
    public MvpViewer addListener(com.zenvaria.support.mvp.viewer.DestroyListener listener) {
        return viewer.addListener(listener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss. Dismissing does not destroy the viewer, so the dialog can be
        // shown again with the same viewer.
        viewer.onStart();
    }

    @NonNull
    protected ViewerComponent getViewerComponent() {
        // Each call returns a new component bound to this dialog through ViewerModule.
        return DaggerViewerComponent.builder().
                userComponent(FairyApplication.instance.userComponent).
                viewerModule(new ViewerModule(this)).
                build();
    }

    /**
     * Only this method destroys the viewer; neither dismiss nor any other path in the dialog does.
     */
    public void releaseViewer() {
        viewer.onDestroy();
    }

    @Override
    public void showProgressById(int resId)
    {
        viewer.showProgressById(resId);
    }

    @Override
    public void onContentChanged( ) {
        super.onContentChanged();
        if (getWindow() != null) {
            SkinManager.apply(getWindow().getDecorView());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        if (window != null) {
            // onCreate runs on the first show, so the full-screen size and centering are applied
            // after the fullscreen flag set by the constructor.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root drops the layout's own root layout parameters. The View
        // overload then leads to onContentChanged, which applies the skin.
        final View contentView = getLayoutInflater().inflate(layoutResID, null, false);
        setContentView(contentView);
    }

    @Override
    public void show() {
        super.show();
        viewer.onStop();
    }

    @Override
    public void dismissProgress()
    {
        viewer.dismissProgress();
    }
}
