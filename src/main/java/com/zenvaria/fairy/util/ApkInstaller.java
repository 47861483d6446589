/*
 * Installs a downloaded APK and reports failure as short text rather than an exception. install
 * first calls ApkUtil.installApk. If that throws on Android 5.0 or later, it streams the file into
 * a PackageInstaller session and commits it, and the outcome is broadcast to ApkInstallReceiver
 * under INSTALL_RESULT_ACTION. Each failed attempt is reported through DiagLog with the device
 * model and SDK level, and the caller gets the describeThrowable text of the last failure.
 */
package com.zenvaria.fairy.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.zenvaria.support.util.DiagLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载完成的 APK 安装入口。
 * 先交给系统安装；失败时在 Android 5.0+ 上改用 {@link PackageInstaller} Session 安装。
 */
public final class ApkInstaller {

    static final String LOG_TAG = "update";

    /**
     * PackageInstaller 安装结果广播的 action，由 ApkInstallReceiver 接收。
     */
    public static final String INSTALL_RESULT_ACTION = "com.zenvaria.fairy.APK_INSTALL_RESULT";

    private ApkInstaller() {
    }

    /**
     * Builds "SimpleName: message", or just the simple name when the message is null, capped at
     * 160 characters. An IOException with message "disk full" gives "IOException: disk full", and
     * a null throwable gives an empty string.
     */
    static String describeThrowable(Throwable t) {
        if (t == null) return "";
        String msg = t.getMessage();
        String simpleName = t.getClass().getSimpleName();
        String s = simpleName + (msg != null ? ": " + msg : "");
        return s.length() > 160 ? s.substring(0, 160) : s;
    }

    /**
     * @return 安装调用失败的描述；成功返回 null。
     */
    public static String install(Context ctx, File file) {
        Context context = ctx.getApplicationContext();
        try {
            ApkUtil.installApk(file);
            return null;
        } catch (Throwable t) {
            DiagLog.reportError("warn", "update_install_failed",
                    "交给系统安装出错，改用 PackageInstaller", t,
                    DiagLog.mapOf(
                            "way", "intent",
                            "model", Build.MANUFACTURER + " " + Build.MODEL,
                            "sdk", Build.VERSION.SDK_INT),
                    "intent");
            // Below Android 5.0 the session API is not available, so the first error is returned
            // as it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return describeThrowable(t);
            }
            try {
                installWithPackageInstaller(context, file);
                DiagLog.log(LOG_TAG, "已用 PackageInstaller 提交安装（等系统确认界面）");
                // Success here only means the session was committed; the real install result
                // arrives later through the broadcast.
                return null;
            } catch (Throwable t2) {
                // The first error is attached as "first", so the report shows why both paths
                // failed.
                DiagLog.reportError("warn", "update_install_failed",
                        "PackageInstaller 也装不了", t2,
                        DiagLog.mapOf(
                                "way", "session",
                                "model", Build.MANUFACTURER + " " + Build.MODEL,
                                "sdk", Build.VERSION.SDK_INT,
                                "first", describeThrowable(t)),
                        "session");
                return describeThrowable(t2);
            }
        }
    }

    /**
     * Copies the file into a full-install session limited to this app's own package name, then
     * commits it. On any failure the session is abandoned before the exception is rethrown, and
     * the session is closed in every case.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void installWithPackageInstaller(Context ctx, File file) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        params.setSize(file.length());
        int sessionId = pi.createSession(params);
        PackageInstaller.Session session = pi.openSession(sessionId);
        try {
            OutputStream out = session.openWrite("base.apk", 0, file.length());
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // fsync forces the written bytes to storage before the stream is closed and the
                // session committed.
                session.fsync(out);
            } finally {
                try { in.close(); } catch (Exception ignore) {}
                // Both streams are closed before commit because a session cannot be committed
                // while a write stream is still open.
                out.close();
            }
            // Android 12+ 需显式指定可变性：系统要把安装状态填进 Intent，故用 FLAG_MUTABLE。
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The session id is the request code, so each session gets its own PendingIntent
            // instead of sharing one through FLAG_UPDATE_CURRENT.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, sessionId,
                    new Intent(ctx, ApkInstallReceiver.class).setAction(INSTALL_RESULT_ACTION),
                    flags);
            session.commit(pending.getIntentSender());
        } catch (Throwable t) {
            try { session.abandon(); } catch (Throwable ignore) {}
            throw t;
        } finally {
            session.close();
        }
    }

}
