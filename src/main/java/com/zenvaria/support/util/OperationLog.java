/*
 * Records D-pad, OK, menu and back presses and user actions as short readable lines, keeps them in
 * a bounded in-memory queue, and forwards each record to DiagLog.log under the operation category.
 * Key events pass through onKeyEvent, which drops duplicate deliveries, then handleKey, which
 * merges presses of one key into a single pending entry. flushPendingKey writes that entry either
 * when the main-thread handler fires a second after the last press or before any other action is
 * recorded, so the trail stays in time order. Key-merging state is guarded by lock and the queue
 * by its own monitor; recentTrail reads the queue back as one arrow-joined string.
 */
package com.zenvaria.support.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 操作流水：把按键与用户动作记成可读文字，写入环形队列，并经 DiagLog.log 以「操作」类上报。
 *
 * 按键经防抖合并：同一键在 DEBOUNCE_MS 内连按记成「×次数」，自动重复记成「（按住）」，
 * 键停后由 flushRunnable 落账。所有上报都包 try，失败不影响调用方。
 */
public final class OperationLog {

    private OperationLog() {}

    /** 操作流水类别名 */
    public static final String CATEGORY_OPERATION = "操作";

    private static final long        RECENT_WINDOW_MS  = 15 * 60 * 1000L; // 环形 log 留最近 15 分钟
    /**
     * Queue cap: once the count exceeds this, the oldest entries are removed from the front.
     */
    private static final int         MAX_LOG_ENTRIES   = 24;
    private static final long        DEBOUNCE_MS       = 1000L;            // 同一热键去重窗口

    // ── 工作状态 ──────────────────────────────────────────────────────
    private static final Handler     handler           = new Handler(Looper.getMainLooper());
    private static final Object      lock              = new Object();
    /**
     * Posted to a Handler on the main looper, so a debounced flush always runs on the main thread,
     * whatever thread the key arrived on.
     */
    private static final Runnable    flushRunnable     = new Runnable() {
        public void run() { flushPendingKey(); }
    };
    /**
     * Each element holds an elapsedRealtime Long at index 0 and its text String at index 1;
     * recentTrail casts them back in that order.
     */
    private static final ArrayDeque<Object[]> logQueue = new ArrayDeque<Object[]>(); // {elapsedMs, text}

    private static long    lastEventTime = -1L;  // 同一按键 DOWN/UP 双事件去重
    private static int     lastKeyCode   = 0;
    private static int     lastRepeatCount = 0;  // 同一键的自动重复 DOWN 是独立物理按键，不能被上面“同事件时间”吞掉
    /**
     * pendingKey, pressCount, longPress and lastKeyTime describe the one key entry not yet
     * written; a null pendingKey means nothing is pending.
     */
    private static String  pendingKey    = null;
    private static int     pressCount    = 0;
    private static boolean longPress     = false;
    private static long    lastKeyTime   = 0L;

    private static String  lastEnteredPage = null;   // 进入页面去重

    /** 毫秒时长 → "m:ss"，满一小时为 "h:mm:ss"；负数按 0 算 */
    public static String formatDuration(long ms) {
        // Worked example: 3,725,000 ms gives 3725 s, which is 1 h 2 min 5 s and prints "1:02:05";
        // 65,000 ms prints "1:05".
        long totalSec = Math.max(0L, ms) / 1000L;
        long hours = totalSec / 3600L;
        long minutes = totalSec % 3600L / 60L;
        long seconds = totalSec % 60L;
        return hours > 0L ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // ── 入口 ──────────────────────────────────────────────────────
    public static void onKeyEvent(KeyEvent event) {
        try {
            if (event == null) return;
            long t = event.getEventTime();
            int kc = event.getKeyCode();
            int repeat = event.getRepeatCount();
            // 同一按键的 DOWN/UP 共享同一个 event time；自动重复 DOWN 也共享同一个 event time，
            // 所以额外按 repeatCount 区分。
            synchronized (lock) {
                // Only an exact repeat of the previous time, code and repeat-count triple is
                // dropped, and the check and update share one lock so two threads cannot both pass
                // the same event.
                if (t == lastEventTime && kc == lastKeyCode && repeat == lastRepeatCount) return;
                lastEventTime   = t;
                lastKeyCode     = kc;
                lastRepeatCount = repeat;
            }
            // Debounce spacing uses elapsedRealtime at arrival, not the event's own time.
            handleKey(event.getAction(), kc, repeat, SystemClock.elapsedRealtime());
        } catch (Throwable ignored) { }
    }

    /** KeyEvent → 中文操作名（仅方向/确认/菜单/返回；其它键返回 null 不记） */
    public static String keyName(int kc) {
        switch (kc) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  return "左";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "右";
            case KeyEvent.KEYCODE_DPAD_UP:    return "上";
            case KeyEvent.KEYCODE_DPAD_DOWN:  return "下";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case 160:                         return "OK";
            case KeyEvent.KEYCODE_MENU:       return "菜单";
            case KeyEvent.KEYCODE_BACK:       return "返回";
            default:                          return null;
        }
    }

    private static void handleKey(int action, int kc, int repeat, long nowMs) {
        // Only DOWN actions count; every other action returns before any pending state changes.
        if (action != KeyEvent.ACTION_DOWN) return;
        String name = keyName(kc);
        if (name == null) return;

        boolean isNewKey;
        synchronized (lock) {
            // An auto-repeat of the pending key marks it held without raising the count; an
            // auto-repeat of a different key starts a new entry that is already marked held.
            if (repeat > 0) {
                isNewKey = !name.equals(pendingKey);
                if (!isNewKey) { longPress = true; lastKeyTime = nowMs; }
            } else {
                // A fresh press merges only with the same pending key within 1000 ms of the last
                // press; for example, OK at 0, 600 and 1500 ms yields one entry with count 3,
                // because each gap is under 1000 ms.
                isNewKey = !(name.equals(pendingKey) && (nowMs - lastKeyTime) < DEBOUNCE_MS);
                if (!isNewKey) { pressCount++;  lastKeyTime = nowMs; }
            }
        }
        if (isNewKey) {
            // Called outside lock because flushPendingKey takes lock itself and then calls out to
            // DiagLog.
            flushPendingKey();
            synchronized (lock) {
                pendingKey = name;
                pressCount = 1;
                longPress = (repeat > 0);
                lastKeyTime = nowMs;
            }
        }
        // 防抖刷新：键停 DEBOUNCE_MS 后落账
        handler.removeCallbacks(flushRunnable);
        // Removing and re-posting restarts the 1000 ms timer on every press, so the entry is
        // written only after the key goes quiet.
        handler.postDelayed(flushRunnable, DEBOUNCE_MS);
    }

    // ── 用户操作 ────────────────────────────────────────────────────
    /** 打开一个页面（不带详情） */
    public static void logOpen(String page) { logOpenDetail(page, null); }
    /** 带详情的打开，记成「打开 页 → 详情」。 */
    public static void logOpenDetail(String page, String detail) {
        // A null or empty detail is left off, but unlike logTapDetail a whitespace-only detail is
        // kept.
        logRecord("打开 " + page + (detail == null || detail.length() == 0 ? "" : " → " + detail));
    }
    /** 关闭一个页面 */
    public static void logClose(String page) { logRecord("关闭 " + page); }
    /** 点击一个控件 */
    public static void logTap(String target) { logTapDetail(target, null); }
    /** 带详情的点击，记成「点 目标 → 详情」；详情为空白时不带。 */
    public static void logTapDetail(String target, String detail) {
        logRecord("点 " + target + (detail == null || detail.trim().length() == 0 ? "" : " → " + detail));
    }
    /** 滑动开始 / 结束 */
    public static void logSlideStart(String what) { logRecord("滑动开始 " + what); }
    public static void logSlideEnd(String what, String detail) {
        logRecord("滑动结束 " + what + ((detail == null || detail.trim().length() == 0) ? "" : " → " + detail));
    }

    /** 进入一个页面；与上一次进入同一页时不重复记。 */
    public static void logEnter(String page) {
        if (page == null) return;
        synchronized (lock) {
            if (page.equals(lastEnteredPage)) return;
            lastEnteredPage = page;
        }
        logRecord("进入 " + page);
    }
    /** 某页面自述的一条操作，记成「tag 文字」。 */
    public static void log(String tag, String text) { logRecord(tag + " " + text); }
    /**
     * 报错回执：只写入环形队列，记成「出错：<消息首行前40字>」。
     */
    public static void logError(String message) {
        // Worked example: "  timeout\nat x" becomes "timeout", and a 50-character first line keeps
        // its first 40 characters. Unlike logRecord, this entry is not sent to DiagLog.
        String m = message == null ? "" : message.trim();
        int nl = m.indexOf('\n');
        if (nl >= 0) m = m.substring(0, nl);           // 只留首行
        if (m.length() > 40) m = m.substring(0, 40);
        appendLog("出错：" + m);
    }
    /**
     * 公共流水落账入口：先落账滞留的 pendingKey，再记本条，保证时间顺序。
     */
    private static void logRecord(String text) {
        // Flushing first makes a key pressed before this action appear ahead of it in both the
        // queue and DiagLog.
        flushPendingKey();
        // 环形队列里「进入」去掉前缀，其它操作保留各自动词前缀。
        appendLog(text.startsWith("进入 ") ? text.substring(3) : text);
        try { DiagLog.log(CATEGORY_OPERATION, text); } catch (Throwable ignored) { }
    }

    // ── 内部：flush 防抖 ──────────────────────────────────────
    public static void flushPendingKey() {
        String key; int count; boolean lp;
        synchronized (lock) {
            // Clearing pendingKey under lock means that when the handler and logRecord both flush,
            // only one of them writes the entry.
            if (pendingKey == null) return;
            key = pendingKey; count = pressCount; lp = longPress;
            pendingKey = null;
        }
        // Worked example: OK pressed three times gives "按键 OK ×3", and a single held left key
        // gives "按键 左（按住）".
        String text = "按键 " + key + (count > 1 ? " ×" + count : "") + (lp ? "（按住）" : "");
        appendLog(text);
        try { DiagLog.log(CATEGORY_OPERATION, text); } catch (Throwable ignored) { }
    }

    // ── 环形 log 追加 ──────────────────────────────────────────
    private static void appendLog(String text) {
        if (text == null || text.trim().length() == 0) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (logQueue) {
            // 连续重复不记
            Object[] last = logQueue.peekLast();
            // Only the immediately preceding text is compared, so the sequence A, B, A keeps all
            // three entries.
            if (last != null && text.equals(last[1])) return;
            logQueue.addLast(new Object[]{ now, text });
            while (logQueue.size() > MAX_LOG_ENTRIES) logQueue.removeFirst();
        }
    }

    // ── 最近操作流水 ────────────────────────────────────────────
    public static String recentTrail(int max) {
        long now = SystemClock.elapsedRealtime();
        List<String> items = new ArrayList<String>();
        synchronized (logQueue) {
            // Entries are filtered by age first, and only then are the last max of them taken.
            for (Object[] e : logQueue) if (now - (Long) e[0] <= RECENT_WINDOW_MS) items.add((String) e[1]);
        }
        StringBuilder sb = new StringBuilder();
        // Worked example: 10 recent items with max 3 gives start 7; a max of 0 or less makes start
        // equal the size, so the result is an empty string.
        int start = Math.max(0, items.size() - max);
        for (int i = start; i < items.size(); i++) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(items.get(i));
        }
        // The 400-character cut can end in the middle of an entry.
        if (sb.length() > 400) return sb.substring(0, 400); // 兜底截断
        return sb.toString();
    }
}
