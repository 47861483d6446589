/*
 * A lazily built singleton registered as the process-wide uncaught-exception handler. install and
 * ensureInstalled make it the default handler and remember the one it replaced. uncaughtException
 * reports background network failures whose stack holds only OkHttp/Okio and JDK frames, then
 * returns without crashing. For any other exception it writes a crash report and a timestamped
 * stack-trace file under the app files directory, then passes the exception to the remembered
 * handler. handlingCrash is set before that work, so an exception raised during handling goes
 * straight to the handler seen at the first install.
 */
package com.zenvaria.fairy.application;

import android.os.Looper;

import app.log.LogDirs;

import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * description: crash 捕获器
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "a";

    /**
     * The handler delegated to after a crash is written. Every install overwrites it, and so does
     * ensureInstalled when another handler has replaced this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {}

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        private static CrashHandler INSTANCE = new CrashHandler();
    }

    public static CrashHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }


    private String getBaseDir() {
        // Needs FairyApplication.instance, which onCreate sets. writeCrashLog calls this inside
        // its try, so a null instance ends in the catch there.
        return FairyApplication.instance.getFilesDir().getAbsolutePath() + File.separator;
    }

    private void saveAndShowCrash(final Throwable ex) {
        XLog.error(LOG_TAG, ex);
        writeCrashLog(ex);

        // Started after the log and the file are written; this thread only prepares and runs a
        // Looper.
        new Thread() {

            @Override
            public void run() {
                // A Looper lets code on this thread use Handler-based APIs. loop() keeps the
                // thread alive.
                Looper.prepare();

                Looper.loop();
            }
        }.start();
    }

    /**
     * 是否为后台线程里的 okhttp 网络层噪音：
     * 非主线程、异常为 AssertionError/IOException/IllegalArgumentException，
     * 栈帧只落在 okhttp3/okio/java/dalvik/libcore，且至少有一帧在 okhttp 内部连接层。
     */
    static boolean isNetworkNoise(Thread thread, Throwable ex) {
        if (ex == null || thread == null) return false;
        // Main-thread exceptions are never noise, so UI-thread failures still take the full crash
        // path.
        if (thread == Looper.getMainLooper().getThread()) return false; // 主线程异常不算
        if (!(ex instanceof AssertionError) && !(ex instanceof IOException)
                && !(ex instanceof IllegalArgumentException)) {
            return false;
        }
        StackTraceElement[] st = ex.getStackTrace();
        if (st == null || st.length == 0) return false;
        boolean touchedOkHttp = false;
        // Every frame must be an OkHttp/Okio connection-layer frame or a base-library frame. A
        // stack of okio.Buffer, okhttp3.internal.http2 and java.lang frames gives true. Adding one
        // app frame gives false, and only okhttp3.Call plus java frames gives false because no
        // connection-layer frame was seen.
        for (StackTraceElement f : st) {
            String cn = f.getClassName();
            if (cn.startsWith("okhttp3.internal.framed") || cn.startsWith("okhttp3.internal.http2")
                    || cn.startsWith("okhttp3.internal.io.RealConnection")) {
                touchedOkHttp = true;
                continue;
            }
            if (cn.startsWith("okhttp3.") || cn.startsWith("okio.") || cn.startsWith("java.")
                    || cn.startsWith("dalvik.") || cn.startsWith("libcore.")) continue; // 基础库帧
            return false; // 栈上有其他代码的帧
        }
        return touchedOkHttp;
    }

    private void writeCrashLog(Throwable ex) {

        StringBuilder sb = new StringBuilder();

        // Renders the full stack trace, including causes, into a string.
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        printWriter.close();
        String result = info.toString();


        sb.append(result);

        try {
            long timestamp = System.currentTimeMillis();
            // Names look like "<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log". The millisecond suffix
            // keeps two crashes in the same second from sharing a file.
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
            String fileName = time + "-" + timestamp + ".log";

            String baseDir = getBaseDir() + LogDirs.ROOT.dir + LogDirs.APP_CRASH.dir;
            File dir = new File(baseDir);
            // The mkdirs result is not checked; if the directory still does not exist, the
            // FileOutputStream below throws into the catch.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(baseDir + fileName);
            try {
                // Encodes with the platform default charset.
                fos.write(sb.toString().getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Failures are only logged, so uncaughtException still goes on to delegate.
            XLog.error(LOG_TAG, e);
        }
    }

    /**
     * 当前默认 handler 不是本实例时，记下它并重新把本实例设为默认 handler。
     */
    public void ensureInstalled() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Returning here keeps defaultHandler from being set to this instance, which would make
        // uncaughtException call itself.
        if (current == this) return;
        defaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Set only on the first install and used only on the re-entrant path in uncaughtException.
     */
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Not cleared anywhere in this class, so once one crash is handled every later exception takes
     * the re-entrant path.
     */
    private volatile boolean handlingCrash;

    public void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 只记住第一次安装时的默认 handler
        if (originalHandler == null) originalHandler = defaultHandler;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // 已在处理崩溃时再次进来：直接交给最初的 handler，不再递归处理
        if (handlingCrash) {
            // The self-check prevents delegating back into this method.
            if (originalHandler != null && originalHandler != this) {
                originalHandler.uncaughtException(thread, ex);
            }
            return;
        }

        // okhttp 后台线程的网络噪音：只上报，不崩溃
        if (isNetworkNoise(thread, ex)) {
            // The report is wrapped so that a failure while reporting cannot raise a new
            // exception. The method then returns without calling any other handler, so the thread
            // ends and the process keeps running.
            try { DiagLog.reportError("error", "okhttp_thread_error",
                    "okhttp 后台线程异常（已忽略，没有闪退）", ex,
                    DiagLog.mapOf("thread", thread == null ? "" : thread.getName()), "okhttp"); }
            catch (Throwable ignored) { }
            return;
        }

        // Set before the report is written, so an exception thrown during CrashLogger or
        // saveAndShowCrash is routed to originalHandler.
        handlingCrash = true;

        CrashLogger.writeCrashReport(FairyApplication.instance, thread, ex);

        saveAndShowCrash(ex);

        // 再把异常交回原来的 handler
        if (defaultHandler != null) {
            // Hands the exception to whatever was the default before install or ensureInstalled,
            // if there was one.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
