/*
 * Runs the native P2P start once per process on the first bind, using the given path or the app
 * cache dir. It then answers binder queries from the same process-wide static state. startForceTv
 * records the start time and result in static volatile fields. The binder reports them on
 * ACTION_QUERY, and on ACTION_KILL it ends the hosting process shortly after replying.
 */
package com.zenvaria.fairy.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import com.drarilin.android.ForceTV;

/**
 * 在 P2P 进程里运行的 Service：首次被绑定时启动 P2P，
 * 通过 binder 提供状态查询和结束本进程。
 */
public class P2pHostService extends Service {

    private static final String TAG = "P2pHost";
    public static final String EXTRA_PATH = "path";

    /** binder 事务码：查询当前状态。 */
    public static final int ACTION_QUERY = 1;
    /** binder 事务码：让本进程结束。 */
    public static final int ACTION_KILL = 2;

    /** 启动返回值的初始值：P2P 还没启动。 */
    public static final int UNKNOWN_RESULT = Integer.MAX_VALUE;
    /** startWithLog 抛异常时记下的返回值 */
    public static final int FAILED_RESULT = Integer.MIN_VALUE;
    /** libforcetv 没加载进来时记下的返回值 */
    public static final int LIB_NOT_LOADED = -1000;

    /**
     * Static, so the values outlive any single service instance and are shared by every binding
     * within this process; started makes the start path run at most once.
     */
    private static volatile boolean started;
    /**
     * Stays UNKNOWN_RESULT until startForceTv has set a result, so a query arriving before then
     * reports UNKNOWN_RESULT.
     */
    private static volatile int startResult = UNKNOWN_RESULT;
    private static volatile long startTimeMs;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized plus the started flag means only the first call does any work; later calls
     * return at once even if they pass a different path.
     */
    private synchronized void startForceTv(String path) {
        if (started) return;
        started = true;
        // Set before the library check, so uptime is reported even when loading fails.
        startTimeMs = SystemClock.elapsedRealtime();
        if (!ForceTV.loadNative()) {
            startResult = LIB_NOT_LOADED;
            Log.e(TAG, "libforcetv not loaded");
            return;
        }
        String dir = path;
        // A null or empty path falls back to the app cache directory.
        if (dir == null || dir.length() == 0) dir = getCacheDir().getAbsolutePath();
        try {
            int port = ForceTV.PORT;
            int size = 52428800;
            /* 目录以 \0 结尾的字节数组传给底层。 */
            startResult = ForceTV.startWithLog(port, size, (dir + "\0").getBytes());
            new StringBuilder().append("startWithLog 9906 -> ").append(startResult).append(" dir=").append(dir);
        } catch (Throwable t) {
            // Catches any Throwable, including native link errors, and records them as
            // FAILED_RESULT instead of letting them crash the service.
            startResult = FAILED_RESULT;
            Log.e(TAG, "startWithLog", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 带 path 的首次绑定 -> 启动 P2P（之后重复绑定不管用）
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        startForceTv(path);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 不需要 onRebind 回调。
        return false;
    }

    private final Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Reply layout is int start result, int pid, long uptime in ms, where uptime is -1 if
            // startForceTv has not run; nothing is written when reply is null.
            if (code == ACTION_QUERY) {
                if (reply != null) {
                    reply.writeInt(startResult);
                    reply.writeInt(android.os.Process.myPid());
                    long up = startTimeMs > 0 ? (SystemClock.elapsedRealtime() - startTimeMs) : -1;
                    reply.writeLong(up);
                }
                return true;
            }
            if (code == ACTION_KILL) {
                // 延迟 50ms 后结束本进程。
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 50);
                return true;
            }
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (Throwable t) {
                return false;
            }
        }
    };
}
