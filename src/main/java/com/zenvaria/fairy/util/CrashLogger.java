/*
 * Keeps a crash report across process death and returns it on the next launch. Reports come from
 * three sources. writeCrashReport and writeFreezeReport save a text file in the app's files dir.
 * findHistoricalExit reads the system's process-exit records on Android 11 and later.
 * readPreviousNativeCrash searches logcat for the previous pid on older releases. Call
 * initPidTracking early at startup so crashedPid holds the last run's pid, then call
 * consumeCrashLog, which tries the file, then exit records, then logcat; a timestamp in SpUtils
 * marks what has been handled so an exit is not reported again.
 */
package com.zenvaria.fairy.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.zenvaria.dal.prefs.SpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 全局崩溃兜底日志 —— 缓存到文件，下次启动时读取。
 * <p>
 * 记录内容：软件版本 build、机型、页面、耗时、堆栈（每层缩写类名）。
 * 启动时按时间戳去重，已显示过的不重复弹出。
 * <p>
 * 静默崩溃（无 Java 异常，进程直接消失）：启动时写 last_pid，
 * 下次启动用上次的 pid 从 logcat 查找崩溃信息。
 */
public final class CrashLogger {

    /**
     * Report file in getFilesDir(); a crash report always overwrites it, while a freeze report
     * only replaces a missing or freeze-only one.
     */
    private static final String lastCrashFileName = "last_crash.txt";
    /**
     * Holds a pid as decimal text; initPidTracking reads the previous run's value and then
     * rewrites it with the current pid.
     */
    private static final String lastPidFileName = "last_pid";
    /**
     * SpUtils key for the newest exit or report timestamp already handled; saveSeenTimestamp only
     * ever raises it.
     */
    private static final String seenTimestampKey = "crashReportSeenTs";
    /**
     * Reason codes compared with getReason() of each exit record; records with any other reason
     * are passed over.
     */
    private static final int reasonCrash = 4;
    private static final int reasonNativeCrash = 5;
    private static final int reasonAnr = 6;
    /** 主线程卡死报告的标记 */
    public static final String freezeMarker = "FREEZE";
    /**
     * Cap on lines kept for the top-level exception in formatStackTrace, message line included;
     * each cause has its own cap of 6.
     */
    private static final int maxMainTraceLines = 18;
    /**
     * Pid of the previous run as read by initPidTracking, or -1 when unknown; consumeCrashLog
     * resets it so logcat is searched at most once per run.
     */
    private static volatile int crashedPid = -1;
    /**
     * Page name printed in both report kinds; volatile so a report written on another thread sees
     * the latest value.
     */
    private static volatile String currentPage = "";

    private CrashLogger() {
    }

    /**
     * Returns a report for the newest unseen crash, native crash or ANR of this package, or null.
     * It calls getHistoricalProcessExitReasons through reflection for at most five records (pid 0
     * matches every process of the package) and walks them newest first.
     */
    private static String findHistoricalExit(Context context) {
        // The exit-record API exists only from Android 11 (R); older releases rely on
        // readPreviousNativeCrash instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            java.lang.reflect.Method m = am.getClass().getMethod("getHistoricalProcessExitReasons",
                    String.class, int.class, int.class);
            List<?> list = (List<?>) m.invoke(am, context.getPackageName(), 0, 5);
            if (list == null || list.isEmpty()) {
                return null;
            }
            // 0 when nothing has been saved yet, so every record counts as new the first time.
            long seenTs = SpUtils.getInstance().getLongOr(seenTimestampKey, 0L);
            // 从最新开始扫，找到第一条未看过的记录
            for (Object info : list) {
                int reason = (Integer) info.getClass().getMethod("getReason").invoke(info);
                long ts = (Long) info.getClass().getMethod("getTimestamp").invoke(info);
                // Relies on newest-first order: once one record is not newer than the mark, the
                // rest are older too.
                if (ts <= seenTs) {
                    break;
                }
                if (reason == reasonCrash || reason == reasonNativeCrash || reason == reasonAnr) {
                    Object pn = info.getClass().getMethod("getProcessName").invoke(info);
                    // Exits of the ":p2p" process are skipped and never reported.
                    if (pn != null && String.valueOf(pn).endsWith(":p2p")) {
                        continue;
                    }
                    int histPid = (Integer) info.getClass().getMethod("getPid").invoke(info);
                    Object desc = info.getClass().getMethod("getDescription").invoke(info);
                    String reasonName = reason == reasonNativeCrash ? "NATIVE CRASH" : reason == reasonAnr ? "ANR" : "JAVA CRASH";
                    // Saves the newest record's timestamp, not this one's, so lower unseen records
                    // are dropped too; e.g. with an unseen ANR at 300 and crash at 200, only the
                    // ANR is shown and 300 is stored.
                    saveSeenTimestamp((Long) list.get(0).getClass().getMethod("getTimestamp").invoke(list.get(0)));
                    // 从 crash buffer 拿堆栈（crash buffer 没有时用完整日志兜底）
                    String traceBody = reason == reasonNativeCrash
                            ? readLogcatSection("Fatal signal", "DEBUG", histPid)
                            : reason == reasonAnr ? null : readLogcatSection("FATAL EXCEPTION", null, histPid);
                    // ANR records get no logcat section; native crashes take the "Fatal signal"
                    // block plus lines containing " DEBUG", Java crashes the "FATAL EXCEPTION"
                    // block of the same pid. The header uses the record's own exit time.
                    return buildHeader(context, ts) + '\n' + reasonName
                            + (desc == null ? "" : (" / " + desc))
                            + (traceBody != null ? ("\n" + traceBody) : "");
                }
            }
            // 没有可显示的新记录，更新标记不显示
            saveSeenTimestamp((Long) list.get(0).getClass().getMethod("getTimestamp").invoke(list.get(0)));
        } catch (Throwable t) {
            // Any reflection or cast failure yields null; if it happens before saveSeenTimestamp,
            // the records stay unseen and are tried again on the next launch.
            return null;
        }
        return null;
    }

    /**
     * Finds the last line containing keyword (and, when pid > 0, belonging to that pid) and
     * returns it plus up to 29 later lines from the same pid or containing " " + packageName, with
     * headers stripped. The crash buffer (last 600 lines) is tried first, then the default buffers
     * (last 4000); a miss or error moves to the next command, and null means both failed.
     */
    public static String readLogcatSection(String keyword, String packageName, int pid) {
        String targetPid = pid > 0 ? String.valueOf(pid) : null;
        String[][] cmds = {
                {"logcat", "-d", "-b", "crash", "-v", "threadtime", "-t", "600"},
                {"logcat", "-d", "-v", "threadtime", "-t", "4000"}
        };
        for (String[] cmd : cmds) {
            try {
                Process p = Runtime.getRuntime().exec(cmd);
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
                r.close();
                p.destroy();
                int startIdx = -1;
                // Scans backward so the most recent match wins. A pid matches as the "pid N ("
                // text of a crash line or as the pid column; with pid 1234, a line of pid 12345
                // fails both, since "pid 1234 (" is not in "pid 12345 (".
                for (int i = lines.size() - 1; i >= 0; i--) {
                    String l = lines.get(i);
                    if (!l.contains(keyword) || targetPid != null && !l.contains("pid " + targetPid + " (")
                            && !targetPid.equals(extractLogPid(l))) {
                        continue;
                    }
                    startIdx = i;
                    break;
                }
                if (startIdx < 0) {
                    continue;
                }
                // Later lines are matched to the start line's pid column, not to the requested
                // pid, so with pid <= 0 the section follows whichever process logged the match.
                String crashPid = extractLogPid(lines.get(startIdx));
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // At most 30 lines, start line included; lines of other processes in between are
                // skipped and not counted.
                for (int i = startIdx; i < lines.size() && count < 30; i++) {
                    String l = lines.get(i);
                    boolean samePid = crashPid != null && crashPid.equals(extractLogPid(l));
                    boolean samePkg = packageName != null && l.contains(" " + packageName);
                    if (i == startIdx || samePid || samePkg) {
                        // Message text begins after the first ": " found from column 31 on, past
                        // the threadtime columns and tag; lines without one, such as buffer
                        // separators, are kept whole.
                        int msgStart = l.indexOf(": ", 31);
                        sb.append(msgStart > 0 ? l.substring(msgStart + 2) : l).append('\n');
                        count++;
                    }
                }
                return sb.toString();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Android 11 以下没有系统退出记录：用上次进程的 pid 从本机 logcat 查找 native 崩溃，
     * 在后台线程读取，最多等待 2 秒。
     */
    private static String readPreviousNativeCrash(Context context) {
        final int pid = crashedPid;
        // Skipped when the saved pid is unknown or equals the current pid, since logcat would then
        // describe this process.
        if (Build.VERSION.SDK_INT < 30 && pid > 0 && pid != android.os.Process.myPid()) {
            // One-slot array hands the worker's result back; if the 2 s join times out it is still
            // null and no report is built.
            final String[] result = new String[1];
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    result[0] = readFatalLogcat(pid);
                }
            }, "crash-log");
            // Daemon thread, so a logcat read still running after the caller stops waiting does
            // not hold the process open.
            thread.setDaemon(true);
            thread.start();
            try {
                thread.join(2000L);
            } catch (InterruptedException ignored) {
            }
            String log = result[0];
            if (log == null) {
                return null;
            }
            // The header carries the current time because logcat gives no exit timestamp on this
            // path.
            return buildHeader(context, System.currentTimeMillis())
                    + "\nNATIVE CRASH / 本机日志（安卓 " + Build.VERSION.RELEASE + " 没有系统退出记录）\n"
                    + log;
        }
        return null;
    }

    /**
     * Builds one line like "v<version> b40 | <maker> <model> | Android <release> (<sdk>) <abi> |
     * MM-dd HH:mm:ss" for time ts. The version shows "?" if the package lookup fails, and the ABI
     * falls back to CPU_ABI before Lollipop.
     */
    private static String buildHeader(Context context, long ts) {
        String ver = "?";
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        StringBuilder sb = new StringBuilder();
        sb.append("v").append(ver)
                .append(" b40 | ")
                .append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" | Android ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT).append(") ").append(abi)
                .append(" | ")
                .append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(ts)));
        return sb.toString();
    }

    static String getCurrentPage() { return currentPage; }

    /**
     * Only raises the stored mark: with 500 stored, saving 400 keeps 500. Storage errors are
     * ignored and leave the mark as it was.
     */
    private static void saveSeenTimestamp(long ts) {
        try {
            long last = SpUtils.getInstance().getLongOr(seenTimestampKey, 0L);
            if (ts > last) {
                SpUtils.getInstance().putLong(seenTimestampKey, ts);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 读取上次的 pid（用于核对是否静默崩溃），写入当前 pid。
     */
    public static void initPidTracking(Context context) {
        // Must run at startup before consumeCrashLog. It reads the old pid, then overwrites the
        // file with ours. An unparsable file leaves the old pid unknown.
        try {
            File pidFile = new File(context.getFilesDir(), lastPidFileName);
            if (pidFile.exists()) {
                String t = readFileText(pidFile);
                try {
                    // Empty or non-numeric text gives -1; a missing file leaves crashedPid as it
                    // was.
                    crashedPid = t == null ? -1 : Integer.parseInt(t.trim());
                } catch (NumberFormatException e) {
                    crashedPid = -1;
                }
            }
            // Truncates the file and writes only the current pid's digits, with no newline.
            FileOutputStream out = new FileOutputStream(pidFile);
            try {
                out.write(String.valueOf(android.os.Process.myPid()).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 从 threadtime 格式行（MM-DD HH:MM:SS.MMM  PID  TID LEVEL TAG: MSG）提取 PID。
     */
    private static String extractLogPid(String line) {
        // Takes the third whitespace-separated token, the pid column after date and time. Any line
        // with at least four tokens yields one, e.g. "--------- beginning of crash" gives "of",
        // which never equals a numeric pid.
        String[] p = line.trim().split("\\s+");
        return p.length > 3 ? p[2] : null;
    }

    private static String readFileText(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            // Reads at most 64 KiB, so a longer file yields only its first 65536 bytes; an early
            // end of stream ends the loop with the bytes read so far.
            int len = (int) Math.min(f.length(), 65536);
            byte[] b = new byte[len];
            int n = 0;
            while (n < len) {
                int r = in.read(b, n, len - n);
                if (r < 0) break;
                n += r;
            }
            return new String(b, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * 主线程卡死报告。
     * 仅在 last_crash.txt 不存在或其中只有卡死报告时写入，不覆盖真实的崩溃记录。
     */
    public static void writeFreezeReport(Context context, long stalledMs, StackTraceElement[] mainTrace) {
        try {
            File outFile = new File(context.getFilesDir(), lastCrashFileName);
            if (outFile.exists()) {
                String existing = readFileText(outFile);
                // 已有非卡死的崩溃记录时保留原记录
                if (existing != null && !existing.contains('\n' + freezeMarker)) {
                    return;
                }
            }
            StringBuilder sb = new StringBuilder();
            // The header is followed by "FREEZE <seconds>s  Page: <page>" with seconds truncated,
            // e.g. 2500 ms prints 2s; the newline before FREEZE is what other methods test for.
            sb.append(buildHeader(context, System.currentTimeMillis()))
                    .append('\n').append(freezeMarker)
                    .append(' ').append(stalledMs / 1000).append("s  Page: ").append(currentPage).append('\n');
            if (mainTrace != null) {
                int shown = 0;
                for (StackTraceElement e : mainTrace) {
                    // Keeps the first 24 frames, one "class.method:line" each.
                    if (shown++ >= 24) {
                        break;
                    }
                    // Shortens known prefixes, e.g. "com.zenvaria.fairy.X" becomes "f.X".
                    sb.append(e.getClassName().replace("com.zenvaria.fairy.", "f.")
                            .replace("com.zenvaria.xplayer.", "x.")
                            .replace("android.media.", "am.")
                            .replace("android.os.", "ao."))
                            .append('.').append(e.getMethodName())
                            .append(':').append(e.getLineNumber()).append('\n');
                }
            }
            // Overwrites the file, which at this point is missing or holds only a freeze report.
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                out.write(sb.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Always overwrites the report file, including an earlier freeze report; a null thread prints
     * "?". Any failure, such as a null ex in formatStackTrace, is swallowed and then no file is
     * written.
     */
    public static void writeCrashReport(Context context, Thread thread, Throwable ex) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(buildHeader(context, System.currentTimeMillis())).append('\n')
                    .append("Thread: ").append(thread == null ? "?" : thread.getName())
                    .append("  Page: ").append(currentPage).append('\n')
                    .append(formatStackTrace(ex));
            File outFile = new File(context.getFilesDir(), lastCrashFileName);
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                fos.write(sb.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 从 threadtime 格式 logcat 中读取同 PID 的 FATAL 级日志（native 崩溃专用）。
     * 保留最后 24 行；其中没有 "Fatal signal" 时返回 null。
     */
    private static String readFatalLogcat(int pid) {
        Process p = null;
        try {
            // "*:F" limits output to fatal-level lines.
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime", "*:F"});
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
            String targetPid = String.valueOf(pid);
            LinkedList<String> buf = new LinkedList<String>();
            String line;
            int n = 0;
            boolean hasFatal = false;
            // Reads at most about 20000 lines before giving up on the rest.
            while ((line = r.readLine()) != null && n++ < 20000) {
                if (targetPid.equals(extractLogPid(line)) || line.contains("pid " + targetPid + " (")) {
                    if (line.contains("Fatal signal")) {
                        hasFatal = true;
                    }
                    int msgStart = line.indexOf(": ", 31);
                    buf.add(msgStart > 0 ? line.substring(msgStart + 2) : line);
                    // Sliding window: when a 25th line arrives the oldest is dropped, so the last
                    // 24 matches survive.
                    if (buf.size() > 24) {
                        buf.removeFirst();
                    }
                }
            }
            r.close();
            if (!hasFatal) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String s : buf) {
                sb.append(s).append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            // Destroys the logcat process on every path, errors included.
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void setCurrentPage(String page) {
        // Null is stored as an empty string so reports never print "null".
        currentPage = page == null ? "" : page;
    }

    /**
     * Compacts printStackTrace output: lines are trimmed and blank or "... N more" lines dropped.
     * The top exception keeps up to 18 lines including its message, and each "Caused by:" line is
     * kept with up to 6 following lines. For example, 30 frames with a 10-frame cause give 18 + 1
     * + 6 = 25 lines.
     */
    static String formatStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        String[] lines = sw.toString().split("\n");
        StringBuilder sb = new StringBuilder();
        boolean inCause = false;
        int maxMainLines = 0, maxCauseLines = 0;

        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("Caused by:")) {
                sb.append(line).append('\n');
                inCause = true;
                // Resetting per cause gives each nested cause its own 6-line allowance; the main
                // count is never reset.
                maxCauseLines = 0;
                continue;
            }

            if (line.startsWith("...")) continue;

            if (inCause) {
                if (maxCauseLines++ < 6) sb.append(line).append('\n');
            } else {
                if (maxMainLines++ < maxMainTraceLines) sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Returns the pending report trimmed, or null when there is none or it is blank.
     */
    public static String consumeCrashLog(Context context) {
        String content = null;
        long nowTs = System.currentTimeMillis();

        try {
            File file = new File(context.getFilesDir(), lastCrashFileName);
            if (file.exists()) {
                content = readFileText(file);
                // Deleting the file and marking the current time as seen means the older system
                // exit record of this same crash is skipped on later launches.
                file.delete();
                saveSeenTimestamp(nowTs);
            }
        } catch (Throwable ignored) {
        }

        if (content == null) {
            // Exit records are consulted only when no file report was read.
            content = findHistoricalExit(context);
        }
        // 无记录或只有卡死报告 → 可能是静默崩溃，尝试从本机 logcat 查找
        if ((content == null || content.contains('\n' + freezeMarker))) {
            String native0 = readPreviousNativeCrash(context);
            if (native0 != null) {
                content = native0;
            }
        }
        // Cleared so a second call in the same run does not search logcat again.
        crashedPid = -1;

        return (content == null || content.trim().isEmpty()) ? null : content.trim();
    }
}
