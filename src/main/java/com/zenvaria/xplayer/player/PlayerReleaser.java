/*
 * Runs a player's release work on a new daemon thread and blocks the caller for at most 1.5 s,
 * returning whether release finished in time. A latch signals completion, and a global counter
 * tracks releases still in flight and is printed in the timeout log.
 */
package com.zenvaria.xplayer.player;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** 播放器 release 的限时执行器：release 放到后台守护线程执行，调用方最多等待
 * {@link #RELEASE_WARN_THRESHOLD_MS}。 */
public final class PlayerReleaser {

    /** 等待 release 的上限，也是后台耗时的告警阈值。 */
    public static final long RELEASE_WARN_THRESHOLD_MS = 1_500L;
    private static final String TAG = "PlayerReleaser";
    private static final AtomicInteger threadCounter = new AtomicInteger();
    /**
     * Incremented before each thread starts and decremented when its release ends, so it counts
     * releases still running.
     */
    private static final AtomicInteger pendingReleases = new AtomicInteger();

    private PlayerReleaser() { }

    /**
     * 在守护线程 "player-release-N" 上运行 release，最多等待 RELEASE_WARN_THRESHOLD_MS。
     * @return true = 限时内完成；false = 仍在后台运行
     */
    public static boolean releaseWithTimeout(String tag, Runnable release) {
        final CountDownLatch done = new CountDownLatch(1);
        final long t0 = System.currentTimeMillis();
        pendingReleases.incrementAndGet();
        Thread thread = new Thread(() -> {
            try {
                release.run();
            } catch (Throwable t) {
                Log.e(TAG, tag + " release error", t);
            } finally {
                // Decrement, timing log and countDown sit in finally so they happen even if
                // release throws; e.g. a release taking 2000 ms makes the caller return false at
                // 1500 ms and later logs released after 2000ms.
                pendingReleases.decrementAndGet();
                long dt = System.currentTimeMillis() - t0;
                if (dt > RELEASE_WARN_THRESHOLD_MS) {
                    Log.w(TAG, tag + " released after " + dt + "ms (in background)");
                }
                done.countDown();
            }
        }, "player-release-" + threadCounter.incrementAndGet());
        // A daemon thread, so a stuck release does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        try {
            if (done.await(RELEASE_WARN_THRESHOLD_MS, TimeUnit.MILLISECONDS)) return true;
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and falls through to the timeout
            // log, returning false.
            Thread.currentThread().interrupt();
        }
        Log.w(TAG, tag + " release still running after "
                + RELEASE_WARN_THRESHOLD_MS + "ms, pending=" + pendingReleases.get());
        return false;
    }
}
