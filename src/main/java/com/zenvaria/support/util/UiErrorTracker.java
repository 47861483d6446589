/*
 * Links errors recorded in code with the prompt text later shown to the user. recordError and
 * recordErrorDetailed store a record under a text key in a bounded, insertion-ordered map.
 * showErrorPrompt, called when a prompt appears, drops records older than ENTRY_TTL_MS, takes out
 * the first record whose key matches the prompt, remembers its summary with a timestamp and
 * reports the record through DiagLog. getRecentMessage and getMessageAgeMs read that remembered
 * summary. The map is guarded by synchronizing on itself, while the summary and its time are
 * volatile fields written without a lock.
 */
package com.zenvaria.support.util;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维护最近记录的错误上下文（按 key 去重，5 分钟内有效）。
 *
 * <p>当 UI 弹出的提示文本与某条缓存记录匹配时，
 * 本类会取出该记录并上报，同时记下最近一条提示的摘要。
 *
 * <p>调用方可以通过 {@link #getRecentMessage(long)} 获取最近展示的错误摘要。
 */
public final class UiErrorTracker {

    /**
     * 每条缓存错误的有效期（毫秒）。5 分钟。
     */
    private static final long ENTRY_TTL_MS = 300_000L;

    /**
     * 缓存最大条目数。
     */
    private static final int MAX_ENTRIES = 30;

    /**
     * Written only by showErrorPrompt after a match; times come from elapsedRealtime, so ages are
     * not affected by wall-clock changes.
     */
    private static volatile String lastMessage;
    private static volatile long lastMessageTime;

    /**
     * 最近错误缓存，按 key 去重。
     * LinkedHashMap 保留插入顺序，便于 FIFO 淘汰。
     */
    private static final LinkedHashMap<String, ErrorRecord> recentErrors = new LinkedHashMap<>();

    /**
     * 单条错误记录。
     */
    private static final class ErrorRecord {
        long timestampMs;
        String message;
        Throwable throwable;
        Map<String, Object> extras;
        String category;
        String summary;
    }

    private UiErrorTracker() {
    }

    /**
     * 取最近一条匹配到的提示摘要，若为空或超出所给有效期（毫秒），返回空串。
     */
    public static String getRecentMessage(long maxAgeMs) {
        // The volatile field is read once, so the checks and the return all see the same value.
        String msg = lastMessage;
        if (msg == null || msg.length() == 0) {
            return "";
        }
        long now = SystemClock.elapsedRealtime();
        // With maxAgeMs 5000, a summary stored 6000 ms ago yields "" while one stored 4000 ms ago
        // is returned.
        if (now - lastMessageTime > maxAgeMs) {
            return "";
        }
        return msg;
    }

    /**
     * 返回最近一条提示摘要距今的毫秒数；从未记录过返回 -1。
     */
    public static long getMessageAgeMs() {
        // lastMessage is never cleared, so after the first match this always returns an age.
        if (lastMessage == null) {
            return -1;
        }
        return SystemClock.elapsedRealtime() - lastMessageTime;
    }

    /**
     * 记录一次异常（带上下文）到缓存中，供 UI 提示时匹配并上报。
     *
     * @param throwableKey 用于匹配提示文本的 key，为空时不记录
     * @param message      错误消息
     * @param throwable    原始异常（可为 null）
     * @param extras       异常上下文信息（可为 null）
     * @param category     异常分类（可为 null）
     */
    public static void recordError(String throwableKey, String message, Throwable throwable,
                                   Map<String, Object> extras, String category) {
        recordErrorDetailed(throwableKey, message, throwable, extras, category, null);
    }

    /**
     * 带详细摘要的记录异常。
     *
     * @param summary 异常摘要（可为 null）
     */
    public static void recordErrorDetailed(String throwableKey, String message, Throwable throwable,
                                           Map<String, Object> extras, String category,
                                           String summary) {
        if (throwableKey == null || throwableKey.length() == 0) {
            return;
        }
        ErrorRecord record = new ErrorRecord();
        record.timestampMs = SystemClock.elapsedRealtime();
        record.message = message;
        record.throwable = throwable;
        record.extras = extras;
        record.category = category;
        record.summary = summary;

        synchronized (recentErrors) {
            // 先移除旧的同名条目，再 put 到末尾以维持插入顺序
            recentErrors.remove(throwableKey);
            // put on an existing key would keep its old position, which is why the remove comes
            // first: a re-recorded key moves to the newest end and is evicted last.
            recentErrors.put(throwableKey, record);
            // FIFO 淘汰：超出上限时移除最早插入的条目
            while (recentErrors.size() > MAX_ENTRIES) {
                // With MAX_ENTRIES 30, adding a 31st distinct key evicts the oldest one; since
                // each call adds one entry, the loop removes at most one.
                Iterator<String> iter = recentErrors.keySet().iterator();
                iter.next();
                iter.remove();
            }
        }
    }

    /**
     * 当提示实际弹出时调用：查找缓存中是否有对应的异常上下文，
     * 若有则取出并上报，同时记为最近一条提示摘要。
     *
     * @param message UI 展示的用户提示文案
     */
    public static void showErrorPrompt(CharSequence message) {
        // Texts shorter than two characters are neither logged nor matched.
        if (message == null || message.length() < 2) {
            return;
        }
        String text = message.toString();
        // 诊断日志：记录提示内容
        try {
            String msgText = message.toString().replace('\n', ' ').trim();
            // The logged text has newlines turned into spaces and is cut to 200 characters plus an
            // ellipsis.
            DiagLog.log("提示", "提示用户：" + (msgText.length() > 200 ? msgText.substring(0, 200) + "…" : msgText));
        } catch (Throwable ignored) {
            // 日志上报失败不影响用户提示
        }

        // One now value serves both for expiry and as the time stored with the summary.
        long now = SystemClock.elapsedRealtime();

        // 清除过期条目，并取出第一条匹配的记录
        ErrorRecord matched = null;
        synchronized (recentErrors) {
            Iterator<Map.Entry<String, ErrorRecord>> iter = recentErrors.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ErrorRecord> entry = iter.next();
                // 跳过已过期的条目
                if (now - entry.getValue().timestampMs > ENTRY_TTL_MS) {
                    iter.remove();
                    continue;
                }
                // 匹配：提示文本包含该 key，或提示文本（至少 4 个字符）是 key 的前缀
                String key = entry.getKey();
                // Entries are visited oldest first and only the first live match is taken, but the
                // loop keeps going so every expired entry is still purged. Key "Network timeout"
                // matches the prompt "Network timeout, retry" by containment and "Netw" by prefix,
                // but not "Net", which is under four characters.
                if (matched == null && (text.contains(key) || (text.length() >= 4 && key.startsWith(text)))) {
                    matched = entry.getValue();
                    // Removing the match means each record is reported at most once.
                    iter.remove();
                }
            }
        }
        // 记下匹配记录的摘要并上报
        if (matched != null) {
            String summary = matched.summary;
            if (summary == null || summary.length() == 0) {
                // 若 summary 为空，从 message 截取第一行作为摘要
                String text2 = matched.message != null ? matched.message : text;
                int newlinePos = text2.indexOf('\n');
                // The test is > 0, not >= 0, so a message that begins with a newline keeps its
                // full text; "Timeout\ncode 7" gives "Timeout". A record with no message falls
                // back to the prompt text.
                summary = newlinePos > 0 ? text2.substring(0, newlinePos) : text2;
            }
            lastMessage = summary.trim();
            lastMessageTime = now;
            try {
                // Reported at a fixed warn level with the fixed type "ui_error", outside the lock.
                DiagLog.reportError("warn",
                        "ui_error",
                        matched.message,
                        matched.throwable,
                        matched.extras,
                        matched.category);
            } catch (Throwable ignored) {
                // 上报失败不影响用户提示
            }
        }
    }

}
