/*
 * Handles the result broadcast of a PackageInstaller session according to its EXTRA_STATUS. A
 * pending-user-action status starts the system confirmation activity carried in EXTRA_INTENT.
 * Success is only logged. Any other status, or a failure to start the confirmation, goes to
 * reportInstallFailure, which reports it through DiagLog and shows a long toast unless the user
 * aborted.
 */
package com.zenvaria.fairy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

/**
 * PackageInstaller Session 的结果都回到这里。
 * 通常是 STATUS_PENDING_USER_ACTION，带一个系统确认界面，我们再弹一次。
 */
public class ApkInstallReceiver extends BroadcastReceiver {

    /**
     * Every failure is reported, an abort included, before the toast is decided. With a null
     * detail, info is just "status -999"; otherwise the detail is appended after a space.
     */
    private static void reportInstallFailure(Context context, int status, String detail) {
        String info = "status " + status + (detail == null ? "" : " " + detail);
        DiagLog.reportError("warn", "update_install_failed",
                "PackageInstaller 没装上：" + info, null,
                DiagLog.mapOf("way", "session_result", "status", status,
                        "model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL,
                        "sdk", android.os.Build.VERSION.SDK_INT),
                "session_result");
        // 用户主动取消（STATUS_FAILURE_ABORTED）不打扰。
        if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED) {
            return;
        }
        // Errors from the toast are swallowed so they cannot escape onReceive.
        try {
            ToastCompat.makeToast(context,
                    context.getString(R.string.dialog_update_install_failed, info), Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // PackageInstaller exists from API 21, so older devices and null intents are ignored.
        if (Build.VERSION.SDK_INT < 21 || intent == null) {
            return;
        }
        // -999 is used when EXTRA_STATUS is missing; it matches no handled code and so is reported
        // as a failure.
        int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -999);
        String message = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                reportInstallFailure(context, status, "没有确认界面");
                return;
            }
            try {
                // The receiver's context is not an Activity, and starting an activity from such a
                // context needs FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
                DiagLog.log("update", "PackageInstaller：打开系统确认界面");
            } catch (Throwable throwable) {
                reportInstallFailure(context, status, ApkInstaller.describeThrowable(throwable));
            }
        } else if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            DiagLog.log("update", "PackageInstaller：安装成功");
        } else {
            reportInstallFailure(context, status, message);
        }
    }
}
