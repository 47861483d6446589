/*
 * Keeps a P2P host service running in another process, bound through the Application context, and
 * tracks its health in static volatile fields. start marks the manager running and binds. On
 * connect it asks the host binder for the start result and pid, stores the result in
 * ForceTV.limit, then watches the port on a background thread. An unexpected disconnect counts a
 * death, reports the cause asynchronously and schedules a rebind no sooner than PROBE_INTERVAL_MS
 * after the last bind, giving up after MAX_DEATHS. ensureRunning blocks its caller while it waits
 * for the port or force-restarts the process within rate limits.
 */
package com.zenvaria.fairy.p2p;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.drarilin.android.ForceTV;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.fairy.util.Diagnostics;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.StatsReporter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 负责 P2P 进程的拉起、跟踪、异常恢复。
 *
 * 生命周期：
 *   - {@link #start}：开始工作（已绑定则不再拉起）
 *   - {@link #stop}：停止工作并解绑 P2P 进程。
 *   - 进程意外死亡后延时重新拉起，死亡次数过多则停摆。
 */
public final class P2pManager {

    private static final String P2P_TAG = "p2p";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write lets the main-thread loop in onServiceConnected iterate while callbacks are
     * added or removed from other threads.
     */
    private static final List<P2pCallback> callbacks = new CopyOnWriteArrayList<P2pCallback>();
    /** ensureRunning 用的锁。 */
    private static final Object lock = new Object();

    /** 两次拉起进程之间的最小间隔 */
    static final long PROBE_INTERVAL_MS = 5000;

    /** 进程死亡次数超过这个值就停摆（并上报一次） */
    static final int MAX_DEATHS = 8;
    /** 两次主动重启之间的最小间隔 */
    private static final long RESTART_WINDOW_MS = 20000;
    /** 主动重启次数上限 */
    private static final int  MAX_RESTARTS = 6;
    /** 连上服务后这段时间内仍视为绑定未稳定 */
    private static final long CONNECT_GRACE_MS = 4000;

    private P2pManager() {}

    private static volatile boolean running;   // 用户要求运行中
    private static volatile boolean bound;     // 绑定状态中
    private static volatile IBinder binder;    // 正在运行服务的binder
    private static volatile int pid;           // 进程的id
    /** 最近一次 bindService 的时刻 */
    private static volatile long bindTimeMs;
    /** 最近一次连上服务的时刻 */
    private static volatile long connectTimeMs;
    /** 最近一次拉起进程的时刻 */
    private static volatile long lastStartMs;
    /**
     * Incremented on every unexpected disconnect; start resets it only when gaveUp is set, so
     * deaths from earlier runs still count toward MAX_DEATHS.
     */
    private static volatile int deathCount;
    /** ensureRunning 主动重启的次数 */
    private static volatile int restartCount;
    /** 最近一次主动重启的时刻 */
    private static volatile long lastRestartMs;
    /** 连续死亡达上限后停摆，本次运行不再尝试 */
    private static volatile boolean gaveUp;
    /** 进程死后正在等它重新拉起并监听 */
    private static volatile boolean awaitingListen;
    /** 进程死后待重连：连上后监听起来就通知回调 */
    private static volatile boolean restartPending;
    /** 首次拉起前 9906 已经有程序在监听 */
    private static volatile boolean reportPendingStart;
    /**
     * Incremented by every bindProcess call; it is zero only before the very first bind, which is
     * the only moment start checks whether the port is already taken.
     */
    private static volatile int startCount;
    /**
     * The last directory passed to start; sent as EXTRA_PATH on every bind and reused when
     * ensureRunning has to start things itself.
     */
    private static volatile String dataDir;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            // binder is set first so isBindStalled and getStatus treat the service as connected
            // from this point.
            binder = b;
            connectTimeMs = SystemClock.elapsedRealtime();
            // If the query fails, result keeps Integer.MAX_VALUE, which matches UNKNOWN_RESULT,
            // and pid stays 0.
            int result = Integer.MAX_VALUE;
            int remotePid = 0;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Synchronous call that reads only the two leading ints of the host reply; the
                // trailing uptime long is left unread.
                b.transact(P2pHostService.ACTION_QUERY, data, reply, 0);
                result = reply.readInt();
                remotePid = reply.readInt();
            } catch (Throwable t) {
                DiagLog.log(P2P_TAG, "取 P2P 进程状态出错 " + DiagLog.describe(t));
            } finally {
                data.recycle();
                reply.recycle();
            }
            pid = remotePid;
            // ForceTV.limit carries the host start result for the rest of the app; ensureRunning
            // compares it with LIB_NOT_LOADED and death reports include it.
            ForceTV.limit = result;
            DiagLog.log(P2P_TAG, "P2P 进程已连上 pid=" + remotePid + "，启动返回 " + result
                    + "，" + (connectTimeMs - bindTimeMs) + "ms");
            // Set only by start before the first bind and cleared here, so ForceTV.reportPortBusy is called at
            // most once.
            if (reportPendingStart) {
                reportPendingStart = false;
                ForceTV.reportPortBusy(result);
            }
            // Only these two sentinel values raise an error report; any other value, including a
            // negative return from the native start, is only logged.
            if (result == P2pHostService.LIB_NOT_LOADED
                    || result == P2pHostService.FAILED_RESULT) {
                DiagLog.reportError("error", "p2p_start_failed",
                        result == P2pHostService.LIB_NOT_LOADED ? "P2P 库加载失败" : "P2P 服务启动出错",
                        null, DiagLog.mapOf("start_result", result), "start");
            }
            // 取出并清掉 restartPending，后台线程用这次的值
            final boolean coldStart = restartPending;
            // Cleared on the main thread before the wait begins, so a later reconnect that is not
            // preceded by a death will not fire onP2pBack.
            restartPending = false;
            // Runs on its own thread because waitForListen can block for 6 s, and this callback
            // runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean listening = waitForListen(6000);
                    String addr = Diagnostics.getListenAddress(ForceTV.PORT);
                    DiagLog.log(P2P_TAG, ForceTV.PORT + (listening ? " 在监听" : " 6 秒内没监听")
                            + "，监听范围 " + Diagnostics.describeListenAddress(addr));
                    // After a death, if the port never comes up, the waiting flag is dropped so
                    // isListening turns false, and callbacks are not notified.
                    if (coldStart && !listening) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                awaitingListen = false;
                            }
                        });
                    }
                    // Callbacks run on the main thread, and each is wrapped so that one throwing
                    // does not stop the rest.
                    if (listening && coldStart) {
                        mainHandler.post(new Runnable() { @Override public void run() {
                            awaitingListen = false;
                            for (P2pCallback cb : callbacks) {
                                try { cb.onP2pBack(); } catch (Throwable t) {
                                    DiagLog.log(P2P_TAG, "onP2pBack 出错 " + DiagLog.describe(t));
                                }
                            }
                        }});
                    }
                }
            }, "p2p-wait").start();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the host process dies, not when stop unbinds, so it is treated as a
            // crash.
            onProcessDied();
        }
    };
    
    /** 进程死后延时重新拉起 */
    private static final Runnable restartRunnable = new Runnable() { @Override public void run() {
        // Conditions are rechecked because stop, a new bind, or giving up may have happened during
        // the delay.
        if (running && !bound && !gaveUp) bindProcess();
    }};

    /** 取该进程最近一条退出记录：{原因, 描述, 状态}，取不到返回 null */
    static String[] getExitInfo(int pid) {
        // getHistoricalProcessExitReasons exists from API 30 and is called through reflection,
        // asking for at most one record; any failure in the chain returns null.
        if (Build.VERSION.SDK_INT < 30 || pid <= 0) return null;
        try {
            Context c = getContext();
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            java.lang.reflect.Method m = am.getClass().getMethod(
                    "getHistoricalProcessExitReasons", String.class, int.class, int.class);
            List<?> reasons = (List<?>) m.invoke(am, c.getPackageName(), pid, 1);
            if (reasons == null || reasons.isEmpty()) return null;
            Object info = reasons.get(0);
            int reason = (Integer) info.getClass().getMethod("getReason").invoke(info);
            Object desc = info.getClass().getMethod("getDescription").invoke(info);
            int status = (Integer) info.getClass().getMethod("getStatus").invoke(info);
            // Maps the known reason codes to labels; for example, code 7 becomes "REASON 7".
            String name = reason == 2 ? "SIGNALED" : reason == 3 ? "LOW MEMORY"
                    : reason == 4 ? "JAVA CRASH" : reason == 5 ? "NATIVE CRASH"
                    : reason == 6 ? "ANR" : "REASON " + reason;
            return new String[] { name, desc == null ? "" : String.valueOf(desc), String.valueOf(status) };
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 是否正在等 P2P 进程重新拉起并监听（运行中且没停摆） */
    public static boolean isListening() {
        // True only from a death that schedules a rebind until the listen check after the next
        // connection finishes.
        return running && !gaveUp && awaitingListen;
    }

    /** 绑定是否未稳定：已绑定但还没连上，或连上不到 CONNECT_GRACE_MS */
    public static boolean isBindStalled() {
        if (!bound) return false;
        long now = SystemClock.elapsedRealtime();
        // Example: connected at 10000 ms, now 12500 ms, gives 2500 < 4000, so the bind counts as
        // stalled; a bound but unconnected binder is stalled too.
        return binder == null || now - connectTimeMs < CONNECT_GRACE_MS;
    }

    /** 是否处于要求运行状态 */
    public static boolean isRunning() {
        return running;
    }

    /** 进程意外断开：解绑、上报死亡，没超上限就延时重新拉起 */
    private static void onProcessDied() {
        // pid and uptime are captured before pid is cleared below, so the report describes the
        // process that died.
        int p = pid;
        long up = connectTimeMs > 0 ? SystemClock.elapsedRealtime() - connectTimeMs : -1;
        deathCount++;
        final int deaths = deathCount;
        unbindProcess();
        pid = 0;
        StatsReporter.increment("p2p_proc_died");
        DiagLog.log(P2P_TAG, "P2P 进程没了 pid=" + p + "，运行 " + (up / 1000) + " 秒，本次运行第 " + deaths + " 次");
        reportProcessDeath(p, up, deaths);
        // After stop, the death is still counted and reported but no rebind is scheduled.
        if (!running) return;
        // With MAX_DEATHS = 8, the 9th death stops restarts. gaveUp is cleared only by start.
        if (deaths > MAX_DEATHS) {
            gaveUp = true;
            awaitingListen = false;
            DiagLog.reportError("error", "p2p_process_gave_up",
                    "P2P 进程反复退出，这次运行不再拉起", null, DiagLog.mapOf("deaths", deaths), "gave_up");
            return;
        }
        // Marks the next connection as a cold start, so it notifies callbacks once the port
        // listens.
        restartPending = true;
        awaitingListen = true;
        // Example: last bind at 100000 ms, now 102000 ms, gives a wait of 3000 ms; at 106000 ms
        // the wait is clamped to 0.
        long wait = Math.max(0, lastStartMs + PROBE_INTERVAL_MS - SystemClock.elapsedRealtime());
        // Dropping any queued restart keeps at most one pending rebind.
        mainHandler.removeCallbacks(restartRunnable);
        mainHandler.postDelayed(restartRunnable, wait);
    }

    public static void addCallback(P2pCallback callback) {
        // Null and duplicate registrations are ignored.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public static void removeCallback(P2pCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 后台异步查进程死因并上报。
     * 等 3 秒后再查退出记录。
     */
    private static void reportProcessDeath(final int p, final long upMs, final int deaths) {
    	// Runs off the caller's thread because it sleeps and reads logcat.
    	new Thread(new Runnable() { public void run() {
            SystemClock.sleep(3000);
            String[] exit = getExitInfo(p);
            String crash = null;
            // Logcat is searched only when there is no exit record or the record says NATIVE
            // CRASH, and only for a known pid.
            if (exit == null || "NATIVE CRASH".equals(exit[0])) {
                if (p > 0) {
                    crash = CrashLogger.readLogcatSection("Fatal signal", "DEBUG", p);
                }
            }
            Map<String, Object> extra = DiagLog.mapOf(
                    "pid", p, "up_s", upMs / 1000, "count", deaths,
                    "start_result", ForceTV.limit);
            if (exit != null) {
                extra.put("reason", exit[0]);
                extra.put("description", exit[1]);
                extra.put("status", exit[2]);
            }
            // The crash log is cut to its first 4000 characters.
            if (crash != null) extra.put("crash_log", crash.length() > 4000 ? crash.substring(0, 4000) : crash);
            DiagLog.reportError("error", "p2p_process_died",
            		"P2P 进程退出了（" + (exit == null ? "原因未知" : exit[0]) + "），运行 "
            		+ (upMs / 1000) + " 秒，自动重新拉起", null, extra,
                    exit == null ? "unknown" : exit[0]);
        }}, "p2p-died").start();
    }

    /**
     * 确保本机 P2P 服务在监听；没在监听时按限频重启 P2P 进程。
     *
     * @return "running"(已在监听)/"nolib"(库没加载)/"limited"(停摆或重启受限)/"ok"(监听起来了)/"failed"(没起来)
     */
    public static String ensureRunning(String reason) {
        // The lock serializes callers; one call can block for about 16 s, an 8 s wait for a
        // stalled bind followed by an 8 s wait after a restart.
        synchronized (lock) {
        	// The checks run in order: port already listening, library missing (known only after a
        	// connection reported it), gave up, not started.
        	if (ForceTV.isServerRunning()) return "running";
        	if (ForceTV.limit == P2pHostService.LIB_NOT_LOADED) return "nolib";
        	if (gaveUp) return "limited";
            if (!running) {
        		// start posts to main, so the 8 s wait also covers the bind.
        		start(dataDir != null ? dataDir : ForceTV.getLogDir());
        		// start runs inline when called on the main thread and is posted otherwise, and
        		// the wait covers the bind in both cases.
        		return waitForListen(8000) ? "ok" : "failed";
            }
            // 还没连稳时先等监听起来；已连上却没监听则直接重启
        	if ((isBindStalled() || !bound) && waitForListen(8000))
        		return "ok";
            long now = SystemClock.elapsedRealtime();
            // Example: with restartCount at 6, or a restart 15 s ago (under 20 s), this returns
            // limited; nothing here resets restartCount, so after six restarts every call reaching
            // this point is limited.
            if (restartCount >= MAX_RESTARTS || (lastRestartMs > 0 && now - lastRestartMs < RESTART_WINDOW_MS)) return "limited";
            lastRestartMs = now;
            restartCount++;
            // pid and binder are captured now because the main-thread block below clears them
            // before using them.
            final int liveP = pid;
            final IBinder liveB = binder;
            long t0 = SystemClock.elapsedRealtime();
            runOnMain(new Runnable() {
            	public void run() {
		            // Clearing restartPending means this deliberate restart never fires onP2pBack,
		            // and awaitingListen is not set for it.
		            restartPending = false;
		            unbindProcess();
		            pid = 0;
		            if (liveB != null) {
		                Parcel d = Parcel.obtain();
		                // Asks the host to kill itself one-way, then also kills the pid directly;
		                // a null reply is fine because the kill path never writes to it.
		                try { liveB.transact(P2pHostService.ACTION_KILL, d, null, IBinder.FLAG_ONEWAY); }
		                catch (Throwable ignore) {}
		                d.recycle();
		            }
		            if (liveP > 0) android.os.Process.killProcess(liveP);
	                // Rebinds after 300 ms, and only if still running and nothing else has bound
	                // in the meantime.
	                mainHandler.postDelayed(new Runnable() { public void run() {
	                    if (running && !bound) bindProcess();
	                }}, 300);
            	}
            });
            // The timing starts from t0, so it includes the main-thread kill and the 300 ms delay.
            boolean ok = waitForListen(8000);
        	long ms = SystemClock.elapsedRealtime() - t0;
            DiagLog.log(P2P_TAG, "重启 P2P 进程（" + reason + "）：" + (ok ? "ok" : "failed") + "，" + ms + "ms，第 " + restartCount + " 次");
            StatsReporter.increment(ok ? "p2p_restart_ok" : "p2p_restart_fail");
            DiagLog.reportError(ok ? "warn" : "error", "p2p_restart",
                    "本机 P2P 服务没在监听，重启 P2P 进程" + (ok ? "成功" : "失败"), null,
                    DiagLog.mapOf("result", ok ? "ok" : "failed", "start_result", ForceTV.limit,
                            "ms", ms, "count", restartCount, "reason", reason, "mode", "process"), ok ? "ok" : "failed");
            return ok ? "ok" : "failed";
        }
    }

    /** 本次运行被强制重启的次数 */
    public static int getRestartCount() { return restartCount; }

    private static void runOnMain(Runnable r) {
        // On the main thread the block runs before this returns; on other threads it only queues.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    public static void start(final String sdCardDir) {
        dataDir = sdCardDir;
        runOnMain(new Runnable() {public void run() {
        	// deathCount is reset only when restarting after giving up.
        	if (gaveUp) deathCount = 0;
        	gaveUp = false;
            running = true;
            // 首次拉起前先看 9906 是否已被占用
        	if (!bound) { reportPendingStart = startCount == 0 && !ForceTV.isPortFree(ForceTV.PORT); bindProcess(); }
        }});
    }

    /** 状态摘要 */
    public static String getStatus() {
        // Precedence is gave_up, then stopped, then starting (no binder yet), then running.
        String s = gaveUp ? "gave_up" : !running ? "stopped" : binder == null ? "starting" : "running";
        // Uptime is in whole seconds since the last connect, or -1 when not connected.
        long up = binder == null || connectTimeMs <= 0 ? -1 : (SystemClock.elapsedRealtime() - connectTimeMs) / 1000;
        return "proc=" + s + ",pid=" + pid + ",up=" + up + "s,deaths=" + deathCount + ",restarts=" + restartCount;
    }

    public static void stop() {
        runOnMain(new Runnable() {public void run() {
            running = false;
            awaitingListen = false;
            // Removes any rebind scheduled by a recent death so it cannot bring the process back
            // after stop.
            mainHandler.removeCallbacks(restartRunnable);
            if (bound) DiagLog.log(P2P_TAG, "停止 P2P 进程");
            unbindProcess();
        }});
    }

    private static void unbindProcess() {
        // Unbinds only when bound and ignores failures; bound and binder are cleared either way.
        if (bound) {
            try { getContext().unbindService(connection); } catch (Throwable ignore) {}
        }
        bound = false;
        binder = null;
    }

    /** 每 100ms 检查一次 P2P 服务是否在监听，最多等 ms 毫秒 */
    static boolean waitForListen(long ms) {
        // Returns true at once if ForceTV.isServerRunning() is already true. Otherwise it checks about every 100
        // ms, so ms = 6000 gives roughly 60 checks.
        long end = SystemClock.elapsedRealtime() + ms;
        while (!ForceTV.isServerRunning()) {
            if (SystemClock.elapsedRealtime() >= end) return false;
            // The sleep gives the roughly 100 ms polling step.
            SystemClock.sleep(100);
        }
        return true;
    }

    /** 用 Application 的 Context 绑定服务 */
    private static Context getContext() {
        // May return null; bindProcess then returns without binding or counting a start.
        return FairyApplication.instance;
    }

    private static void bindProcess() {
        Context ctx = getContext();
        if (ctx == null) return;
        Intent i = new Intent(ctx, P2pHostService.class);
        i.putExtra(P2pHostService.EXTRA_PATH, dataDir);
        try {
            // bound takes the bindService result, so a refused bind leaves bound false and allows
            // later attempts.
            bound = ctx.bindService(i, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            bound = false;
            DiagLog.log(P2P_TAG, "bindService 出错 " + DiagLog.describe(t));
        }
        // Both times are set even when binding failed, so the rebind delay in onProcessDied counts
        // from this attempt.
        bindTimeMs = lastStartMs = SystemClock.elapsedRealtime();
        startCount++;
        DiagLog.log(P2P_TAG, "拉起 P2P 进程（第 " + startCount + " 次）"
                + (bound ? "" : "，bindService 失败")
                + (reportPendingStart ? "，启动前 9906 已经有程序在监听" : ""));
    }

    public interface P2pCallback {
        /**
         * Called on the main thread once the port is listening again after a death-triggered
         * rebind.
         */
        void onP2pBack();
    }

    public static int getDeathCount() { return deathCount; }
}
