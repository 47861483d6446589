/*
 * Builds the settings-screen choice dialogs for the API node and the DNS resolver, and the summary
 * strings shown on their rows. Each show method lays out a flat array of titles and subtitles,
 * preselects the row for the current mode, shows a ChoiceDialog, then starts a worker thread. That
 * thread measures latency and posts the results back to the UI thread, which rewrites subtitles
 * only while the dialog is still showing. Selection callbacks store the new mode in
 * ApiNodeManager/ServerUrls or AppDns, show a toast and run the caller's afterChange so it can
 * refresh its row summary.
 */
package com.zenvaria.fairy.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.dialog.DnsInputDialog;
import com.zenvaria.fairy.ui.dialog.ServerConfigDialog;
import com.zenvaria.support.request.net.AppDns;
import com.zenvaria.support.request.net.DnsPresets;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import java.util.List;

/**
 * "设置"页里节点/DNS 的选择弹窗，以及标题行摘要。
 */
public final class NetworkDialogs {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NetworkDialogs() {}

    // ---------- 节点 ----------

    /** 按序号给节点用户友好的名字。 */
    private static final int[] nodeNameIds = {
            R.string.node_name_1, R.string.node_name_2, R.string.node_name_3,
            R.string.node_name_4, R.string.node_name_5,
    };

    /**
     * Indexes 0 to 4 use the fixed names. Any other index, including negative ones, falls through
     * to node_name_n with index + 1: index 5 gives number 6, and index -1 gives 0.
     */
    public static String nodeName(Context ctx, int index) {
        if (index >= 0 && index < nodeNameIds.length) return ctx.getString(nodeNameIds[index]);
        return ctx.getString(R.string.node_name_n, index + 1); // 超出预置数量时的兜底，避免 IndexOutOfBounds
    }

    /** 当前节点的标题行摘要（"节点自适应 · 节点 N" / 固定节点名 / 自定义地址）。 */
    public static String currentNodeLabel(Context ctx) {
        // A custom server address overrides the node mode entirely, so the summary ignores
        // whichever node is current.
        if (ServerUrls.hasCustomServer()) return ctx.getString(R.string.node_value_custom_server);
        int mode = ApiNodeManager.getNodeMode();
        // The current node is named in both modes. In auto mode (-1) it is wrapped in
        // node_value_auto as the node auto-selection is using.
        String name = nodeName(ctx, ApiNodeManager.getCurrentNode());
        // 节点模式 -1 表示自适应
        return mode == -1
                ? ctx.getString(R.string.node_value_auto, name) : name;
    }

    /**
     * Restarting goes through ServerConfigDialog.restart, so node changes and server-config
     * changes restart the app the same way.
     */
    private static void restartApp(Activity activity) {
        ServerConfigDialog.restart(activity);
    }

    /**
     * Row layout: row 0 is auto, rows 1..nodes are the fixed nodes, and row nodes + 1 is the
     * custom server. For example, with nodes = 3 the arrays hold 5 entries and customIndex is 4.
     */
    public static void showNodeDialog(final Activity activity, final Runnable afterChange) {
        final int nodes = ApiNodeManager.getNodeCount();
        final int customIndex = nodes + 1;
        // Captured when the dialog opens. onNodeSelected decides whether to clear the custom
        // address and restart from this snapshot, not from a fresh read.
        final boolean hasCustom = ServerUrls.hasCustomServer();
        final String[] titles = new String[nodes + 2];
        final String[] subs = new String[nodes + 2];

        titles[0] = activity.getString(R.string.node_auto);
        subs[0] = activity.getString(R.string.node_auto_sub,
                nodeName(activity, ApiNodeManager.getCurrentNode()));
        for (int i = 0; i < nodes; i++) {
            titles[i + 1] = nodeName(activity, i);
            // Each node starts with a "testing" subtitle, which testNodes replaces with a latency
            // or "unavailable".
            subs[i + 1] = activity.getString(R.string.net_testing);
        }
        titles[customIndex] = activity.getString(R.string.node_custom_server);
        subs[customIndex] = hasCustom
                ? ServerUrls.getCustomServerBase()
                : activity.getString(R.string.node_custom_server_sub);
        // Maps the stored mode to a row. The custom server wins, mode -1 goes to row 0, and mode m
        // goes to row m + 1; for example, mode 2 preselects row 3.
        int selected = hasCustom ? customIndex
                : (ApiNodeManager.getNodeMode() == -1 ? 0 : ApiNodeManager.getNodeMode() + 1);

        final ChoiceDialog d = new ChoiceDialog(activity,
                activity.getString(R.string.setting2_api_node),
                hasCustom ? activity.getString(R.string.node_custom_server_note)
                        : activity.getString(R.string.node_dialog_sub),
                titles, subs, selected,
                index -> onNodeSelected(customIndex, activity, hasCustom, afterChange, index));
        d.setCurrentIndex(customIndex);
        d.show();

        // The probe runs on its own named thread so network tests never block the UI thread. The
        // thread keeps references to the activity and dialog until it finishes.
        new Thread(() -> testNodes(activity, d, nodes), "node-dialog-test").start();
    }

    /** 选中某个节点后落定：自定义项弹窗；否则切换节点，已有自定义地址时清掉并重启。 */
    private static void onNodeSelected(int customIndex, Activity activity, boolean hasCustom,
                                       Runnable afterChange, int index) {
        // The custom row only opens ServerConfigDialog. The node mode, toast and afterChange are
        // left to whatever that dialog does.
        if (index == customIndex) {
            new ServerConfigDialog(activity).show();
            return;
        }
        // This is the inverse of the preselect mapping: row 0 becomes -1 (auto), and row r becomes
        // node r - 1, so row 3 becomes node 2.
        int mode = index == 0 ? -1 : index - 1;
        ApiNodeManager.setNodeMode(mode);
        // The new node mode is already stored at this point. The app restarts 600 ms after the
        // toast so the toast has time to appear, and afterChange is not run on this path.
        if (hasCustom) {
            // 已设置自定义地址时：清掉自定义地址并重启。
            ServerUrls.setCustomServerBase(null);
            ToastCompat.makeToast(activity.getApplicationContext(), R.string.server_saved_restart, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> restartApp(activity), 600);
            return;
        }
        // Choosing auto schedules a startup test so auto-selection has fresh measurements. A fixed
        // node skips it.
        if (mode == -1) ApiNodeManager.scheduleStartupTest(0);
        ToastCompat.makeToast(activity.getApplicationContext(), R.string.net_changed, Toast.LENGTH_SHORT).show();
        if (afterChange != null) afterChange.run();
    }

    /** 后台探测各节点 + "自适应"板块的参考节点；探完把结果刷回对话框。 */
    private static void testNodes(Activity activity, ChoiceDialog d, int nodes) {
        // Blocks this worker thread for the whole probe. The ranking is applied before the UI
        // post, so the auto row below reads getCurrentNode after the ranking has been applied.
        long[] lat = ApiNodeManager.testAllNodes();
        ApiNodeManager.applyNodeRanking(lat);
        activity.runOnUiThread(() -> {
            // The user may have closed the dialog during the probe; writing to a dismissed dialog
            // is skipped.
            if (!d.isShowing()) return;
            // lat[i] belongs to node i, which is row i + 1. A negative value renders as
            // "unavailable" through latencyLabel.
            for (int i = 0; i < nodes; i++) d.setItemSubtitle(i + 1, latencyLabel(activity, lat[i]));
            d.setItemSubtitle(0, activity.getString(R.string.node_auto_sub,
                    nodeName(activity, ApiNodeManager.getCurrentNode())));
        });
    }

    // ---------- DNS ----------

    public static String dnsModeLabel(Context ctx) {
        // The stored mode is "system", "auto", "custom", or a preset id. A preset id falls through
        // to dnsDisplayName.
        AppDns dns = AppDns.get();
        String mode = dns.getMode();
        if ("system".equals(mode)) return ctx.getString(R.string.dns_system);
        if ("auto".equals(mode)) {
            // An empty auto pick means no measured winner yet, so only the short auto label is
            // shown, without a resolver name.
            String pick = dns.getAutoPick();
            return pick.isEmpty()
                    ? ctx.getString(R.string.dns_auto_short)
                    : ctx.getString(R.string.dns_value_auto, dnsDisplayName(ctx, pick));
        }
        if ("custom".equals(mode)) return ctx.getString(R.string.dns_custom);
        return dnsDisplayName(ctx, mode);
    }

    /** "自动选择"板块的副标题：实测最快的解析名。 */
    private static String getAutoDnsSummary(Context ctx) {
        AppDns dns = AppDns.get();
        // Same empty-pick rule as dnsModeLabel, but it yields the longer subtitle text for row 1
        // of the dialog.
        String pick = dns.getAutoPick();
        return pick.isEmpty()
                ? ctx.getString(R.string.dns_auto_sub_none)
                : ctx.getString(R.string.dns_auto_sub_pick, dnsDisplayName(ctx, pick));
    }

    /** DNS 预设的分组标签（国内/国际 × 普通/DoH）。 */
    private static String presetLabel(Context ctx, DnsPresets.Preset p) {
        // Two flags give four groups: international or domestic, each plain or DoH.
        if (p.intl) return ctx.getString(p.doh ? R.string.dns_group_intl_doh : R.string.dns_group_intl_plain);
        return ctx.getString(p.doh ? R.string.dns_group_cn_doh : R.string.dns_group_cn_plain);
    }

    /**
     * Maps known preset ids to localized names. Null yields "", and an unlisted id is returned
     * unchanged, so a new preset still shows a readable label.
     */
    static String dnsDisplayName(Context ctx, String id) {
        if (id == null) return "";
        switch (id) {
            case "ali": return ctx.getString(R.string.dns_name_ali);
            case "tencent": return ctx.getString(R.string.dns_name_tencent);
            case "114": return ctx.getString(R.string.dns_name_114);
            case "360_doh": return ctx.getString(R.string.dns_name_360_doh);
            case "ali_doh": return ctx.getString(R.string.dns_name_ali_doh);
            case "tencent_doh": return ctx.getString(R.string.dns_name_tencent_doh);
            case "baidu": return ctx.getString(R.string.dns_name_baidu);
            case "google": return ctx.getString(R.string.dns_name_google);
            case "cloudflare": return ctx.getString(R.string.dns_name_cloudflare);
            case "cloudflare_doh": return ctx.getString(R.string.dns_name_cloudflare_doh);
            case "quad9": return ctx.getString(R.string.dns_name_quad9);
            case "google_doh": return ctx.getString(R.string.dns_name_google_doh);
            case "quad9_doh": return ctx.getString(R.string.dns_name_quad9_doh);
            default: return id;
        }
    }

    public static void showDnsDialog(final Activity activity, final Runnable afterChange) {
        final AppDns dns = AppDns.get();
        final DnsPresets.Preset[] presets = DnsPresets.ALL;
        // Rows 0 and 1 precede the presets, so custom sits at 2 + presets.length. For example, 4
        // presets put custom at row 6, and the arrays hold 7 entries.
        final int customIndex = 2 + presets.length;
        // 平铺：[0] 系统 / [1] 自动选择 / [2..n] 厂商预设 / [last] 自定义。
        // [1] 的副标题写动态摘要（实测最快的解析名）。
        final String[] titles = new String[customIndex + 1];
        final String[] subs = new String[customIndex + 1];

        titles[0] = activity.getString(R.string.dns_system);
        subs[0] = activity.getString(R.string.dns_system_sub);

        titles[1] = activity.getString(R.string.dns_auto);
        subs[1] = getAutoDnsSummary(activity);

        for (int i = 0; i < presets.length; i++) {
            // 主标题放名称，副标题为"分组 · 测速状态"。
            titles[2 + i] = dnsDisplayName(activity, presets[i].id);
            // The "group · testing" subtitle is later rewritten as "group · latency" by
            // updateDnsDialogItems.
            subs[2 + i] = presetLabel(activity, presets[i]) + " · "
                    + activity.getString(R.string.net_testing);
        }

        titles[customIndex] = activity.getString(R.string.dns_custom);
        String custom = dns.getCustom();
        // An empty stored custom value means no custom DNS is configured. The same empty string
        // later stops the custom row from being tested.
        subs[customIndex] = custom.isEmpty()
                ? activity.getString(R.string.dns_custom_sub_empty) : custom;

        String mode = dns.getMode();
        int selected;
        // Preselects a row. Any other mode scans the presets without breaking, so the last
        // matching id wins. A mode matching no preset, such as "system", stays on row 0.
        if ("auto".equals(mode)) selected = 1;
        else if ("custom".equals(mode)) selected = customIndex;
        else {
            selected = 0;
            for (int i = 0; i < presets.length; i++) {
                if (presets[i].id.equals(mode)) { selected = 2 + i; }
            }
        }

        final ChoiceDialog d = new ChoiceDialog(activity,
                activity.getString(R.string.setting2_dns),
                activity.getString(R.string.dns_dialog_sub),
                titles, subs, selected,
                index -> onDnsSelected(customIndex, activity, dns, afterChange, presets, index));
        d.setCurrentIndex(customIndex);
        d.show();

        // custom is the value read at open time. The worker tests it, and the result is written to
        // the custom row only if it was non-empty then.
        new Thread(() -> testDnsServers(dns, custom, activity, d, presets, customIndex), "dns-dialog-test").start();
    }

    /** 选中 DNS 项后落定：自定义弹输入框，其余项直接切换模式。 */
    private static void onDnsSelected(int customIndex, Activity activity, AppDns dns,
                                       Runnable afterChange, DnsPresets.Preset[] presets, int index) {
        // The custom row changes nothing by itself. The mode switches only when DnsInputDialog
        // calls back into applyCustomDns with a value.
        if (index == customIndex) {
            new DnsInputDialog(activity, value -> applyCustomDns(dns, activity, afterChange, value)).show();
            return;
        }
        if (index == 0) dns.setMode("system", null);
        else if (index == 1) dns.setMode("auto", null);
        else dns.setMode(presets[index - 2].id, null);
        ToastCompat.makeToast(activity.getApplicationContext(), R.string.net_changed, Toast.LENGTH_SHORT).show();
        if (afterChange != null) afterChange.run();
    }

    /** 自定义 DNS 输入框点保存后的回调：切到自定义模式、提示、刷标题。 */
    private static void applyCustomDns(AppDns dns, Activity activity, Runnable afterChange, String host) {
        // The host is stored with the mode in one call, so custom mode and its address are set
        // together.
        dns.setMode("custom", host);
        ToastCompat.makeToast(activity.getApplicationContext(), R.string.net_changed, Toast.LENGTH_SHORT).show();
        if (afterChange != null) afterChange.run();
    }

    /** 后台测解析速度，再刷副标题；自动模式下一并应用测速结果。 */
    private static void testDnsServers(AppDns dns, String custom, Activity activity, ChoiceDialog d,
                                        DnsPresets.Preset[] presets, int customIndex) {
        // Runs on the worker thread. updateDnsDialogItems pairs rows.get(i) with presets[i] by
        // position.
        List<AppDns.TestResult> rows = dns.testAll(AppDns.presetIds());
        // In auto mode the fresh results are applied, which can change the auto pick shown in row
        // 1 after the UI post.
        if ("auto".equals(dns.getMode())) dns.applyAutoResults(rows);
        // Long.MIN_VALUE marks "no custom DNS configured" and tells the UI step to leave the
        // custom row alone. Any other value is rendered by latencyLabel.
        long customLatency = custom.isEmpty() ? Long.MIN_VALUE : dns.test(dns.resolverFor("custom"));
        activity.runOnUiThread(() -> updateDnsDialogItems(d, presets, rows, activity, customLatency, customIndex, custom));
    }

    /** 用测速结果刷新弹框副标题；未配置自定义 DNS（customLatency == MIN_VALUE）时不更新该行。 */
    private static void updateDnsDialogItems(ChoiceDialog d, DnsPresets.Preset[] presets,
                                              List<AppDns.TestResult> rows, Activity activity,
                                              long customLatency, int customIndex, String custom) {
        if (!d.isShowing()) return;
        // Bounded by both sizes, so if there are fewer results than presets, the remaining rows
        // keep their "testing" subtitle.
        for (int i = 0; i < presets.length && i < rows.size(); i++) {
            d.setItemSubtitle(2 + i, presetLabel(activity, presets[i])
                    + " · " + latencyLabel(activity, rows.get(i).ms));
        }
        // Re-read after applyAutoResults, so the auto row shows the pick that results from this
        // test.
        d.setItemSubtitle(1, getAutoDnsSummary(activity));
        if (customLatency != Long.MIN_VALUE) {
            d.setItemSubtitle(customIndex, custom + " · " + latencyLabel(activity, customLatency));
        }
    }


    /**
     * Negative latency means the test failed and shows "unavailable". Otherwise the milliseconds
     * are cast to int for the format, so 42 renders as 42 ms.
     */
    static String latencyLabel(Context ctx, long latencyMs) {
        return latencyMs < 0
                ? ctx.getString(R.string.net_unavailable)
                : ctx.getString(R.string.net_ms, (int) latencyMs);
    }
}
