/*
 * Tracks the outbound IP of the chosen API node in preferences and raises a one-shot warning when
 * the country changes or too many distinct IPs appear within 12 hours. checkLineIp rewrites the
 * last-IP record and the rolling history on every call with a valid IP, then may store a pending
 * warning in a volatile field and log it to DiagLog. showPendingDialog later takes that warning on
 * an Activity and builds a full-screen dialog in code. Exceptions in either path are swallowed, so
 * a failure only skips the check or the dialog.
 */
package com.zenvaria.fairy.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路 IP 变更监控。以上次记录的出口 IP、以及“近 12 小时内各不相同的 IP 列表”来比对：
 * <ul>
 *   <li>出口国家/地区不同 → 跨区（强警告）</li>
 *   <li>出现新的出口 IP，且 12 小时内不同出口 IP 超过阈值 → 警告</li>
 * </ul>
 * 触发后挂起一条提示，由 {@link #showPendingDialog} 弹出，并把变更写一条 warn 详情到诊断日志。
 */
public final class LineIpMonitor {

    /**
     * Holds the three node-info fields joined with '|', written on every check.
     */
    private static final String lastIpKey = "lineIpLast";
    private static final String histIpKey = "lineIpHist";   // "ip,ts;ip,ts;..."
    private static final long cacheWindowMillis = 12L * 3600 * 1000; // 12 小时
    private static final int alertThreshold = 5;            // 12 小时内超过该数量即告警
    /**
     * Cap on stored history entries; once the list exceeds 30, the earliest-stored entries are
     * dropped first.
     */
    private static final int maxHistorySize = 30;

    private LineIpMonitor() {
    }

    /**
     * 后台记录，挂起的警告由 {@link #showPendingDialog} 在前台弹。
     */
    public static void checkLineIp(int nodeIndex) {
        // Expects getNodeInfo to return at least three fields: the IP, a country code used by the
        // cross-region test, and a third field shown beside the country. A null array or empty IP
        // returns before any stored state changes.
        try {
            String[] cur = ApiNodeManager.getNodeInfo(nodeIndex);
            if (cur == null || TextUtils.isEmpty(cur[0])) {
                return;
            }
            // Comparisons use the trimmed IP, while the last-IP record below stores the untrimmed
            // value.
            String curIp = cur[0].trim();
            String lastRaw = SpUtils.getInstance().getStringOr(lastIpKey, "");
            // Overwritten before any comparison, so the next call compares against this node
            // whether or not a warning is raised.
            SpUtils.getInstance().putString(lastIpKey, cur[0] + "|" + cur[1] + "|" + cur[2]);

            // 更新“近 12 小时出口 IP 列表”
            long now = System.currentTimeMillis();
            List<String> ips = new ArrayList<String>();
            List<Long> ts = new ArrayList<Long>();
            boolean repeated = false;   // 当前 IP 是否在 12 小时内出现过（回切旧 IP）
            String histRaw = SpUtils.getInstance().getStringOr(histIpKey, "");
            if (!TextUtils.isEmpty(histRaw)) {
                // Each entry is split at its last comma; entries with no comma, an empty IP (comma
                // at index 0) or a non-numeric stamp are skipped.
                for (String part : histRaw.split(";")) {
                    int comma = part.lastIndexOf(',');
                    if (comma <= 0) {
                        continue;
                    }
                    String ip = part.substring(0, comma);
                    long stamp;
                    try {
                        stamp = Long.parseLong(part.substring(comma + 1));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // With now at 50,000,000 ms, a stamp of 6,000,000 is 44,000,000 ms old, past
                    // the 43,200,000 window, and is dropped; the second test also drops stamps
                    // more than 12 hours ahead.
                    if (now - stamp > cacheWindowMillis || stamp - now > cacheWindowMillis) {
                        continue; // 超 12 小时或时间异常，丢弃
                    }
                    // Removing the old entry keeps each IP at most once, which is what makes the
                    // list size a count of distinct IPs.
                    if (ip.equals(curIp)) {
                        repeated = true;
                        continue; // 后面会把本次 IP 以最新时间重新加入
                    }
                    ips.add(ip);
                    ts.add(stamp);
                }
            }
            // The current IP is always appended last with the current time, so trimming from index
            // 0 removes the earliest-stored entries.
            ips.add(curIp);
            ts.add(now);
            while (ips.size() > maxHistorySize) {
                ips.remove(0);
                ts.remove(0);
            }
            StringBuilder hb = new StringBuilder();
            for (int i = 0; i < ips.size(); i++) {
                if (hb.length() > 0) {
                    hb.append(';');
                }
                hb.append(ips.get(i)).append(',').append(ts.get(i));
            }
            SpUtils.getInstance().putString(histIpKey, hb.toString());
            // Counts the current IP too; e.g. five earlier distinct IPs plus a new one give 6,
            // which exceeds the threshold of 5.
            int ips12h = ips.size();

            // 国家变化：仅当有上次记录、双方都有国家代码且不同才算跨区
            String[] last = TextUtils.isEmpty(lastRaw) ? null : lastRaw.split("\\|", -1);
            boolean hasLast = last != null && last.length >= 3 && !TextUtils.isEmpty(last[0]);
            boolean crossed = hasLast && !TextUtils.isEmpty(last[1].trim()) && !TextUtils.isEmpty(cur[1].trim())
                    && !last[1].trim().equalsIgnoreCase(cur[1].trim());

            // 未跨区时，只有新出现的 IP 使数量超过阈值才告警
            if (!crossed && (repeated || ips12h <= alertThreshold)) {
                return;
            }
            // With no usable previous record the from text is "?"; both IPs go through
            // PublicIp.maskIp before display or logging.
            String fromStr = hasLast ? (formatLine(last) + "  " + PublicIp.maskIp(last[0])) : "?";
            String toStr = formatLine(cur) + "  " + PublicIp.maskIp(cur[0]);
            // The third element is empty for a cross-region change and the distinct-IP count
            // otherwise; a newer warning replaces one not yet shown.
            pendingWarning = new String[]{fromStr, toStr, crossed ? "" : String.valueOf(ips12h)};
            // The node number is logged 1-based, one more than the index passed in.
            DiagLog.reportError("warn", "line_ip_changed", (crossed ? "跨区" : ("12 小时内 " + ips12h + " 个不同 IP")) + "：" + fromStr + " → " + toStr,
                    null, DiagLog.mapOf("from", fromStr, "to", toStr, "ips12h", ips12h, "cross", crossed, "node", nodeIndex + 1), "line_ip_changed");
        } catch (Throwable ignore) {
        }
    }

    /**
     * Volatile so a warning written by the checking thread is visible to the thread that shows the
     * dialog.
     */
    private static volatile String[] pendingWarning;

    /**
     * 在 Activity 里弹出挂起的警告，弹出后即清除。
     */
    public static void showPendingDialog(Activity activity) {
        // Reads the field once into a local so the null check and the dialog use the same array.
        String[] w = pendingWarning;
        if (w == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Cleared before the dialog is built, so a failure while showing it drops this warning
        // rather than retrying it later.
        pendingWarning = null;
        try {
            showLineDialog(activity, w[0], w[1], w.length > 2 ? w[2] : null);
        } catch (Throwable ignore) {
        }
    }

    /** 一行文本：国家名 + 线路信息 */
    private static String formatLine(String[] info) {
        // The country name comes from PublicIp.toCountryName on the second field; when both
        // country and third field are blank the result is "?".
        String country = PublicIp.toCountryName(info[1]);
        String isp = info[2] == null ? "" : info[2].trim();
        String line = (country + " " + isp).trim();
        return line.length() > 0 ? line : "?";
    }

    /**
     * Builds the dialog entirely in code: a dimmed full-window root holding a centered rounded
     * panel 980 dp wide with a title, a message and one OK button, all sized through
     * ImageViewUtils.dpToPx.
     */
    private static void showLineDialog(Activity ctx, String fromInfo, String toInfo, String ips12hText) {
        final Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(ctx);
        // The 0x99 alpha dims whatever lies behind the panel.
        root.setBackgroundColor(0x99000000);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xF51C1F26, 24));
        panel.setPadding(ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(48),
                ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(44));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(980), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(panel, panelLp);

        TextView title = lineText(ctx, 40, 0xFFF5C451, true);
        title.setText(R.string.lineip_title);
        panel.addView(title);

        // 提示语作为居中副标题（ip 细节写进诊断日志，不在框内展示）
        TextView subtitle = lineText(ctx, 30, 0xE6FFFFFF, false);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setText(R.string.lineip_msg);
        subtitle.setLineSpacing(ImageViewUtils.dpToPx(8), 1.0f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = ImageViewUtils.dpToPx(28);
        panel.addView(subtitle, subLp);

        // 单个确定按钮，点击关闭提示框
        TextView ok = lineText(ctx, 30, ImageViewUtils.colorSurfaceHigh, true);
        ok.setText(R.string.lineip_ok);
        ok.setGravity(Gravity.CENTER);
        ok.setFocusable(true);
        ok.setClickable(true);
        ok.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 38));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(260),
                ImageViewUtils.dpToPx(76));
        okLp.topMargin = ImageViewUtils.dpToPx(40);
        panel.addView(ok, okLp);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.setContentView(root);
        // A transparent window stretched to match parent lets the root's dim layer cover the whole
        // screen instead of a default dialog frame.
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dlg.setCancelable(true);
        dlg.show();
        // Focus is requested after show so D-pad or keyboard focus lands on the OK button.
        ok.requestFocus();
    }

    private static TextView lineText(Context ctx, int sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setTextColor(color);
        // The size argument is converted from dp to pixels and set as px, so text scales with
        // density but ignores the system font-size setting.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sp));
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }
}
