/*
 * Abstract base for the app's FragmentActivity screens. It forwards every MvpViewer call (toasts,
 * progress, lifecycle callbacks, destroy listeners) to a LoadingViewer created in onCreate, and it
 * runs page-wide setup around the activity lifecycle. onCreate prepares screen metrics, locale,
 * window flags and orientation before the framework call. It then subscribes to MarkerEvent on the
 * RxBus so such an event finishes the activity on the main thread, and onDestroy unregisters that
 * subscription. onResume and onPause report the current page to analytics, crash, auth and
 * diagnostic logging.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zenvaria.bll.rxevents.MarkerEvent;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.fairy.application.CrashHandler;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.fairy.util.BackgroundUpdateChecker;
import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.fairy.util.DeviceModeUtil;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.rxbus.SubscriptionTracker;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.xplayer.controller.BaseHqVideoView;
import com.newsunshine.turbo.R;
import com.umeng.analytics.MobclickAgent;

import android.support.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

public abstract class BaseActivity extends FragmentActivity implements MvpViewer {
    /**
     * Assigned in onCreate and destroyed in onDestroy. The delegating MvpViewer methods
     * dereference it directly, so they may only be called after onCreate has assigned it.
     */
    private LoadingViewer viewer;
    /**
     * Package-visible handle for the MarkerEvent registration, kept so onDestroy can unregister
     * the same tracker it registered.
     */
    SubscriptionTracker<MarkerEvent> finishSubscription;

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
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is written to the operation log before normal dispatch, including the
        // menu key that onKeyDown later consumes.
        OperationLog.onKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each call builds a separate Dagger component that combines the application's user component
     * with a ViewerModule bound to this activity.
     */
    protected ViewerComponent createViewerComponent() {
        return DaggerViewerComponent.builder().
                userComponent(FairyApplication.instance.userComponent).
                viewerModule(new ViewerModule(this)).
                build();
    }

    /**
     * Always false for an auto-detected phone; otherwise follows the TV-mode setting.
     */
    public boolean shouldBlockBack() {
        if (DeviceModeUtil.isAutoDetectedPhone(this) && FairyApplication.isPhone()) {
            return false;
        }
        return DeviceModeUtil.isTvModeEnabled(this);
    }

    /**
     * Maps the concrete subclass's simple name to a fixed title for the operation log. Some
     * entries share a title, for example SplashActivity and TvSplashActivity. A name not listed
     * falls back to the simple name itself.
     */
    protected String getPageTitle() {
        switch (getClass().getSimpleName()) {
            case "MainActivity": return "\u9996\u9875";
            case "PlayActivity": return "\u64ad\u653e\u9875 \u00b7 \u70b9\u64ad";
            case "LiveActivity": return "\u64ad\u653e\u9875 \u00b7 \u76f4\u64ad";
            case "IptvPlayActivity": return "IPTV";
            case "DetailActivity": return "\u8be6\u60c5";
            case "BackActivity": return "\u56de\u770b";
            case "ListActivity": return "\u5217\u8868";
            case "SearchActivity": return "\u641c\u7d22";
            case "HistoryActivity": return "\u89c2\u770b\u5386\u53f2";
            case "SettingActivity": return "\u8bbe\u7f6e";
            case "TopicPlayActivity": return "\u4f53\u80b2\u6bd4\u8d5b";
            case "SplashActivity": return "\u542f\u52a8\u9875";
            case "ErrorActivity": return "\u51fa\u9519\u9875";
            case "SecondActivity": return "\u5217\u8868";
            case "RegisterActivity": return "\u767b\u5f55\u9875";
            case "FilterActivity": return "\u7b5b\u9009";
            case "TvSplashActivity": return "\u542f\u52a8\u9875";
            default: return getClass().getSimpleName();
        }
    }

    /**
     * Requests sensor-driven landscape orientation. An IllegalStateException thrown by
     * setRequestedOrientation is caught and ignored, so onCreate carries on.
     */
    protected void lockPortrait(){
        try{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }catch (IllegalStateException e){}
    }

    @Override
    public void showProgressById(int resId) {
        viewer.showProgressById(resId);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The framework calls this whenever the content view changes, so the skin is reapplied to
        // the whole content tree after each setContentView.
        SkinManager.apply(findViewById(android.R.id.content));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // These steps run before super.onCreate, which is where FragmentActivity restores saved
        // fragments. Those fragments are therefore created after the metrics, locale and window
        // flags are in place.
        ScreenScaler.initScreenMetrics();

        LocaleManager.updateLocale(this, LocaleManager.getUserLocale(this));

        // Static field shared by all player views. Each activity that is created overwrites it
        // with the string resolved after the locale update above.
        BaseHqVideoView.TRACK_LABEL_FORMAT = getString(R.string.track_unnamed);

        lockPortrait();

        // Keeps the display awake and requests fullscreen for every screen built on this class.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        super.onCreate(savedInstanceState);

        viewer = new LoadingViewer(this);

        // Any MarkerEvent delivered to this registration finishes the activity. The event's
        // content is ignored, and observeOn makes finish() run on the main thread.
        finishSubscription = RxBus.getInstance().register(MarkerEvent.class);
        finishSubscription.getProcessor().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FinishSubscriber(this, Objects.requireNonNull(finishSubscription)));
    }

    /**
     * Static nested class that reaches the activity only through its field instead of an implicit
     * outer reference.
     */
    private static class FinishSubscriber extends SubscriptionTracker<MarkerEvent>.TrackingSubscriber<MarkerEvent> {
        final BaseActivity activity;
        FinishSubscriber(BaseActivity activity, SubscriptionTracker tracker) {
            // Qualified superclass constructor call: TrackingSubscriber is an inner class of
            // SubscriptionTracker, so the given tracker becomes this subscriber's enclosing
            // instance.
            tracker.super();
            this.activity = activity;
        }

        @Override
        public void onValue(MarkerEvent value) {
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewer.onDestroy();

        // The null check covers an onCreate that failed before the registration line, so
        // unregister is never called with a missing tracker.
        if (finishSubscription != null) {
            RxBus.getInstance().unregister(MarkerEvent.class, finishSubscription);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key always opens settings and is consumed, even when pressed on the settings
        // screen itself.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(BaseActivity.this, SettingActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageEntered in onResume, both keyed by the subclass simple name. The
        // viewer's onStart is called here and its onStop in onResume.
        AuthState.onPageLeft(getClass().getSimpleName());
        viewer.onStart();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewer.onStop();
        MobclickAgent.onResume(this);
        // Records the current page for crash logging, auth tracking, diagnostics and the operation
        // log. It then makes sure the crash handler is installed and hands this activity to the
        // update checker as the current one.
        CrashLogger.setCurrentPage(getClass().getSimpleName());
        AuthState.onPageEntered(getClass().getSimpleName());
        DiagLog.putExtra("page", getClass().getSimpleName());
        OperationLog.logEnter(getPageTitle());
        CrashHandler.getInstance().ensureInstalled();
        BackgroundUpdateChecker.setCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void dismissProgress() {
        viewer.dismissProgress();
    }
}
