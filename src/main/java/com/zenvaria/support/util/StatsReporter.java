/*
 * Counts named events in memory and, on each flush, stores them in SharedPreferences under
 * "c_"-prefixed keys next to a "day" stamp. When a flush runs on a later day than the stamp,
 * stored and pending counts are merged into one report for the stamped day. The preferences are
 * then cleared and restamped with today. buildDailySummary turns such a report into a readable
 * line. Threads share the counters through a ConcurrentHashMap of AtomicInteger.
 */
package com.zenvaria.support.util;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 业务事件计数器 + 每日汇总
 *
 */
public final class StatsReporter {

    // 进程内原子计数：name -> count（含 p2p@<域>.ok|stall|fail）
    private static final ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();

    private StatsReporter() {
    }

    /**
     * 累加一条事件计数（纯本地，不上报）
     */
    public static void increment(String name) {
        // Null names are dropped, and the try block swallows any Throwable, so counting never
        // throws.
        if (name == null) return;
        try {
            AtomicInteger c = counters.get(name);
            if (c == null) {
                c = new AtomicInteger();
                // putIfAbsent keeps a counter that another thread may have inserted after the get,
                // so no increment is lost.
                AtomicInteger prev = counters.putIfAbsent(name, c);
                if (prev != null) c = prev;
            }
            c.incrementAndGet();
        } catch (Throwable ignore) {
        }
    }

    /**
     * flush：把进程内计数写入 prefs，并按"每日汇总"判定
     * 日期 != 记录日期：返回记录日的汇总数据（并清旧记录），否则返回 null
     */
    static Map<String, Object> flushDailyStats(SharedPreferences sp) {
        if (sp == null) return null;
        String today = today();
        String recordDay = sp.getString("day", "");
        SharedPreferences.Editor ed = sp.edit();

        // 1) 跨天结算：合并 prefs 中的旧计数与进程内计数，返回汇总数据
        if (recordDay.length() > 0 && !recordDay.equals(today)) {
            // TreeMap orders the metric names alphabetically.
            TreeMap<String, Object> stats = new TreeMap<>();
            // 取已有指标键值
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                // Only Integer values under "c_" keys are counted, with the prefix stripped, so
                // c_launch=2 becomes launch=2.
                if (e.getKey().startsWith("c_") && e.getValue() instanceof Integer) {
                    stats.put(e.getKey().substring(2), e.getValue());
                }
            }
            // 合并进程内计数
            for (Map.Entry<String, AtomicInteger> e : counters.entrySet()) {
                // getAndSet(0) takes and resets the pending count atomically. These counts,
                // gathered since the last flush, go to the recorded day: launch=2 in prefs plus 3
                // pending reports launch=5.
                int v = e.getValue().getAndSet(0);
                if (v > 0) {
                    Object old = stats.get(e.getKey());
                    stats.put(e.getKey(), (old instanceof Integer ? (Integer) old : 0) + v);
                }
            }
            // clear() removes every key in these preferences before the new day is stored.
            ed.clear();
            Map<String, Object> report = null;
            if (!stats.isEmpty()) {
                // LinkedHashMap keeps "day" first, followed by the sorted metrics. With no counts
                // at all, the report stays null.
                report = new LinkedHashMap<>();
                report.put("day", recordDay);
                report.putAll(stats);
            }
            ed.putString("day", today);
            ed.commit();
            return report;
        }

        // 2) 常规 flush：把进程内计数累加到 prefs
        if (recordDay.length() == 0) ed.putString("day", today);
        // A first flush with no stored day still commits, so the day stamp is saved even without
        // counts.
        boolean dirty = recordDay.length() == 0;
        for (Map.Entry<String, AtomicInteger> e : counters.entrySet()) {
            int v = e.getValue().getAndSet(0);
            if (v > 0) {
                // Adds the pending count to the stored value; for example, stored c_play_ok=4 plus
                // 2 pending writes 6.
                ed.putInt("c_" + e.getKey(), sp.getInt("c_" + e.getKey(), 0) + v);
                dirty = true;
            }
        }
        if (dirty) ed.commit();
        return null;
    }

    /**
     * The date follows the device's default time zone, and Locale.US keeps the digits ASCII.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * 纯函数：把一次每日汇总拼成一句人话，缺失/为零的事件不输出。
     */
    static String buildDailySummary(Map<String, Object> s) {
        StringBuilder sb = new StringBuilder("每日汇总 ")
                .append(s.get("day")).append("：");
        appendCount(sb, s, "launch", "启动");
        appendCount(sb, s, "play_open", "打开播放");
        appendCount(sb, s, "play_ok", "出画面");
        appendCount(sb, s, "play_err", "播放出错");
        appendCount(sb, s, "p2p_switch_ok", "P2P 切台成功");
        appendCount(sb, s, "p2p_switch_fail", "P2P 切台失败");
        appendCount(sb, s, "live_heart", "直播开始心跳");
        appendCount(sb, s, "live_heart_skip", "同台重开没重发心跳");
        appendCount(sb, s, "p2p_restart_ok", "P2P 重启成功");
        appendCount(sb, s, "p2p_restart_fail", "P2P 重启失败");
        appendCount(sb, s, "p2p_proc_died", "P2P 进程意外退出");
        appendCount(sb, s, "freeze", "卡住");
        appendCount(sb, s, "crash", "闪退");
        int ok = 0, fail = 0, stall = 0;
        for (Map.Entry<String, Object> e : s.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("p2p@") || !(e.getValue() instanceof Integer)) continue;
            int v = (Integer) e.getValue();
            if (k.endsWith(".ok")) ok += v;
            else if (k.endsWith(".fail")) fail += v;
            else if (k.endsWith(".stall")) stall += v;
        }
        // The P2P sentence is left out only when all three totals are zero. Each appended part
        // ends with a comma separator.
        if (ok + fail + stall > 0) {
            sb.append("P2P 出画面 ").append(ok)
                    .append(" 次、连不上 ").append(fail)
                    .append(" 次、断流 ").append(stall).append(" 次，");
        }
        return sb.toString();
    }

    private static void appendCount(StringBuilder sb, Map<String, Object> s, String key, String label) {
        Object v = s.get(key);
        // Missing keys, non-Integer values and zero counts add nothing.
        if (v instanceof Integer && (Integer) v > 0) {
            sb.append(label).append(' ').append(v).append(" 次，");
        }
    }
}
