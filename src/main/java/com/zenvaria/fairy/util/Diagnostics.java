/*
 * Builds a plain-text self-check report on how this device reaches the P2P service, and sends a
 * delayed startup report. buildDiagnosticReport runs its checks in a fixed order, and every report
 * line goes through appendLine. appendLine writes the line to the diagnostic log, to the returned
 * text and to an optional listener. getListenAddress and findPortOwners both parse the kernel TCP
 * tables at /proc/net/tcp and tcp6; listP2pApps relies on hasP2pLibrary. logAppStart and
 * scheduleAppStartReport reuse getAbiList and getListenAddress for a startup log line and a
 * one-time startup event. The class keeps no mutable state of its own; every member is static.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.drarilin.android.ForceTV;
import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.p2p.P2pManager;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.DiagnosticUploader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 诊断／自检：把本机的 P2P 接入情况整理成一份纯文本报告。
 */
public final class Diagnostics {

    /** 按行输出诊断文字的回调。 */
    public interface DiagnosticListener {
        /**
         * Called once per report line, in report order; anything it throws is swallowed by
         * appendLine, so a faulty listener cannot cut the report short.
         */
        void onLine(String line);
    }

    private Diagnostics() {
    }

    /** 这台机器支持的 ABI 列表。 */
    private static String getAbiList() {
        // On API 21 and later, joins SUPPORTED_ABIS with plain commas, for example
        // "arm64-v8a,armeabi-v7a"; older or empty cases fall back to the single legacy CPU_ABI
        // value.
        if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String a : Build.SUPPORTED_ABIS) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(a);
            }
            return sb.toString();
        }
        return Build.CPU_ABI;
    }

    /**
     * 列出本机其它带 libforcetv.so 的非系统 app，格式为「名称(包名)」。
     */
    public static List<String> listP2pApps(Context ctx) {
        // The result may mix found apps with one trailing failure entry, because entries added
        // before an exception are kept.
        List<String> result = new ArrayList<String>();
        try {
            PackageManager pm = ctx.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            for (ApplicationInfo ai : apps) {
                if (ai == null) {
                    continue;
                }
                // Skips this app itself and system apps, so only other user-installed packages are
                // listed.
                if (ctx.getPackageName().equals(ai.packageName)) {
                    continue;
                }
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                if (hasP2pLibrary(ai)) {
                    String label;
                    try {
                        label = String.valueOf(pm.getApplicationLabel(ai));
                    } catch (Throwable ignore) {
                        // A label lookup failure still lists the package, just as "(package.name)"
                        // with an empty label.
                        label = "";
                    }
                    result.add(label + "(" + ai.packageName + ")");
                }
            }
        } catch (Throwable e) {
            result.add("读取失败 " + DiagLog.describe(e));
        }
        return result;
    }

    /** 这个包是否带 libforcetv.so（先看 nativeLibraryDir，再扫 APK entries）。 */
    private static boolean hasP2pLibrary(ApplicationInfo ai) {
        // 1) 安装后 nativeLibraryDir 下的 .so
        try {
            // The unpacked native library directory is checked first because it needs no archive
            // scan; any error here falls through to the APK scan.
            if (ai.nativeLibraryDir != null) {
                java.io.File f = new java.io.File(ai.nativeLibraryDir, "libforcetv.so");
                if (f.exists()) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }
        // 2) APK 内 lib/*/libforcetv.so
        ZipFile zf = null;
        try {
            if (ai.sourceDir == null) {
                return false;
            }
            zf = new ZipFile(ai.sourceDir);
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                // Matches the library under any ABI folder, for example
                // "lib/arm64-v8a/libforcetv.so"; the first hit returns at once and the finally
                // block still closes the archive.
                if (n.startsWith("lib/") && n.endsWith("/libforcetv.so")) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignore) {
            return false;
        } finally {
            try {
                if (zf != null) {
                    zf.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /** 把多行拼起来，中文逗号分隔。 */
    private static String joinLines(List<String> lines) {
        // Uses a full-width comma to match the rest of the Chinese report; an empty list yields an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (sb.length() > 0) {
                sb.append('，');
            }
            sb.append(l);
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder out, DiagnosticListener listener, String line) {
        // The order is log first, then the returned text, then the listener, so the log and the
        // report keep the line even if the listener fails.
        DiagLog.log("diag", line);
        out.append(line).append('\n');
        if (listener != null) {
            try {
                listener.onLine(line);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 解析 /proc/net/tcp 和 /proc/net/tcp6，返回端口的监听范围：
     * "all"=全网卡 / "local"=仅回环 / "none"=没监听 / 其它=具体 IP / null=读不到端口表。
     */
    public static String getListenAddress(int port) {
        // IPv4 is read before IPv6, and a file that cannot be opened is skipped rather than ending
        // the search.
        String[] files = {"/proc/net/tcp", "/proc/net/tcp6"};
        boolean parsed = false;
        String best = null;
        for (int f = 0; f < files.length; f++) {
            java.io.BufferedReader br = null;
            try {
                br = new java.io.BufferedReader(new java.io.FileReader(files[f]));
                // Set as soon as one table opens, so the result is "none" rather than null when
                // the tables are readable but nothing matches.
                parsed = true;
                String line;
                while ((line = br.readLine()) != null) {
                    // In these tables, column 1 is the local "HEXIP:HEXPORT" address and column 3
                    // is the socket state.
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 4) {
                        continue;
                    }
                    if (!"0A".equals(cols[3])) {
                        continue;    // 不是 LISTEN
                    }
                    int colon = cols[1].lastIndexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    int p;
                    try {
                        // The port is hex, so a local address ending in ":26B2" parses to 9906.
                        p = Integer.parseInt(cols[1].substring(colon + 1), 16);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (p != port) {
                        continue;
                    }
                    String ip = cols[1].substring(0, colon).toUpperCase(Locale.US);
                    String desc;
                    // An all-zero address in either table means the socket is bound to every
                    // interface.
                    if (ip.matches("0+")) {
                        desc = "all";        // 全网卡
                    } else if (ip.equals("0100007F") || ip.endsWith("FFFF00000100007F") || ip.equals("00000000000000000000000001000000")) {
                        desc = "local";      // 仅回环
                    } else {
                        desc = ip;
                    }
                    // The first matching socket sets the result, and a later "all" match replaces
                    // it, so listening on every interface wins over a narrower bind found earlier.
                    if (best == null || "all".equals(desc)) {
                        best = desc;
                    }
                }
            } catch (Throwable ignore) {
                // 这个文件读失败就继续下一个文件
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        if (!parsed) {
            return null;
        }
        return best != null ? best : "none";
    }

    /** 把 {@link #getListenAddress(int)} 的返回值转成给人看的文字。 */
    public static String describeListenAddress(String listen) {
        // Maps each of getListenAddress's special values to a phrase; a specific hex IP is shown
        // as it stands.
        if (listen == null) {
            return "读不到端口表";
        }
        switch (listen) {
            case "all":
                return "所有网卡（局域网里别的设备也能连）";
            case "local":
                return "只本机（127.0.0.1）";
            case "none":
                return "没在监听";
            default:
                return listen;
        }
    }

    /** 在诊断日志里写一条启动标记。 */
    public static void logAppStart(Context ctx) {
        try {
            // Any failure, such as a missing device name, is swallowed so startup logging can
            // never break app launch.
            DiagLog.log("diag", "======== 启动 2.2.7.0 (2270, b40) " + ctx.getPackageName() + " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") | " + AboutDialog.getDeviceName() + " | " + Diagnostics.getAbiList() + " | targetSdk " + ctx.getApplicationInfo().targetSdkVersion);
        } catch (Throwable ignore) {
        }
    }

    /** 从 URL 里取最后一个冒号后的端口，取不出就用 9906。 */
    private static int parsePort(String url) {
        try {
            return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        } catch (Throwable e) {
            return ForceTV.PORT;
        }
    }

    /**
     * 延迟 8 秒后在主线程上报一条 app_start 事件。
     */
    public static void scheduleAppStartReport(final Context ctx) {
        // Posted to the main looper, so the callback runs on the UI thread 8000 ms after this
        // call, whichever thread scheduled it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The event is only built and sent when reportOnce returns true for this key.
                    if (!DiagnosticUploader.reportOnce("app_start_2270")) {
                        return;
                    }
                    java.util.Map<String, Object> stats = DiagLog.mapOf(
                            "package", ctx.getPackageName(),
                            "abi", Diagnostics.getAbiList(),
                            "target_sdk", ctx.getApplicationInfo().targetSdkVersion,
                            "auth_role", AuthRole.isSubAccount() ? "sub" : "main",
                            "direct_net", NetworkProxyBinder.isProxyEnabled(ctx),
                            "p2p_proc", P2pManager.getStatus(),
                            "p2p_listen", String.valueOf(Diagnostics.getListenAddress(ForceTV.PORT)));
                    String isp = PublicIp.describe();
                    // The isp entry is added only when PublicIp has something to describe, so the
                    // map never carries an empty isp value.
                    if (isp.length() > 0) {
                        stats.put("isp", isp);
                    }
                    DiagLog.reportError(
                            "info",
                            "app_start",
                            "启动 2.2.7.0 " + ctx.getPackageName(),
                            null,
                            stats,
                            null);
                } catch (Throwable ignore) {
                }
            }
        }, 8000L);
    }

    /**
     * 逐项跑诊断并拼成一份报告；每一行同时写日志并回调给 listener。
     */
    public static String buildDiagnosticReport(Context ctx, DiagnosticListener listener) {
        StringBuilder sb = new StringBuilder();
        appendLine(sb, listener, "==== 诊断开始 2.2.7.0 (2270)");
        // Device details share one try block, so one failure skips the remaining device lines and
        // adds a single failure line in their place.
        try {
            appendLine(sb, listener, "包名 " + ctx.getPackageName() + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") · " + AboutDialog.getDeviceName() + " · " + getAbiList());
            // 授权码 / MAC 只显示打码后的值
            String tok = SpUtils.getInstance().getStringOr("accessToken", "");
            appendLine(sb, listener, "授权码 " + DiagLog.maskKey(tok) + " · MAC " + DiagLog.maskKey(DeviceIdUtils.getStoredAuthMac(ctx)));
            appendLine(sb, listener, "网络 " + AboutDialog.getNetworkLabel(ctx) + "" + " · 本机 IP " + PhoneInputServer.getLocalIp() + " · 网络直连 " + (NetworkProxyBinder.isProxyEnabled(ctx) ? "开" : "关"));
            // 系统级 HTTP 代理，有值才输出
            String httpProxyHost = System.getProperty("http.proxyHost");
            if (httpProxyHost != null && httpProxyHost.length() > 0) {
                appendLine(sb, listener, "系统代理 " + httpProxyHost + ":" + System.getProperty("http.proxyPort"));
            }
        } catch (Throwable e) {
            appendLine(sb, listener, "本机信息读取失败 " + DiagLog.describe(e));
        }

        // 公网 IP + 运营商：还没查过就先查一次
        try {
            // Fetches the public IP only when it has not been looked up yet; otherwise the cached
            // result is described.
            if (PublicIp.ip == null) {
                PublicIp.fetchPublicIp();
            }
            String isp2 = PublicIp.describe();
            appendLine(sb, listener, isp2.length() > 0 ? isp2 : "公网 IP / 运营商：查询失败");
        } catch (Throwable e) {
            appendLine(sb, listener, "公网 IP / 运营商：查询失败 " + DiagLog.describe(e));
        }

        // 本机 P2P 服务：默认端口看 ForceTV.isServerRunning()，其它端口取 ForceTV.isPortFree(port) 的反值
        int port = parsePort(P2pHelper.LOCAL_SERVER_URL);
        // The default port uses the library's own running flag; any other configured port counts
        // as listening when it is not free.
        boolean listening = port == ForceTV.PORT ? ForceTV.isServerRunning() : !ForceTV.isPortFree(port);
        // A limit of Integer.MAX_VALUE is shown as not started yet; any other value is printed as
        // the start result.
        appendLine(sb, listener, "本机 P2P 服务 http://127.0.0.1:9906 · 启动返回 " + (ForceTV.limit == Integer.MAX_VALUE ? "（还没启动）" : ForceTV.limit) + " · 端口" + (listening ? "在监听" : "没有在监听！"));
        appendLine(sb, listener, "P2P 进程：" + P2pManager.getStatus() + " · 监听范围 " + Diagnostics.describeListenAddress(getListenAddress(ForceTV.PORT)));
        appendLine(sb, listener, "本机 P2P 请求：" + probeLocalPort(port));
        // findPortOwners returns null only when neither TCP table could be opened, and then this
        // line is left out.
        String owners = Diagnostics.findPortOwners(ctx, new int[]{ForceTV.PORT});
        if (owners != null) {
            appendLine(sb, listener, "在 9906 端口监听的程序：" + owners);
        }
        List<String> p2pApps = listP2pApps(ctx);
        appendLine(sb, listener, "其他带 P2P 组件(libforcetv)的 app：" + (p2pApps.isEmpty() ? "没有" : joinLines(p2pApps)));

        // 后台节点测速，负数表示不通
        try {
            // Each entry is one node's latency, for example {120, -1} prints "节点1 120ms，节点2 不通";
            // getCurrentNode is zero-based, hence the +1 in the text.
            long[] nodes = ApiNodeManager.testAllNodes();
            StringBuilder ns = new StringBuilder();
            for (int i = 0; i < nodes.length; i++) {
                ns.append("节点").append(i + 1).append(nodes[i] < 0 ? " 不通" : " " + nodes[i] + "ms");
                if (i < nodes.length - 1) {
                    ns.append("，");
                }
            }
            appendLine(sb, listener, "后台：" + ns + "（当前用节点" + (ApiNodeManager.getCurrentNode() + 1) + "）");
        } catch (Throwable e) {
            appendLine(sb, listener, "后台测试失败 " + DiagLog.describe(e));
        }

        String last = P2pHelper.lastServer;
        // Only a hint line is added when no P2P server has been used yet; when one has, nothing is
        // printed here.
        if (last == null || last.length() == 0) {
            appendLine(sb, listener, "P2P 服务器：这次打开 app 后还没播过（先播一下直播再诊断，结果更全）");
        }

        try {
            NetProbe.ProbeReport probe1 = NetProbe.runProbe(NetProbe.ProbeTrigger.MANUAL);
            appendLine(sb, listener, "网络对比：" + probe1.summarize());
            // Parsed library info is preferred; otherwise the raw channel text is flattened onto
            // one line so the report stays line-based.
            if (probe1.p2p.hasInfo()) {
                appendLine(sb, listener, "P2P 库：" + probe1.p2p.brief());
            } else if (probe1.p2pChanInfoRaw.length() > 0) {
                appendLine(sb, listener, "P2P 库：" + probe1.p2pChanInfoRaw.replace('\n', ' ').replace('\r', ' '));
            }
            NetProbe.logP2pLibraryInfo(probe1);
            appendLine(sb, listener, "结论：" + probe1.verdict);
        } catch (Throwable e) {
            appendLine(sb, listener, "网络对比测试失败 " + DiagLog.describe(e));
        }
        appendLine(sb, listener, "==== 诊断结束");
        return sb.toString();
    }

    /**
     * 向本机 127.0.0.1 的端口发一条 cmd=version 的 HTTP 请求（连接 2 秒、读取 4 秒超时），
     * 描述能否连上以及回应的第一行。
     */
    private static String probeLocalPort(int port) {
        // The elapsed time is measured from before connect, so the reported cost covers both
        // connecting and the first reply.
        Socket s = new Socket();
        long t0 = System.currentTimeMillis();
        try {
            s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            s.setSoTimeout(4000);
            OutputStream os = s.getOutputStream();
            // A minimal HTTP/1.0 request, so the server can reply and close without keep-alive.
            String req = "GET /cmd.xml?cmd=version HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n";
            os.write(req.getBytes("ISO-8859-1"));
            os.flush();
            InputStream is = s.getInputStream();
            byte[] buf = new byte[256];
            // A single read of at most 256 bytes is enough, since only the start of the status
            // line is reported.
            int n = is.read(buf);
            long cost = System.currentTimeMillis() - t0;
            if (n <= 0) {
                return "连上了但马上断开（" + cost + "ms）";
            }
            String head = new String(buf, 0, n, "ISO-8859-1");
            int crlf = head.indexOf('\r');
            // With no carriage return, or one at position 0, the whole trimmed chunk is used
            // instead of the first line.
            String firstLine = crlf > 0 ? head.substring(0, crlf) : head.trim();
            return "有回应 " + firstLine + "（" + cost + "ms）";
        } catch (SocketTimeoutException te) {
            return "连上了但 4 秒没有任何回应（端口上的服务被冻结或不是本 app 的）";
        } catch (Throwable e) {
            return "连不上 " + DiagLog.describe(e);
        } finally {
            try {
                // Closing in finally releases the socket on every path, including early returns.
                s.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 解析 /proc/net/tcp 和 /proc/net/tcp6，找出监听这些端口的程序（uid 经 PackageManager 转成包名），
     * 返回 "端口=包名 ..."；两个文件都打不开时返回 null。
     */
    public static String findPortOwners(Context ctx, int[] ports) {
        StringBuilder sb = new StringBuilder();
        boolean readAny = false;
        String[] files = {"/proc/net/tcp", "/proc/net/tcp6"};
        for (String file : files) {
            java.io.BufferedReader br = null;
            try {
                br = new java.io.BufferedReader(new java.io.FileReader(file));
                readAny = true;
                String line;
                while ((line = br.readLine()) != null) {
                    String[] cols = line.trim().split("\\s+");
                    // At least 8 columns are needed because the owning uid is read from column 7.
                    if (cols.length < 8) {
                        continue;
                    }
                    if (!"0A".equals(cols[3])) {
                        continue;    // 不是 LISTEN
                    }
                    int colon = cols[1].lastIndexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    int p = Integer.parseInt(cols[1].substring(colon + 1), 16);
                    for (int tp : ports) {
                        if (tp != p) {
                            continue;
                        }
                        // Every match appends one "port=name " entry, so a port open in both
                        // tables appears twice, for example "9906=pkg 9906=pkg"; a uid with no
                        // package name becomes "uid" plus the number.
                        int uid = Integer.parseInt(cols[7]);
                        String name = ctx.getPackageManager().getNameForUid(uid);
                        sb.append(p).append("=").append(name != null ? name : "uid" + uid).append(' ');
                    }
                }
            } catch (Throwable ignore) {
                // 这个文件读失败就继续下一个文件
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        // null means neither table opened; readable tables with no match give a fixed message
        // instead of an empty string.
        if (!readAny) {
            return null;
        }
        if (sb.length() == 0) {
            return "（读到了端口表，没有程序在监听这些端口）";
        }
        return sb.toString().trim();
    }
}
