/*
 * Runs on the daemon thread started by checkUpdateOnError. It fetches update info and accepts it
 * only when its version code exceeds the installed one and its URL is http or https. An accepted
 * result is cached in SplashActivity.pendingUpdate, and UpdateResultCallback is posted to the UI
 * thread. Otherwise the task returns, logging a thrown fetch error or a result without a usable
 * newer version.
 */
package com.zenvaria.fairy.ui.splash;

import android.app.Activity;
import android.view.View;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.http.update.UpdateChecker;
import com.zenvaria.support.util.DiagLog;

import java.util.Locale;

/** 后台线程：查 OSS */
class UpdateCheckTask implements Runnable {
        final Activity activity;
        final View anchor;

        UpdateCheckTask(Activity activity, View anchor) {
            this.activity = activity;
            this.anchor = anchor;
        }

        @Override
        public void run() {
            UpdateResponse info = null;
            try {
                info = UpdateChecker.fetchUpdateInfo();
            } catch (Throwable t) {
                DiagLog.log("update", "启动出错时查 OSS 更新失败：" + t.getMessage());
            }
            if (info == null || info.getData() == null) return;
            String downloadUrl = info.getData().getUpdateUrl();
            int currentVersion = DeviceInfo.getInstance().getVersionCode();
            if (info.getData().getVersionCode() > currentVersion && downloadUrl != null
                    && downloadUrl.trim().toLowerCase(Locale.US).matches("^https?://.+")) {
                // 缓存 + 在 UI 线程显示按钮
                SplashActivity.pendingUpdate = info;
                DiagLog.log("update", "启动出错时查到新版本 " + info.getData().getVersionName());
                activity.runOnUiThread(new UpdateResultCallback(this, info));
                return;
            }
            DiagLog.log("update", "启动出错时查 OSS 更新：没有新版本");
        }
}
