/*
 * Detects main-thread stalls from one low-priority daemon thread, which start launches at most
 * once per process. The thread repeatedly posts a timestamp-writing Runnable to the main Handler
 * and checks each second whether it has run. After 6000 ms without it running, the watchdog
 * captures the main thread's stack and writes it through CrashLogger and into a freeze entry with
 * page, memory and recent operations. It then waits for recovery and logs how long the stall
 * lasted, reporting each stall once.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;

/**
 * 主线程卡顿看门狗。
 *
 * 每秒往主线程丢一个 Runnable，超过 BLOCK_THRESHOLD_MS 还没跑到，就说明 UI 在卡，
 * 此时记录页面、内存、操作痕迹和主线程栈。
 */
public final class MainThreadWatchdog {

    private static final String TAG = "MainThreadWatchdog";
    private static final long POLL_INTERVAL_MS = 1000L;
    /**
     * A stall counts from the moment the ping was posted, not from when the main thread last ran.
     */
    static final long BLOCK_THRESHOLD_MS = 6000L;
    private static volatile boolean started;

    private MainThreadWatchdog() {
    }

    /** 写一条 freeze 诊断日志，出错时忽略。 */
    private static void reportFreeze(String msg) {
        try { DiagLog.log("freeze", msg); } catch (Throwable ignored) {}
    }

    /** 卡顿时：页面 + 内存 + 操作痕迹 + 主线程栈，打一条诊断记录。 */
    @SuppressWarnings("deprecation")
    private static void buildFreezeReport(Context ctx, long blockedMs,
            StackTraceElement[] stack) {
        // Seconds are whole, so 7400 ms prints as 7; at most 12 stack frames follow, one per line.
        StringBuilder sb = new StringBuilder();
        sb.append("界面卡住 ").append(blockedMs / 1000).append(" 秒没反应")
          .append(" · 页面 ").append(CrashLogger.getCurrentPage())
          .append(" · ").append(describeMemory(ctx));
        String trail = "";
        // A failing trail lookup leaves the trail empty, so only that section is dropped, not the
        // whole report.
        try { trail = OperationLog.recentTrail(10); } catch (Throwable ignored) {}
        if (trail.length() > 0) sb.append(" · 最近操作：").append(trail);
        if (stack != null) {
            int n = 0;
            for (StackTraceElement e : stack) {
                if (n++ >= 12) break;
                sb.append("\n    at ").append(e.getClassName())
                  .append('.').append(e.getMethodName())
                  .append(':').append(e.getLineNumber());
            }
        }
        reportFreeze(sb.toString());
    }

    /** 内存占用快照（堆 + 系统可用）。 */
    @SuppressWarnings("deprecation")
    static String describeMemory(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap is allocated minus free, shown in MiB; for example, 157286400 bytes shows
            // as 150.
            long heapByte = rt.totalMemory() - rt.freeMemory();
            sb.append("App 内存 ").append(heapByte / 1048576).append('/')
              .append(rt.maxMemory() / 1048576).append("MB");
        } catch (Throwable ignored) {}
        // Each half has its own try, so a failure reading system memory still keeps the heap part.
        try {
            android.app.ActivityManager am =
                (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                android.app.ActivityManager.MemoryInfo mi =
                    new android.app.ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                sb.append(" · 系统剩余 ").append(mi.availMem / 1048576).append("MB")
                  .append('/').append(mi.totalMem / 1048576).append("MB");
                if (mi.lowMemory) sb.append("（系统内存不足）");
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    private static void monitorMainThread(Context appContext, Handler mainHandler) {
        // The single-element array lets the anonymous Runnable write the time, and it also serves
        // as the lock both threads share.
        final long[] lastHeartbeat = new long[1];
        // 主线程跑到 ping 时刷新时间戳；看门狗线程以 1s 间隔检查。
        Runnable ping = new Runnable() {
            @Override
            public void run() {
                synchronized (lastHeartbeat) {
                    lastHeartbeat[0] = SystemClock.uptimeMillis();
                }
            }
        };
        // 已上报过卡顿；直到某次 ping 按时跑到才清零。
        boolean reported = false;
        for (;;) {
            // Taken before posting, so any heartbeat at or after this time proves this ping ran.
            long pingedAt = SystemClock.uptimeMillis();
            mainHandler.post(ping);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            long beat1;
            synchronized (lastHeartbeat) {
                beat1 = lastHeartbeat[0];
            }
            // 心跳没更新：主线程还没跑到 ping，一直等到它跑到为止。
            if (beat1 < pingedAt) {
                // Checks once per second, and stuckFor is measured at check time. A stall that
                // ends 7.5 s after posting is therefore reported at roughly the 6 s check and
                // closed at roughly 8 s as "about 8 seconds".
                for (;;) {
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    long beat2;
                    synchronized (lastHeartbeat) {
                        beat2 = lastHeartbeat[0];
                    }
                    long stuckFor = SystemClock.uptimeMillis() - pingedAt;
                    if (beat2 >= pingedAt) {
                        // 主线程恢复响应
                        if (stuckFor > 2000) {
                            // 拼出的调试信息不会输出
                            new StringBuilder().append("main thread was blocked ~").append(stuckFor).append("ms");
                        }
                        if (reported) {
                            reportFreeze("界面恢复了，一共卡了约 " + (stuckFor / 1000) + " 秒");
                        }
                        break;
                    }
                    // reported stays true past the recovery break and is cleared only when a later
                    // ping runs within its first second, so one long stall gives one report.
                    if (!reported && stuckFor >= BLOCK_THRESHOLD_MS) {
                        reported = true;
                        // The stack is taken while the main thread is still blocked, so it shows
                        // where the stall sits.
                        StackTraceElement[] stack =
                                Looper.getMainLooper().getThread().getStackTrace();
                        Log.e("MainThreadWatchdog",
                                "main thread blocked " + stuckFor + "ms");
                        CrashLogger.writeFreezeReport(appContext, stuckFor, stack);
                        // 卡顿 + 报告（页面、内存、操作痕迹、主线程栈）进诊断日志。
                        buildFreezeReport(appContext, stuckFor, stack);
                    }
                }
            } else {
                reported = false;
            }
        }
    }

    public static synchronized void start(Context context) {
        // synchronized together with the flag turns repeat calls into no-ops, and the flag is
        // never reset, so at most one watchdog thread is started.
        if (started) {
            return;
        }
        started = true;
        // The thread keeps the application context for its lifetime, not the context passed in.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                monitorMainThread(appContext, mainHandler);
            }
        }, "main-watchdog");
        // As a daemon, the thread does not keep the process alive; it polls at minimum priority.
        watchdog.setDaemon(true);
        watchdog.setPriority(Thread.MIN_PRIORITY);
        watchdog.start();
    }
}
