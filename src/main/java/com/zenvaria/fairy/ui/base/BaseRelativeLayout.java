/*
 * Relative layout base that forwards MvpViewer calls to a LoadingViewer built in every
 * constructor. On older platform levels it also switches the layout to software rendering. Window
 * attach and detach drive the viewer's onStop and onStart. The viewer is destroyed only through
 * releaseViewer, which the owner must call.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import android.support.annotation.Nullable;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.layout.ZuiRelativeLayout;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.support.mvp.viewer.BaseViewer;
import com.zenvaria.support.mvp.viewer.MvpViewer;

public class BaseRelativeLayout extends ZuiRelativeLayout implements MvpViewer {
    private BaseViewer viewer;

    public BaseRelativeLayout(Context context) {
        super(context);
        initViewer();
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewer();
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    protected ViewerComponent getViewerComponent() {
        return DaggerViewerComponent.builder().
                userComponent(FairyApplication.instance.userComponent).
                viewerModule(new ViewerModule(this)).
                build();
    }

    /**
     * Called from initViewer, which runs inside each constructor, so an override runs before the
     * subclass's own fields are initialized.
     */
    protected void configureLayer() {
        // On API level 17 and below the layout draws with a software layer; higher levels keep the
        // default layer type.
        if (Build.VERSION.SDK_INT <= 17) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Public and called by each constructor. A second call replaces the viewer without destroying
     * the old one and applies the layer setting again.
     */
    public void initViewer() {
        viewer = new LoadingViewer(getContext());
        configureLayer();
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

        // Attach calls the viewer's onStop and detach its onStart, and both can repeat while the
        // viewer stays alive until releaseViewer.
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
