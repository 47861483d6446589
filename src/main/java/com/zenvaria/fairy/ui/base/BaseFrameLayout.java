/*
 * Frame layout base that forwards MvpViewer calls to a LoadingViewer built from the view's context
 * in every constructor. Attaching to and detaching from a window drive the viewer's onStop and
 * onStart, but detaching does not destroy it. Only releaseViewer does, so the owner has to call it
 * when the view is discarded.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.util.AttributeSet;

import android.support.annotation.Nullable;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.support.mvp.viewer.BaseViewer;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import app.ui.AppFrameLayout;

public class BaseFrameLayout extends AppFrameLayout implements MvpViewer {
    private BaseViewer viewer;

    public BaseFrameLayout(Context context) {
        super(context);
        initViewer();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewer();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViewer();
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

    /**
     * Each call builds a new component bound to this view through ViewerModule.
     */
    protected ViewerComponent getViewerComponent() {
        return DaggerViewerComponent.builder().
                userComponent(FairyApplication.instance.userComponent).
                viewerModule(new ViewerModule(this)).
                build();
    }

    /**
     * Public and called by each constructor. Calling it again replaces the viewer without calling
     * onDestroy on the previous one.
     */
    public void initViewer() {
        viewer = new LoadingViewer(getContext());
    }

    public void releaseViewer() {
        viewer.onDestroy();
    }

    @Override
    public void showProgressById(int resId)
    {
        viewer.showProgressById(resId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view can attach and detach many times, so these two calls can repeat while the viewer
        // stays alive until releaseViewer.
        viewer.onStop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        viewer.onStart();
    }

    @Override
    public void dismissProgress()
    {
        viewer.dismissProgress();
    }
}
