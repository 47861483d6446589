/*
 * Manages a local P2P service on port 9906 and the diagnostics around it. startServer and
 * stopServer hand the work to P2pManager. Pages call register and unregister to mark themselves as
 * users. If the home page closes while users remain, the stop is deferred until the last user
 * unregisters. install hooks P2pHelper's recovery callbacks to isServerRunning and mapUrl. Port
 * probes check whether the service answers or the port is taken. Separate readers pull the newest
 * library log file in full or condensed form.
 */
package com.drarilin.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.p2p.P2pManager;
import com.zenvaria.fairy.util.Diagnostics;
import com.zenvaria.support.util.DiagLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("SdCardPath")
public class ForceTV {
    private static final String TAG = "ForceTV";
    public static final int PORT = 9906;
    /**
     * Only read back in describeStatus.
     */
    public static volatile int limit = Integer.MAX_VALUE;
    public static volatile boolean nativeLoaded = false;
    private static final String PREFS_NAME = "p2p_guard";

    /**
     * Counts start attempts in this process and is read only as a snapshot by reportPortBusy.
     */
    private static int initCount = 0;
    /**
     * Keys are simple class name plus identity hash, so registering the same object twice leaves
     * one entry.
     */
    private static final Set<String> users = Collections.synchronizedSet(new HashSet<String>());

    public static boolean hasUsers() {
        return !users.isEmpty();
    }

    /**
     * Set by onHomePageClosed when users remain; cleared by startServer and by unregister when it
     * performs the stop.
     */
    private static volatile boolean stopDeferred = false;

    /**
     * Searches the log dir, external cache and internal cache, returning the newest file whose
     * lower-cased name starts with "forcetv" and ends with ".txt", or null. On equal timestamps
     * the file found first wins, because the comparison is strict.
     */
    private static File findLogFile() {
        List<File> directories = new ArrayList<File>();
        String logDir = getLogDir();
        if (logDir.length() > 0) {
            directories.add(new File(logDir));
        }

        File externalCacheDir = FairyApplication.instance.getExternalCacheDir();
        if (externalCacheDir != null) {
            directories.add(externalCacheDir);
        }
        directories.add(FairyApplication.instance.getCacheDir());

        File latest = null;
        for (File directory : directories) {
            File[] files = directory.listFiles();
            // listFiles returns null for a missing or unreadable directory, which is skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                boolean isTvd = file.isFile()
                        && name.startsWith("forcetv")
                        && name.endsWith(".txt");
                if (isTvd && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        return latest;
    }

    public static synchronized void startServer() {
        // Cleared before the running check, so a pending deferred stop is cancelled even when the
        // service is already up.
        stopDeferred = false;
        if (P2pManager.isRunning()) {
            return;
        }
        initCount++;
        String logDir = getLogDir();
        DiagLog.log("p2p", "启动本机 P2P 服务（单独进程），端口 " + PORT + "，日志目录 " + logDir);
        P2pManager.start(logDir);
    }

    /** 注册 P2pHelper 的回调，并清掉 p2p_guard 里残留的重启标记 */
    public static void install() {
        P2pHelper.restartHandler = new P2pHelper.P2pRecovery() {
            @Override
            public boolean isRunning() {
                return ForceTV.isServerRunning();
            }

            @Override
            public String restart(String url) {
                return ForceTV.mapUrl(url);
            }
        };
        try {
            SharedPreferences prefs = FairyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The whole preference file is cleared when either leftover key is present.
            if (prefs.contains("restart_pending") || prefs.contains("restart_disabled")) {
                prefs.edit().clear().apply();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Treats any connect failure within 200 ms to the loopback port as not running; the socket is
     * closed in every case.
     */
    public static boolean isServerRunning() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (Throwable throwable) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Binds on all interfaces with address reuse, so a port still lingering from a closed
     * connection can still count as free; any bind error means busy.
     */
    public static boolean isPortFree(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            return true;
        } catch (Throwable throwable) {
            return false;
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable throwable) {
                    // Ignore close failure.
                }
            }
        }
    }

    /**
     * Idempotent; a failed load is logged and returns false, leaving later calls free to retry.
     */
    public static synchronized boolean loadNative() {
        if (nativeLoaded) {
            return true;
        }
        try {
            System.loadLibrary("forcetv");
            nativeLoaded = true;
        } catch (Throwable throwable) {
            Log.e(TAG, "loadLibrary forcetv", throwable);
        }
        return nativeLoaded;
    }

    public static native int start(int port, int r);

    public static native int startWithLog(int port, int r, byte[] logDir);

    public static native int stop();

    public static String getLogDir() {
        File dir = null;
        // Below KitKat the external cache is skipped, and a null external cache also falls back to
        // internal storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dir = FairyApplication.instance.getExternalCacheDir();
        }
        if (dir == null) {
            dir = FairyApplication.instance.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** 读取最新的库日志尾部 */
    public static String readLog(int maxBytes) {
        File file = null;
        try {
            file = findLogFile();
            if (file == null) {
                return null;
            }
            String body = tailFile(file, maxBytes);
            // The size note is whole KB of the decoded text, so a 1,500-character body shows 1.
            return logHeader(file, "最后 " + (body.length() / 1024) + "KB") + body;
        } catch (Throwable throwable) {
            return "==== P2P 库日志读取失败 " + (file == null ? "" : file.getName() + " ") + throwable;
        }
    }

    /** 精简版日志：去掉流量计算和内存上限检查的行，只有数字不同的相邻行折叠成“同上 N 行” */
    public static String readCondensedLog(int maxChars) {
        File file = null;
        try {
            file = findLogFile();
            if (file == null) {
                return null;
            }
            String body = tailFile(file, 65536);
            String[] lines = body.split("\n");
            StringBuilder out = new StringBuilder();
            String previous = null;
            int repeat = 0;
            int dropped = 0;
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (isFlowLine(line)) {
                    dropped++;
                    continue;
                }
                // Every digit run becomes "#", so the comparison ignores changing numbers only.
                String key = line.replaceAll("[0-9]+", "#"); /* 数字变化不算不同行 */
                if (key.equals(previous)) {
                    repeat++;
                    continue;
                }
                if (repeat > 0) {
                    out.append("  …同上 ").append(repeat).append(" 行\n");
                }
                out.append(line).append('\n');
                previous = key;
                repeat = 0;
            }
            if (repeat > 0) {
                out.append("  …同上 ").append(repeat).append(" 行\n");
            }
            String result = out.toString();
            // Keeps the last maxChars characters, then drops the partial first line if a newline
            // appears within 400 characters.
            if (result.length() > maxChars) {
                result = result.substring(result.length() - maxChars);
                int cut = result.indexOf('\n');
                if (cut >= 0 && cut < 400) {
                    result = result.substring(cut + 1);
                }
            }
            return logHeader(file, "精简，去掉 " + dropped + " 行流量计算") + result;
        } catch (Throwable throwable) {
            return "==== P2P 库日志读取失败 " + (file == null ? "" : file.getName() + " ") + throwable;
        }
    }

    private static boolean isFlowLine(String line) {
        return line.contains("_check_for_req calc_flow")
                || line.contains("_is_too_fast")
                || line.contains("_calc_flow_except")
                || line.contains("check_mem_limit");
    }

    /**
     * Reads at most the last maxBytes bytes: a 100,000-byte file with maxBytes 65536 seeks to
     * 34464 and reads 65536. The int cast holds because that length never exceeds maxBytes.
     */
    private static String tailFile(File file, int maxBytes) throws IOException {
        long length = file.length();
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            long offset = Math.max(0, length - maxBytes);
            randomAccessFile.seek(offset);
            byte[] data = new byte[(int) (length - offset)];
            randomAccessFile.readFully(data);
            String body = new String(data, "UTF-8");
            // When reading starts mid-file, the partial first line is dropped, but only if a
            // newline lies within the first 400 characters.
            if (offset > 0) {
                /* 从第一整行开始 */
                int cut = body.indexOf('\n');
                if (cut >= 0 && cut < 400) {
                    body = body.substring(cut + 1);
                }
            }
            return body;
        } finally {
            randomAccessFile.close();
        }
    }

    private static String logHeader(File file, String note) {
        return "==== P2P 库日志 " + file.getName() + "（共 " + (file.length() / 1024)
                + "KB，" + note + "，修改于 " + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified())) + "）\n";
    }

    /** 9906 被别的程序占着时，在后台线程上报端口归属诊断 */
    public static void reportPortBusy(final int startResult) {
        // Read on the caller's thread so the report shows the count at the time of failure.
        final int initSnapshot = initCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = FairyApplication.instance;
                String owners = null;
                List<String> apps = null;
                // Each probe is guarded separately, so one failure leaves an empty field rather
                // than dropping the report.
                try {
                    owners = Diagnostics.findPortOwners(context, new int[]{PORT});
                } catch (Throwable ignored) {
                }
                try {
                    apps = Diagnostics.listP2pApps(context);
                } catch (Throwable ignored) {
                }
                boolean turboInstalled = false;
                try {
                    // Checks whether a specific other package is installed; the lookup throws when
                    // it is absent, leaving the flag false.
                    context.getPackageManager().getPackageInfo("com.sunshine.turbo", 0);
                    turboInstalled = true;
                } catch (Throwable ignored) {
                }
                DiagLog.reportError("warn", "p2p_port_busy",
                        "启动 P2P 服务前 9906 已经被别的程序占着",
                        null,
                        DiagLog.mapOf(
                                "port", PORT,
                                "start_result", startResult,
                                "owners", owners == null ? "" : owners,
                                "forcetv_apps", apps == null ? "" : TextUtils.join(", ", apps),
                                "old_app_installed", turboInstalled,
                                "init_in_process", initSnapshot),
                        "busy");
            }
        }, "p2p-busy-diag").start();
    }

    public static void register(Object view) {
        users.add(view.getClass().getSimpleName() + "@" + System.identityHashCode(view));
    }

    public static void unregister(Object view) {
        users.remove(view.getClass().getSimpleName() + "@" + System.identityHashCode(view));
        // When the last user leaves after a deferred stop, the flag is cleared and the service
        // stopped.
        if (users.isEmpty() && stopDeferred) {
            stopDeferred = false;
            stopServer();
        }
    }

    /** 首页关闭：有直播 / 播放页时暂缓停服务，否则立即停 */
    public static void onHomePageClosed() {
        // Stops at once when no page is registered; otherwise the stop waits for the last
        // unregister.
        if (hasUsers()) {
            stopDeferred = true;
            DiagLog.log("p2p", "首页关了，直播 / 播放页还开着，P2P 服务先不停");
        } else {
            stopServer();
        }
    }

    public static String mapUrl(String url) {
        // Also serves as the restart callback installed by install.
        return P2pManager.ensureRunning(url);
    }

    public static String describeStatus() {
        return P2pManager.getStatus() + ",r=" + limit + ",users=" + users.size();
    }

    public static synchronized void stopServer() {
        P2pManager.stop();
    }
}
