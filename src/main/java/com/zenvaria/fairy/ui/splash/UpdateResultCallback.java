/*
 * Runs on the UI thread after UpdateCheckTask finds a newer version, handing that task's activity
 * and anchor, with the result, to SplashActivity.addUpdateButton.
 */
package com.zenvaria.fairy.ui.splash;

import com.zenvaria.dal.http.response.UpdateResponse;

/** UI 线程回调：展示升级按钮 */
class UpdateResultCallback implements Runnable {
        final UpdateCheckTask owner;
        final UpdateResponse info;

        UpdateResultCallback(UpdateCheckTask task, UpdateResponse response) {
            owner = task;
            info = response;
        }

        @Override
        public void run() {
            UpdateCheckTask task = owner;
            SplashActivity.addUpdateButton(task.activity, task.anchor, info);
        }
    }
