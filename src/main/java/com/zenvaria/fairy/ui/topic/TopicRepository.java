/*
 * Fetches a sports-event topic file, decodes and parses it into live, replay and upcoming
 * sections, and keeps the result in static volatile fields that all callers share. load uses
 * elapsed-time fields to decide whether to start a background thread. That thread calls
 * downloadTopicsFile, which tries each source in turn and decodes with TopicDecoder, then checks
 * the JSON's age and enabled flag and runs parseTopics on the first topic. It posts the outcome to
 * the main thread, which commits the cache only if no newer request has started since. getCache,
 * getMatch and getRecording read that cache and treat it as absent when it is empty or has not
 * been refreshed within the stale window.
 */
package com.zenvaria.fairy.ui.topic;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.support.request.HttpBytes;
import com.zenvaria.support.util.DiagLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 体育赛事专题取数: topics/topics.enc ->
 *  直播中 / 可观看录像 / 即将开始. */
public final class TopicRepository {

    private static final String LOG_TAG = "topic";
    /** 刷新间隔 (毫秒) */
    public static final long REFRESH_MS = 5L * 60L * 1000L;
    /** 拿到新文件后超过这么久没有更新, 缓存作废 (毫秒) */
    private static final long LIVE_STALE_MS = 20L * 60L * 1000L;
    /** 文件发布时间比现在还旧超过这么久 (秒) 就不用这份数据 */
    private static final long OUTDATED_SECONDS = 30L * 60L;
    /** 专题文件上限 (字节) */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    // 两条源轮流试: 阿里云 / 加速
    private static final String[] URLS = {
            "https://topics-primary.example/topics/topics.enc",
            "https://topics-mirror.example/topics/topics.enc",
    };
    /**
     * Labels parallel to URLS by index and used only in log text, so both arrays must keep the
     * same length.
     */
    private static final String[] URL_NAMES = {"阿里云", "加速"};

    /**
     * After a successful fetch this can be null or an empty TopicData, for example when the file
     * is disabled or outdated. getCache hides both cases.
     */
    private static volatile TopicData cachedTopics;
    /**
     * Starts at -1 so the first successful fetch always differs and sets loadedAtMs. A file
     * without "updated" stores 0, and getCache then skips the stale check because lastUpdated > 0
     * fails.
     */
    private static volatile long lastUpdated = -1; // 文件时间, 相同不重置缓存寿命
    private static volatile long loadedAtMs;       // 拿到新文件的时刻 (缓存寿命)
    private static volatile long lastFetchMs;      // 上次尝试拉取的时刻 (含失败)
    private static volatile boolean loading;
    private static volatile long requestStartMs;   // 当前请求发起时刻 (防 loading 永挂)
    /**
     * Incremented for each started request. The main-thread commit compares against it, so a
     * request that outlived STALL_MS and was replaced cannot overwrite newer results.
     */
    private static volatile int requestSeq;
    private static volatile String lastSummary;
    private static volatile String source;
    /**
     * Index into URLS of the last source that both downloaded and decoded. It starts at 0.
     */
    private static volatile int preferredHost;
    /** 单次拉取最慢等多久 (毫秒): 超过就当这趟丢了, 不让 loading 永远挂着 */
    private static final long STALL_MS = 60 * 1000L;
    /** 强制刷新或缓存过期时的拉取间隔 (毫秒) */
    private static final long RETRY_MS = 30 * 1000L;
    /**
     * All cache commits and the reset of loading happen on the main thread through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TopicRepository() {}

    /** 时钟是否可信: 晚于 2026-01-01 */
    private static boolean isClockValid() {
        // Compares wall-clock time to a fixed cutoff. When the device clock is earlier than that,
        // load skips the file-age check because "now" cannot be relied on.
        return System.currentTimeMillis() > 1767225600000L; // 2026-01-01
    }

    // ========== 数据 ==========

    /** 专题数据: 直播 / 录像 / 即将开始三区 */
    public static final class TopicData {
        public String topicId = "";
        public String title = "";
        public final List<LiveMatch> liveMatches = new ArrayList<>();   // 直播区
        public final List<Recording> recordings = new ArrayList<>();    // 可观看录像区
        public final List<LiveMatch> upcomingMatches = new ArrayList<>(); // 即将开始区

        public boolean isEmpty() {
            return liveMatches.isEmpty() && recordings.isEmpty()
                    && upcomingMatches.isEmpty();
        }

        /**
         * Compares the title, the section sizes and the ids in order. League, lines, scores and
         * logos are not compared, so data with the same ids but different streams counts as the
         * same.
         */
        public boolean isSameAs(TopicData o) {
            if (o == null || !title.equals(o.title)
                    || liveMatches.size() != o.liveMatches.size()
                    || recordings.size() != o.recordings.size()
                    || upcomingMatches.size() != o.upcomingMatches.size()) return false;
            for (int i = 0; i < upcomingMatches.size(); i++) {
                if (upcomingMatches.get(i).matchId != o.upcomingMatches.get(i).matchId) return false;
            }
            for (int i = 0; i < liveMatches.size(); i++) {
                if (liveMatches.get(i).matchId != o.liveMatches.get(i).matchId) return false;
            }
            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i).recordingId != o.recordings.get(i).recordingId) return false;
            }
            return true;
        }
    }

    /** 比赛 (直播 / 即将开始): lines 为播放源 */
    public static final class LiveMatch {
        public long matchId;
        public String league = "";
        public String home = "";
        public String away = "";
        public String sport = "";
        public long startTime;            // 开始时间
        public int lineCount;             // 播放源数量
        public final List<String> lines = new ArrayList<>();

        public String getTitle() { return home + " VS " + away; }
    }

    /** 录像: 多个播放源 + 比分 */
    public static final class Recording {
        public long recordingId;
        public String league = "";
        public String startText = "";
        public String sport = "";
        public String home = "";
        public String away = "";
        public String homeScore = "";
        public String awayScore = "";
        public String homeLogo = "";
        public String awayLogo = "";
        public final List<String> urls = new ArrayList<>();    // 播放源
        public final List<String> titles = new ArrayList<>();  // 各源标签

        public String getTitle() { return home + " VS " + away; }

        /** 比分行: "主 : 客", 都没有就空 */
        public String getScoreText() {
            // Example: homeScore "2" and awayScore "" give "2 : ".
            if (homeScore.length() == 0 && awayScore.length() == 0) return "";
            return homeScore + " : " + awayScore;
        }
    }

    // ========== 取数 ==========

    /** 当前缓存 (没有/空/过期 = null) */
    public static TopicData getCache() {
        TopicData t = cachedTopics;
        if (t == null || t.isEmpty()) return null;
        // Uses elapsed realtime, so wall-clock changes do not affect the lifetime. Example: if a
        // new file arrived 21 minutes ago, this returns null even though cachedTopics still holds
        // data.
        if (lastUpdated > 0
                && SystemClock.elapsedRealtime() - loadedAtMs > LIVE_STALE_MS) return null;
        return t;
    }

    public interface Callback2<T> { void onResult(T data); }

    /**
     * 拉一次专题 (后台线程; 主线程回调).
     * @param force true = 按较短的间隔 (RETRY_MS) 拉取
     */
    public static void load(boolean force, final Callback2<TopicData> cb) {
        final long now = SystemClock.elapsedRealtime();
        // A request running longer than STALL_MS no longer blocks new ones. Its late result is
        // dropped later by the sequence check.
        if (loading && now - requestStartMs > STALL_MS) {
            loading = false;
            DiagLog.log(LOG_TAG, "上次取专题文件 " + (now - requestStartMs) / 1000
                    + " 秒没回来，重新取");
        }
        // 有缓存但已过期: 按较短间隔重取
        boolean stale = cachedTopics != null && getCache() == null;
        // Example: with force false and a fresh cache, calls within 5 minutes of the last attempt
        // are answered from the cache. With a stale cache, that window shrinks to 30 seconds.
        long interval = (force || stale) ? RETRY_MS : REFRESH_MS;
        // 正在取或离上次拉取不到 interval: 直接回调当前缓存
        if (loading || (lastFetchMs > 0 && now - lastFetchMs < interval)) {
            // On this path the callback runs synchronously on the caller's thread, not through
            // mainHandler.
            if (cb != null) cb.onResult(getCache());
            return;
        }
        if (stale) {
            DiagLog.log(LOG_TAG, "专题过期（" + (now - loadedAtMs) / 60000
                    + " 分钟没拿到新文件），重新取");
        }
        // These fields are set before the thread starts, so calls arriving meanwhile take the
        // early-return path above.
        loading = true;
        requestStartMs = now;
        lastFetchMs = now; // 发起时就记, 失败也算
        final int seq = ++requestSeq;

        new Thread(new Runnable() {
            @Override
            public void run() {
                TopicData topics = null;
                long updated = -1;
                boolean ok = false;
                try {
                    byte[] resp = downloadTopicsFile();
                    JSONObject root = new JSONObject(new String(resp, Charset.forName("UTF-8")));
                    // Set only after parsing succeeds. An outdated, disabled or topic-less file
                    // therefore still commits a null cache and clears older data, while a download
                    // or parse failure leaves the old cache in place.
                    ok = true; // 文件已读到并解析, 之后出错也算拿到了
                    // The value is in seconds. When it is missing, 0 disables the age check below.
                    updated = root.optLong("updated", 0);
                    // 文件发布时间太旧: 不用这份数据
                    if (updated > 0 && isClockValid()
                            && System.currentTimeMillis() / 1000 - updated > OUTDATED_SECONDS) {
                        // Example: a file published 40 minutes ago gives 2400 s, which exceeds
                        // 1800, so topics stays null.
                        DiagLog.log(LOG_TAG, "专题文件太旧（发布程序可能停了）");
                    } else if (root.optBoolean("enabled", false)) {
                        JSONArray arr = root.optJSONArray("topics");
                        if (arr != null && arr.length() > 0) {
                            // Only the first entry of "topics" is used.
                            topics = parseTopics(arr.optJSONObject(0));
                        }
                    }
                } catch (Throwable t) {
                    DiagLog.log(LOG_TAG, "专题取不到：" + DiagLog.describe(t));
                    topics = null;
                }
                final TopicData fTopics = topics;
                final long fUpdated = updated;
                final boolean fOk = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread, so the check and the commits below cannot
                        // interleave with another posted result.
                        if (seq != requestSeq) return; // 已被新的 load 取代
                        loading = false;
                        if (fOk) {
                            logSummary(fTopics, fUpdated);
                            cachedTopics = fTopics;
                            // A re-downloaded file with the same time does not extend the
                            // lifetime. If the publisher stops, the cache expires after
                            // LIVE_STALE_MS even though fetches keep succeeding.
                            if (fUpdated != lastUpdated) {
                                lastUpdated = fUpdated;
                                loadedAtMs = SystemClock.elapsedRealtime(); // 拿到新文件才算寿命起点
                            }
                        }
                        // Passes getCache rather than fTopics, so the callback receives null for
                        // empty or stale data.
                        if (cb != null) cb.onResult(getCache());
                    }
                });
            }
        }, "topic-load").start();
    }

    // ========== 取源 ==========

    /** 从上次成功的源开始试, 读不到或解不开就换另一条 */
    private static byte[] downloadTopicsFile() throws IOException {
        IOException last = null;
        int n = URLS.length;
        // Read once so the rotation stays consistent even if preferredHost changes during the
        // loop.
        int start = preferredHost;
        for (int i = 0; i < n; i++) {
            // Example: with two sources and preferredHost 1, the order is 1 then 0.
            int idx = (start + i) % n; // 上次成功的源优先, 换源后它就是下次首选
            if (URLS[idx] == null || URLS[idx].length() == 0) continue;
            byte[] resp;
            try {
                resp = HttpBytes.get(topicUrl(idx), MAX_BYTES);
            } catch (IOException e) {
                last = e;
                // Only a read failure on the first source tried is logged, to keep the log short.
                if (i == 0) DiagLog.log(LOG_TAG,
                        "体育赛事文件（" + URL_NAMES[idx] + "）读不到："
                        + e.getMessage() + "，换另一条");
                continue;
            }
            // A null result means decoding failed, so the loop moves on to the next source instead
            // of returning.
            byte[] dec = TopicDecoder.decodeTopicFile(resp);
            if (dec != null) {
                preferredHost = idx;
                logSource("加密文件 topics.enc（" + URL_NAMES[idx] + "）");
                return dec;
            }
            DiagLog.log(LOG_TAG, "体育赛事加密文件（" + URL_NAMES[idx] + "）解不开（"
                    + resp.length + " 字节，" + TopicDecoder.getLastError() + "）");
            last = new IOException("topics.enc 解不开");
        }
        // When every entry was skipped as empty, no exception was recorded, so a generic one is
        // thrown.
        throw last != null ? last : new IOException("没有可用的地址");
    }

    /** With the app's custom server set (ServerUrls), the topic file comes from that server. */
    private static String topicUrl(int idx) {
        // With a custom server set, every attempt requests the same URL. idx then only picks the
        // log label and the next preferredHost.
        return ServerUrls.hasCustomServer() ? ServerUrls.getCustomServerBase() + "/topics/topics.enc" : URLS[idx];
    }

    // ========== 解析 ==========

    private static boolean looksLikeUrl(String s)  {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Returns null only for null input. Entries without a positive id or without a playable URL
     * are dropped.
     */
    static TopicData parseTopics(JSONObject o) {
        if (o == null) return null;
        TopicData t = new TopicData();
        t.topicId = o.optString("id", "");
        t.title = o.optString("title", "").trim();
        if (t.title.length() == 0) t.title = "专题";

        // 直播中, 自带播放源
        JSONArray live = o.optJSONArray("live");
        // At most 200 raw entries are examined, not 200 kept.
        for (int i = 0; live != null && i < live.length() && i < 200; i++) {
            JSONObject g = live.optJSONObject(i);
            if (g == null) continue;
            if (g.optLong("id", 0) <= 0) continue;
            LiveMatch m = new LiveMatch();
            m.matchId = g.optLong("id");
            m.league = g.optString("league", "");
            m.home = g.optString("home", "");
            m.away = g.optString("away", "");
            m.sport = g.optString("sport", "");
            m.startTime = g.optLong("start", 0);
            JSONArray ls = g.optJSONArray("lines");
            // Only the first 8 line entries are examined, and non-URL entries are dropped.
            for (int j = 0; ls != null && j < ls.length() && j < 8; j++) {
                String u = ls.optString(j, "");
                if (looksLikeUrl(u)) m.lines.add(u);
            }
            // A live match without any usable line is left out entirely.
            if (m.lines.isEmpty()) continue;
            m.lineCount = m.lines.size();
            t.liveMatches.add(m);
        }

        // 即将开始, 上限 60
        JSONArray upcoming = o.optJSONArray("upcoming");
        // Here the cap of 60 counts kept entries, unlike the live and recording loops, which cap
        // the index.
        for (int i = 0; upcoming != null && i < upcoming.length()
                && t.upcomingMatches.size() < 60; i++) {
            JSONObject u = upcoming.optJSONObject(i);
            if (u == null) continue;
            if (u.optLong("id", 0) <= 0) continue;
            LiveMatch m = new LiveMatch();
            m.matchId = u.optLong("id");
            m.league = u.optString("league", "");
            m.home = u.optString("home", "");
            m.away = u.optString("away", "");
            m.sport = u.optString("sport", "");
            m.startTime = u.optLong("start", 0);
            // Relies on the live section being parsed first: a match already live is not repeated
            // as upcoming.
            if (findMatchInList(t.liveMatches, m.matchId) != null) continue; // 直播里已有
            t.upcomingMatches.add(m);
        }

        // 录像 (可观看录像区)
        JSONArray recs = o.optJSONArray("recordings");
        for (int i = 0; recs != null && i < recs.length() && i < 200; i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null) continue;
            if (r.optLong("id", 0) <= 0) continue;
            Recording rec = new Recording();
            rec.recordingId = r.optLong("id");
            rec.league = r.optString("league", "");
            rec.home = r.optString("home", "");
            rec.away = r.optString("away", "");
            // isNull covers both a missing key and a JSON null, which yield an empty score.
            rec.homeScore = r.isNull("home_score") ? "" : r.optString("home_score", "");
            rec.awayScore = r.isNull("away_score") ? "" : r.optString("away_score", "");
            rec.homeLogo = r.optString("home_logo", "");
            rec.awayLogo = r.optString("away_logo", "");
            rec.sport = r.optString("sport", "");
            rec.startText = r.optString("start", "");
            JSONArray reps = r.optJSONArray("replays");
            // Up to 8 replay entries are examined for each recording.
            for (int j = 0; reps != null && j < reps.length() && j < 8; j++) {
                JSONObject re = reps.optJSONObject(j);
                String u = re == null ? "" : re.optString("url", "");
                if (!looksLikeUrl(u)) continue;
                rec.urls.add(u);
                // re is non-null here, because a null entry produced "" and failed the URL check.
                // Adding to urls and titles together keeps index i of titles labelling urls at
                // index i.
                rec.titles.add(re.optString("title", "").trim());
            }
            if (rec.urls.isEmpty()) continue;
            t.recordings.add(rec);
        }
        return t;
    }

    // ========== 查询 ==========

    /** 在缓存里按比赛 ID 查直播 */
    public static LiveMatch getMatch(long matchId) {
        // Searches only the live section of the valid cache. Upcoming matches are never returned.
        TopicData t = getCache();
        if (t == null) return null;
        for (LiveMatch m : t.liveMatches) {
            if (m.matchId == matchId) return m;
        }
        return null;
    }

    /** 在缓存里按录像 ID 查录像 */
    public static Recording getRecording(long recordingId) {
        TopicData t = getCache();
        if (t == null) return null;
        for (Recording r : t.recordings) {
            if (r.recordingId == recordingId) return r;
        }
        return null;
    }

    private static LiveMatch findMatchInList(List<LiveMatch> list, long matchId) {
        for (LiveMatch m : list) {
            if (m.matchId == matchId) return m;
        }
        return null;
    }

    /**
     * Logs only when the summary text changes, so repeated identical fetches stay quiet.
     */
    private static void logSummary(TopicData t, long updated) {
        String summary = t == null || t.isEmpty()
                ? "没有专题（关了或为空）"
                : "直播 " + t.liveMatches.size() + " · 即将开始 " + t.upcomingMatches.size()
                  + " · 录像 " + t.recordings.size();
        if (!summary.equals(lastSummary)) {
            lastSummary = summary;
            DiagLog.log(LOG_TAG, "专题：" + summary + "（文件时间 " + updated + "）");
        }
    }

    /**
     * Same change-only logging as logSummary, keyed on the source description.
     */
    private static void logSource(String s) {
        if (!s.equals(source)) {
            source = s;
            DiagLog.log(LOG_TAG, "专题来源：" + s);
        }
    }
}
