/*
 * Tracks whether a P2P playback start is picked up by the local proxy, and counts outcomes per
 * server through StatsReporter. startProbe arms a timeout tagged with a generation number on the
 * main-thread Handler. onProbeResult either records ok (plus back if fail was already counted) or
 * cancels; either way it bumps attemptId, which makes any pending check stale. check records fail
 * plus an hour bucket, and retries once after 3 seconds when DiagLog cannot report. logWhy,
 * reportStall and setStatus run on the caller's thread and read or write the shared fields
 * directly.
 */
package com.zenvaria.support.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * P2P 起播监控，按服务器计数 {@code p2p@<服务器>.<结果>}。
 *
 * <ul>
 *   <li>{@code fail}（起播后 {@value P2pMonitor#TIMEOUT_MS}ms 内未收到本地代理 127.0.0.1:9906 的承接）</li>
 *   <li>{@code ok}（收到本地代理承接，起播成功）</li>
 *   <li>{@code back}（记过 fail 之后又承接成功）</li>
 *   <li>{@code stall}（播放中卡顿）、{@code why_<原因>}（失败缘由）</li>
 * </ul>
 * fail 与 stall 另计一次本地时辰坏桶 {@code p2p_bad_h<HH>}。状态都在主线程 Handler 上改动。
 */
public final class P2pMonitor {

    private P2pMonitor() {}

    /** 起播后多久没承接就视为失败。 */
    static final long TIMEOUT_MS = 15_000L;

    /** P2P 本地代理地址，回调地址含它即视为起播成功。 */
    private static final String LOCAL_ADDRESS = "127.0.0.1:9906";

    /**
     * Bound to the main looper, so the state changes posted by startProbe, onProbeResult and the
     * delayed checks run one at a time on one thread; startTime, stallReported and attemptId are
     * not volatile and depend on that.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** 本次起播的服务器名；null = 无待测起播。 */
    private static volatile String currentServer;

    /** 起播时间（elapsedRealtime）；0 = 无待测起播。 */
    private static long startTime;

    /** 本次起播是否已记 fail。 */
    private static boolean stallReported;

    /** 单调递增的世代号；旧的超时检查据此作废。 */
    private static int attemptId;

    /** 最近一次状态简述。 */
    private static volatile String lastStatus = "";

    /**
     * 开始一次起播检测，TIMEOUT_MS 后检查是否已承接。
     * 同一服务器已在检测中时沿用首次时间点。
     */
    public static void startProbe(String server) {
        if (server == null || server.length() == 0) return;
        handler.post(new Runnable() { public void run() {
            try {
                long realtime = SystemClock.elapsedRealtime();
                boolean same = server.equals(currentServer);
                currentServer = server;
                if (same && startTime > 0) return; // 同一服务器重复调用，沿用首次时间点
                // Incrementing attemptId before scheduling makes older queued checks return early.
                // For example, switching from server A at id 3 to server B gives id 4, so A's
                // check(3) does nothing. A repeat for the same server after an ok (startTime 0)
                // starts a new attempt instead of returning.
                startTime = realtime; stallReported = false; scheduleCheck(++attemptId, TIMEOUT_MS);
            } catch (Throwable ignored) { }
        }});
    }

    /**
     * 承接回调：地址含本地代理即记 {@code ok}（之前记过 fail 再记 {@code back}）并结束检测；
     * 否则取消本次检测。
     */
    public static void onProbeResult(final String server) {
        handler.post(new Runnable() { public void run() {
            try {
                if (server == null || !server.contains(LOCAL_ADDRESS)) { currentServer = null; startTime = 0; attemptId++; return; } // 非 P2P，取消检测
                String s = currentServer;
                if (s == null || startTime == 0) return; // 无待测起播，忽略
                StatsReporter.increment(tag(s, "ok"));
                if (stallReported) StatsReporter.increment(tag(s, "back"));
                startTime = 0; stallReported = false; attemptId++; // 成功，作废超时检查
            } catch (Throwable ignored) { }
        }});
    }

    /**
     * 埋点 key，形如 {@code p2p@<服务器>.<后缀>}。
     */
    static String tag(String scope, String suffix) {
        return "p2p@" + scope + "." + suffix;
    }

    /** 上次状态简述。 */
    static String getStatus() { return lastStatus; }

    /**
     * 记失败缘由：有当前服务器时计 {@code p2p@<服务器>.why_<原因>}。
     */
    public static void logWhy(String reason) {
        // Uses currentServer without looking at startTime, so reasons are still counted after an
        // ok while that server stays current.
        String s = currentServer;
        if (s == null || reason == null || reason.length() == 0) return;
        StatsReporter.increment(tag(s, "why_" + reason));
    }

    private static void scheduleCheck(final int id, long delay) {
        handler.postDelayed(new Runnable() { public void run() { try { check(id, false); } catch (Throwable ignored) { } } }, delay);
    }

    /** 超时到：仍未承接就记 fail；暂不能上报时 3 秒后再试一次，再不行就放弃本次。 */
    private static void check(final int id, boolean retried) {
        // 已取消、已承接或已记过：不处理
        if (id != attemptId || startTime == 0 || stallReported) return;
        String s = currentServer; if (s == null) return;
        // When reporting is unavailable, one retry runs 3 s later with retried=true. If it is
        // still unavailable, zeroing startTime ends the attempt without counting fail, so a later
        // onProbeResult for it is ignored.
        if (!DiagLog.canReport()) {
            if (!retried) {
                handler.postDelayed(new Runnable() { public void run() { try { check(id, true); } catch (Throwable ignored) { } } }, 3_000L);
            } else { startTime = 0; }
            return;
        }
        // Set before counting, so a second check for the same id returns early and a later
        // successful onProbeResult also counts back.
        stallReported = true;
        StatsReporter.increment(tag(s, "fail"));
        StatsReporter.increment(hourTag());
        DiagLog.log("net", "P2P 服务器 " + s + " 开始播 " + (TIMEOUT_MS / 1000) + " 秒还没出画面（每日统计记一次连不上）");
    }

    /** 本地时辰坏桶键 p2p_bad_h{HH}。 */
    private static String hourTag() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Zero-pads the hour: 7 gives p2p_bad_h07, while 23 gives p2p_bad_h23.
        return "p2p_bad_h" + (h < 10 ? "0" + h : String.valueOf(h));
    }

    /** 记一条状态简述「scope · suffix」；两者皆空时清空。 */
    public static void setStatus(String scope, String suffix) {
        // With both parts null or blank the joined text is " · ", which trims to "·" and is
        // cleared below. A single empty part keeps the separator, e.g. scope "A" gives "A ·".
        String s = ((scope == null ? "" : scope.trim()) + " · " + (suffix == null ? "" : suffix.trim())).trim();
        if (s.equals("·")) s = "";
        lastStatus = s;
    }

    /**
     * 正在播的 P2P 服务器发生卡顿：计 {@code stall} 与时辰坏桶。
     */
    public static void reportStall() {
        // Like logWhy, counts against currentServer even after an ok, as long as that server has
        // not been replaced or cancelled.
        String s = currentServer; if (s == null) return;
        StatsReporter.increment(tag(s, "stall"));
        StatsReporter.increment(hourTag());
    }
}
