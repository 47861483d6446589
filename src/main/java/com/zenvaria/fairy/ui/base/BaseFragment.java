/*
 * Support-library Fragment base that forwards MvpViewer calls to a LoadingViewer created on first
 * attach. It turns lifecycle callbacks and setUserVisibleHint calls into four notifications:
 * first-visible, visible, first-invisible and invisible, which only log here. First visibility
 * needs both onActivityCreated and a first true visibility hint, in either order, tracked through
 * lazyLoaded. Later hints and resumes report ordinary visibility changes. onResume and onPause
 * also drive the viewer's onStop and onStart, and onDestroy destroys it.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;

public class BaseFragment extends Fragment implements MvpViewer {
    private static final String TAG = "c";

    private LoadingViewer viewer;

    /**
     * Set by whichever comes first, onActivityCreated or the first true hint. The second of the
     * two then fires notifyFirstUserVisible.
     */
    private boolean lazyLoaded = false;
    private boolean skipNextResume = true;
    /**
     * Each of these flips once: the first true hint and the first false hint get the first-time
     * notifications, and later hints get the ordinary ones.
     */
    private boolean firstShow = true;
    private boolean firstHide = true;
    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps one viewer across detach and reattach, so its callbacks and
        // listeners survive. It holds the context passed on the first attach.
        if (viewer == null) {
            viewer = new LoadingViewer(context);
        }
    }

    /**
     * Example: if setUserVisibleHint(true) arrives before onActivityCreated, that call only sets
     * lazyLoaded, and onActivityCreated then fires notifyFirstUserVisible. A fragment that never
     * receives a true hint never gets this notification.
     */
    private void tryFirstVisible() {
        if (lazyLoaded) {
            notifyFirstUserVisible();
        }
        else lazyLoaded = true;
    }

    @Override
    public MvpViewer addLifecycleCallback(com.zenvaria.support.mvp.viewer.LifecycleCallback life) {
        return viewer.addLifecycleCallback(life);
    }

    @Override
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

    protected ViewerComponent createViewerComponent() {
        return DaggerViewerComponent.builder().
                userComponent(FairyApplication.instance.userComponent).
                viewerModule(new ViewerModule(this)).
                build();
    }

    public void notifyFirstUserInvisible() {
        XLog.info(TAG, getClass().getSimpleName() + " -> onFirstUserInvisible()");
    }

    @Override
    public void showProgressById(int resId) {
        viewer.showProgressById(resId);
    }

    public void notifyFirstUserVisible() {
        XLog.info(TAG, getClass().getSimpleName() + " -> onFirstUserVisible()");
    }

    public void notifyUserInvisible() {
        XLog.info(TAG, getClass().getSimpleName() + " -> onUserInvisible()");
    }

    public void notifyUserVisible() {
        XLog.info(TAG, getClass().getSimpleName() + " -> onUserVisible()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XLog.info(TAG, getClass().getSimpleName() + " -> onCreate()");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        XLog.info(TAG, getClass().getSimpleName() + " -> onCreateView()");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLog.info(TAG, getClass().getSimpleName() + " -> onDestroy()");
        // Runs after the framework's onDestroy. The viewer is only created in onAttach, so this
        // relies on the fragment having been attached.
        viewer.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(null);

        XLog.info(TAG, getClass().getSimpleName() + " -> onActivityCreated()");

        tryFirstVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume calls the viewer's onStop and pause calls its onStart, mirroring the activity
        // base.
        viewer.onStop();

        // The first resume is skipped because first visibility is reported through
        // tryFirstVisible. Later resumes report visibility only when getUserVisibleHint() holds.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (getUserVisibleHint()) {
                notifyUserVisible();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        XLog.info(TAG, getClass().getSimpleName() + " -> onPause()");
        viewer.onStart();
        // getUserVisibleHint defaults to true in Fragment, so a fragment outside a pager reports
        // invisible on every pause, while an off-screen pager page stays silent.
        if (getUserVisibleHint()) {
            notifyUserInvisible();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        XLog.info(TAG, getClass().getSimpleName() + " -> onStop()");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A false hint before any true one still counts as the first invisible event, even if the
        // fragment was never shown.
        if (isVisibleToUser) {
            if (firstShow) {
                firstShow = false;
                tryFirstVisible();
            } else {
                notifyUserVisible();
            }
        } else {
            if (firstHide) {
                firstHide = false;
                notifyFirstUserInvisible();
            }
            else {
                notifyUserInvisible();
            }
        }
    }

    @Override
    public void dismissProgress()
    {
        viewer.dismissProgress();
    }
}
