/*
 * Runs one delayed update check per process and holds any usable result until a suitable activity
 * is in front. scheduleUpdateCheck posts checkForUpdate on the main looper after 6 s; the response
 * arrives on the main thread and, if isUpdateAvailable accepts it, is stored in pendingUpdate.
 * showPendingUpdate runs on that result and on every setCurrentActivity call, so the dialog
 * appears at once or at the next suitable activity switch. dialogShown limits the process to one
 * prompt.
 */
package com.zenvaria.fairy.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.fairy.ui.back.BackActivity;
import com.zenvaria.fairy.ui.dialog.UpdateDialog;
import com.zenvaria.fairy.ui.player.PlayActivity;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;

/**
 * 应用启动后静默检查一次更新，也负责在合适的页面上弹出更新对话框。
 */
public final class BackgroundUpdateChecker {

    private static final String TAG = "BackgroundUpdate";
    /** 首次检查延迟 */
    private static final long CHECK_DELAY_MS = 6000L;
    /** 是否已安排过检查，只安排一次 */
    private static boolean checkScheduled;
    /** 是否已弹过更新对话框，App 运行期间不重复弹 */
    private static boolean dialogShown;
    /** 检查到可用的更新，等合适页面弹出来 */
    private static UpdateResponse pendingUpdate;
    /** 当前正在前台的 Activity，用来判断什么页面合适弹 */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private BackgroundUpdateChecker() {
    }

    /** 检查一次更新 */
    private static void checkForUpdate() {
        // With auto prompting off nothing is fetched, and because checkScheduled is already true,
        // no later check happens in this process.
        if (!UpdateDialog.isAutoPromptEnabled()) {
            return;
        }
        try {
            // The catch covers only errors thrown while building the request. Errors from the
            // request itself reach onUpdateCheckError.
            new ApiInteractorImpl()
                    .fetchHome()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onUpdateFetched(response),
                        error -> onUpdateCheckError(error));
        } catch (Throwable error) {
            new StringBuilder().append("update check failed: ").append(error);
        }
    }

    /** 检查是否有可用的更新（版本比当前高、下载链接合法才算） */
    private static boolean isUpdateAvailable(UpdateResponse response) {
        if (response == null || response.getData() == null) {
            return false;
        }
        String path = response.getData().getUpdateUrl();
        return response.getData().getVersionCode()
                > DeviceInfo.getInstance().getVersionCode()
                && path != null
                && path.trim().toLowerCase().matches("^https?://.+");
    }

    private static void onUpdateFetched(UpdateResponse response) throws Exception {
        if (isUpdateAvailable(response)) {
            // A newer result replaces any older pending one.
            pendingUpdate = response;
            showPendingUpdate();
        }
    }

    private static void onUpdateCheckError(Throwable error) throws Exception {
        new StringBuilder().append("update check failed: ").append(error);
    }

    /**
     * Activity 切换时调用，用来更新当前前台 Activity 引用，
     * 然后看看有没有待弹的更新，有的话这个页面合适就弹出来。
     */
    public static void setCurrentActivity(Activity activity) {
        // Each call replaces the reference, so only the last activity passed in is checked.
        currentActivity = new WeakReference<>(activity);
        showPendingUpdate();
    }

    /**
     * 应用启动后调用，延迟 6 秒后检查一次更新。
     * 只安排一次。
     */
    public static void scheduleUpdateCheck() {
        // A second call does nothing, even after the first check has finished.
        if (checkScheduled) {
            return;
        }
        checkScheduled = true;
        // checkForUpdate runs on the main thread whatever thread called this.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> checkForUpdate(), CHECK_DELAY_MS);
    }

    /**
     * 如果有待弹的更新，而且当前页面合适，就弹出来。
     * 启动页、注册页、播放页和 BackActivity 不弹。
     */
    private static void showPendingUpdate() {
        Activity activity = currentActivity.get();
        // Returning here leaves pendingUpdate in place, so a rejected activity keeps the update
        // queued for the next setCurrentActivity call.
        if (pendingUpdate == null
                || dialogShown
                || activity == null
                || activity.isFinishing()
                || activity instanceof SplashActivity
                || activity instanceof RegisterActivity
                || activity instanceof PlayActivity
                || activity instanceof BackActivity) {
            return;
        }
        UpdateResponse response = pendingUpdate;
        // The update is consumed and the one-time flag is set before the suppression check, so a
        // suppressed update is dropped for the rest of the process, not retried.
        pendingUpdate = null;
        dialogShown = true;
        if (UpdateDialog.shouldSuppressAutoPrompt(response)) {
            return;
        }
        try {
            new UpdateDialog(activity, response).show();
        } catch (Throwable error) {
            new StringBuilder().append("show update dialog failed: ").append(error);
        }
    }
}
