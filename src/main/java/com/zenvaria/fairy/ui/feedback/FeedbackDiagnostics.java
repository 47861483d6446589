/*
 * Builds and uploads the feedback diagnostics. buildReport writes a plain-text summary covering
 * device, network, route, recent error and operations, the item being watched, playback, the
 * optional probe result and recent log lines, then redacts it and caps it at MAX_SUMMARY_CHARS.
 * reportSummary uploads that summary with the device hash. runNetworkTestQuietly produces the
 * probe that buildReport accepts, or null. The route line and the playback block each catch any
 * Throwable, so a failure there drops only that part. The class keeps no state of its own.
 */
package com.zenvaria.fairy.ui.feedback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.ui.setting.NetworkDialogs;
import com.zenvaria.fairy.util.NetProbe;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.zenvaria.support.util.DiagnosticUploader;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.UiErrorTracker;

import java.util.Locale;
import java.util.Map;

/**
 * 反馈诊断辅助: 诊断摘要、运营商名、提交前网络测试、上报摘要。
 */
final class FeedbackDiagnostics {

    /** 诊断摘要长度上限 */
    static final int MAX_SUMMARY_CHARS = 2000;

    private FeedbackDiagnostics() {
    }

    // ------------------------------------------------------------------
    // 诊断中心提示文案
    // ------------------------------------------------------------------

    static String getDiagnosticCenterHint(Context ctx) {
        return "详见 App 诊断中心";
    }

    // ------------------------------------------------------------------
    // 诊断摘要 (纯文本, ≤ [MAX_SUMMARY_CHARS] 字)
    // ------------------------------------------------------------------

    static String buildReport(Context ctx, FeedbackTarget target, NetProbe.ProbeReport probe) {
        DiagnosticInfoProvider dip = new DiagnosticInfoProvider(ctx);
        StringBuilder sb = new StringBuilder();
        // The device hash is the diagnostic number. The twelve-digit diag_id suffix is added only
        // when toTwelveDigitId returns a non-empty string.
        String diagId = DiagnosticInfoProvider.computeDeviceHash(ctx);
        sb.append("诊断编号 ").append(diagId);
        String numeric = FeedbackUtils.toTwelveDigitId(diagId);
        if (numeric.length() > 0) sb.append("（diag_id ").append(numeric).append('）');
        sb.append('\n');
        sb.append("版本 ").append("2.2.7.0").append(' ')
                .append("b40").append(" · ")
                .append(dip.getDeviceModel())
                .append(" · 安卓 ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT).append(")\n");

        // The public IP description follows the network type only when it is non-empty, so an
        // unknown IP leaves just the type.
        String netDesc = PublicIp.describe();
        sb.append("网络 ").append(dip.getNetworkType());
        if (netDesc.length() > 0) sb.append(" · ").append(netDesc);
        sb.append('\n');
        // The length is saved before the route line. If currentNodeLabel throws, setLength cuts
        // off the half-written prefix and the report continues without that line.
        int nodeLineStart = sb.length();
        try {
            sb.append("线路 ").append(NetworkDialogs.currentNodeLabel(ctx)).append('\n');
        } catch (Throwable ignored) {
            sb.setLength(nodeLineStart);
        }

        // Only an error message from the last ten minutes (10*60*1000 = 600000 ms) is included.
        String lastError = UiErrorTracker.getRecentMessage(10 * 60 * 1000L);
        if (lastError.length() > 0) {
            long age = UiErrorTracker.getMessageAgeMs();
            sb.append("最近提示 ").append(lastError);
            // A negative age is treated as unknown and left out. Under a minute reads as just now;
            // otherwise whole minutes are rounded down, e.g. 150000 ms gives 2 minutes.
            if (age >= 0L) {
                sb.append(age < 60_000L ? "（刚才）" : "（" + (age / 60_000L) + " 分钟前）");
            }
            sb.append('\n');
        }

        String trail = OperationLog.recentTrail(10);
        if (trail.length() > 0) {
            sb.append("最近操作 ").append(trail).append('\n');
        }

        // Type 1 writes a channel line, with a count prefix only when the count is positive and a
        // note when the target came from cache. Type 3 writes a replay line and type 2 an
        // on-demand line. A null target or any other type adds nothing.
        if (target != null && target.type == 1) {
            sb.append("频道 ").append(target.count > 0 ? target.count + " " : "")
                    .append(target.name).append(" (id ").append(target.id).append(")");
            if (target.fromCache) {
                sb.append("（频道列表没取到，上次看的）");
            }
            sb.append('\n');
        } else if (target != null && target.type == 3) {
            sb.append("回看 ").append(target.displayText());
            if (target.id >= 0) sb.append(" (id ").append(target.id).append(')');
            if (target.tag.length() > 0) sb.append(" · ").append(target.tag);
            if (target.region.length() > 0) sb.append(" · 播出 ").append(target.region);
            // index is the watched position in seconds, passed to formatDuration; a negative index
            // is omitted.
            if (target.index >= 0) sb.append(" · 看到 ").append(formatDuration(target.index));
            sb.append('\n');
        } else if (target != null && target.type == 2) {
            sb.append("点播 ").append(target.liveTitle);
            if (target.liveId >= 0) sb.append(" (id ").append(target.liveId).append(')');
            if (target.liveCover.length() > 0) sb.append(' ').append(target.liveCover);
            if (target.index >= 0) sb.append(" · 看到 ").append(formatDuration(target.index));
            sb.append('\n');
        }

        // Playback details come from DiagLog.baseExtras. A Throwable here stops the rest of this
        // block, but lines already appended stay.
        try {
            Map<String, Object> tk = DiagLog.baseExtras();
            Object u = tk.get("play_url");
            Object age = tk.get("play_age_s");
            Object p2p = tk.get("p2p");
            if (u != null) {
                sb.append("播放 ").append(u);
                if (age != null) sb.append(" · 已打开 ").append(age).append(" 秒");
                sb.append('\n');
            }
            if (p2p != null) sb.append("P2P ").append(p2p).append('\n');
            long kbps = DiagLog.getTrafficKbps();
            // A negative rate means unknown and is omitted.
            if (kbps >= 0) sb.append("最近网速 ").append(kbps).append(" KB/s\n");
        } catch (Throwable ignored) {
        }

        // Probe is null when the network test failed or was not run, and then the whole probe
        // section is skipped.
        if (probe != null) {
            sb.append("网络测试 ").append(probe.summarize()).append('\n');
            if (probe.verdict.length() > 0) {
                sb.append("结论 ").append(probe.verdict).append('\n');
            }
            if (probe.p2p.hasInfo()) {
                sb.append("P2P 库 ").append(probe.p2p.brief()).append('\n');
            }
        }

        String recentLog = DiagLog.recentLines(12);
        // Log lines are considered only while the report is under 1800 chars, which leaves room
        // for part of the tail.
        if (recentLog.trim().length() > 0 && sb.length() < 1800) {
            sb.append("最近记录：\n");
            String[] logLines = recentLog.split("\n");
            StringBuilder tail = new StringBuilder();
            // The loop walks from the last (newest) line backwards so the newest lines win when
            // space runs out, and inserting at index 0 keeps their order. Lines over 160 chars
            // become 160 plus an ellipsis. The loop stops at the first line that would pass the
            // cap, e.g. sb 1700 + tail 250 + a 60-char line + 1 = 2011 ends it.
            for (int li = logLines.length - 1; li >= 0; li--) {
                String ln = logLines[li];
                if (ln.length() > 160) ln = ln.substring(0, 160) + "…";
                if (sb.length() + tail.length() + ln.length() + 1 > MAX_SUMMARY_CHARS) break;
                tail.insert(0, ln + "\n");
            }
            sb.append(tail);
        }

        // 整条先脱敏, 再硬截, 保证发出去的不超 [MAX_SUMMARY_CHARS] 字.
        String result = DiagLog.redact(sb.toString().trim());
        if (result.length() > MAX_SUMMARY_CHARS) {
            result = result.substring(0, MAX_SUMMARY_CHARS);
        }
        return result;
    }

    /**
     * 取运营商名: 移动网络下读系统的运营商名, 取不到时用公网 IP 信息里的运营商.
     */
    static String getCarrierName(Context ctx) {
        // An empty name means nothing was found. Any Throwable while reading system services
        // leaves it empty, so the public IP ISP is used instead.
        String name = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            // Operator names are read only when the active network is mobile: the network operator
            // first, then the SIM operator if that sanitizes to empty. With Wi-Fi or no active
            // network it falls straight to PublicIp.isp.
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    name = FeedbackUtils.sanitizeIsp(tm.getNetworkOperatorName());
                    if (name.length() == 0) name = FeedbackUtils.sanitizeIsp(tm.getSimOperatorName());
                }
            }
        } catch (Throwable ignored) {
        }
        return name.length() == 0 ? FeedbackUtils.sanitizeIsp(PublicIp.isp) : name;
    }

    /** 把卡号尾四位之外全部打马赛克. */
    static String maskCardNumber(String cn) {
        // Null or fewer than 4 chars gives an empty string. Otherwise the result always uses the
        // four-group layout whatever the input length, e.g. 1234567890123456 becomes **** ****
        // **** 3456.
        if (cn == null || cn.length() < 4) return "";
        return "**** **** **** " + cn.substring(cn.length() - 4);
    }

    /**
     * 提交前测一次网络; 出错记日志并返回 null, 不阻断提交。
     */
    static NetProbe.ProbeReport runNetworkTestQuietly() {
        try {
            // Uses the MANUAL trigger. Any Throwable, not only exceptions, is caught, so the
            // submit path continues with a null probe.
            return NetProbe.runProbe(NetProbe.ProbeTrigger.MANUAL);
        } catch (Throwable t) {
            DiagLog.log("feedback", "提交前网络测试出错 " + DiagLog.describe(t));
            return null;
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, and shows hours only when nonzero: 3725
     * gives 1:02:05 and 125 gives 02:05. Locale.US keeps the digits ASCII.
     */
    static String formatDuration(int sec) {
        int h = sec / 3600;
        int m = (sec % 3600) / 60;
        int s = sec % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    static void reportSummary(Context ctx, String kind, String summary) {
        try {
            String diagId = DiagnosticInfoProvider.computeDeviceHash(ctx);
            // A null or empty summary sends no stack text; otherwise the summary is sent under a
            // heading.
            String stack = summary == null || summary.length() == 0 ? null : "【反馈诊断摘要】\n" + summary;
            // The message text and the extras both carry the twelve-digit diag_id, matching the
            // number shown at the top of the report.
            DiagnosticUploader.report("info", "feedback", "用户提交反馈：" + kind
                            + "（诊断编号 " + diagId + "，diag_id " + FeedbackUtils.toTwelveDigitId(diagId) + "）",
                    stack, DiagLog.mapOf(
                            "need", kind,
                            "diag_id", FeedbackUtils.toTwelveDigitId(diagId)),
                    null);
            // Called after each report. Any Throwable from the report or this call is logged and
            // swallowed, so submitting feedback is not interrupted.
            DiagnosticUploader.resetBackoffAndWake();
        } catch (Throwable t) {
            DiagLog.log("feedback", "上报反馈摘要失败 " + DiagLog.describe(t));
        }
    }
}
