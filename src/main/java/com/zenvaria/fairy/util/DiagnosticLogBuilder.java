/*
 * Assembles a plain-text diagnostic report, then gzips and encrypts it through LogEncryptor for
 * export under a timestamped file name. The report is a header of version, device, account, page
 * and recent-operation details, followed by the body from DiagLog.buildReport.
 * buildEncryptedReport calls buildReportText, which calls OperationLog.flushPendingKey before
 * building either part.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.os.Build;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断日志明文组装与加密导出。
 */
public final class DiagnosticLogBuilder {

    private DiagnosticLogBuilder() {
    }

    /**
     * 组装诊断报告并加密。
     *
     * @param appCtx     Context
     * @param curPage    当前页面
     * @param screenHint 当前屏幕提示（可 null）
     * @return 加密后的字节；null 表示加密过程异常
     */
    public static byte[] buildEncryptedReport(Context appCtx, String curPage, String screenHint) {
        // Returns null when compression or encryption throws, because compressAndEncrypt catches
        // every Throwable.
        return LogEncryptor.compressAndEncrypt(buildReportText(appCtx, curPage, screenHint));
    }

    /**
     * 文件名：{@code sunshine-log-MMdd-HHmm.qtlog}（已加密，文本/日志查看器无法直接读）。
     */
    public static String buildFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale; two exports within the same
        // minute get the same name.
        return "sunshine-log-"
                + new SimpleDateFormat("MMdd-HHmm", Locale.US).format(new Date())
                + ".qtlog";
    }

    /**
     * 完整报告：{@link #buildReportBody} 的信息头 + {@link DiagLog#buildReport} 的正文。
     */
    public static String buildReportText(Context appCtx, String curPage, String screenHint) {
        OperationLog.flushPendingKey();
        return buildReportBody(appCtx, curPage, screenHint)
                + "\n\n" + DiagLog.buildReport();
    }

    /**
     * 诊断信息头：版本 / 机型 / 诊断编号 / 账号 / MAC / 页面 / 屏幕提示 / 最近操作 / 导出时间。
     */
    public static String buildReportBody(Context appCtx, String curPage, String screenHint) {
        StringBuilder b = new StringBuilder();
        b.append("晴天TV 诊断日志（导出）\n");
        // The version name, version code and build tag are fixed literals here; only the package
        // name comes from the context.
        b.append("版本：").append("2.2.7.0")
                .append(" (").append(2270).append(", ")
                .append("b40").append(") ").append(appCtx.getPackageName()).append('\n');
        String model;
        // Guarded so a failing device-name lookup leaves the model blank instead of aborting the
        // whole report.
        try {
            model = AboutDialog.getDeviceName();
        } catch (Throwable ignored) {
            model = "";
        }
        b.append("机型：").append(model)
                .append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT).append(") · ")
                .append(FairyApplication.isPhone() ? "手机" : "电视")
                .append('\n');
        b.append("诊断编号：").append(DiagnosticInfoProvider.computeDeviceHash(appCtx)).append('\n');

        // 账号与 MAC 取不到时显示空
        String account;
        try {
            // The account line shows the stored accessToken value itself; an empty or missing
            // value prints the not-logged-in label.
            account = SpUtils.getInstance().getStringOr("accessToken", "");
        } catch (Throwable ignored) {
            account = "";
        }
        String mac;
        try {
            mac = DeviceIdUtils.getStoredAuthMac(appCtx);
        } catch (Throwable ignored) {
            mac = "";
        }
        b.append("账号：").append(account == null || account.length() == 0 ? "（未登录）" : account).append('\n');
        b.append("MAC：").append(mac == null ? "" : mac).append('\n');
        b.append("页面：").append(curPage == null ? "" : curPage).append('\n');
        // Newlines in the hint become spaces so the hint stays on a single header line.
        b.append("屏幕提示：").append(screenHint == null || screenHint.length() == 0 ? "（无）" : screenHint.replace('\n', ' ')).append('\n');

        String trail = OperationLog.recentTrail(10);
        if (trail.length() > 0) {
            b.append("最近操作：").append(trail).append('\n');
        }

        // No trailing newline here; buildReportText inserts the blank line that separates this
        // header from the body.
        b.append("导出时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return b.toString();
    }
}
