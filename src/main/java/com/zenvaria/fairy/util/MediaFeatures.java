/*
 * Works out, per video id, whether any playback source has several audio tracks and whether any
 * has subtitles, and calls a listener with both flags. requestFeatures checks the memory map and
 * then the SpUtils "mf_" entry. On a miss it stores the listener in pendingCallbacks and pushes
 * the id onto the front of fetchQueue. drainFetchQueue runs at most two worker threads, each
 * reading cached source JSON or calling the API. Each worker posts its result to the main looper,
 * which caches it, notifies waiters and starts the next fetch; the maps, queue and counter are
 * unsynchronized and changed in those posts, so requests belong on the main thread.
 */
package com.zenvaria.fairy.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.AppHolder;

import com.google.gson.Gson;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.dal.http.response.VideoSourceListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.LocaleManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 媒体特征探测：给定一个视频 id，异步得出「是否多音轨 / 是否带字幕」并回调。
 * <p>
 * 两者均从播放源列表数据派生：
 *  - 多音轨：任一源的音轨字段不止一段（非空分隔 ≥2 段）
 *  - 带字幕：任一源的字幕字段有值
 * <p>
 * 源列表优先读本地缓存，未命中才在后台线程请求。
 */
public final class MediaFeatures {

    /**
     * Persisted results stay valid for 3 days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    private static final long cacheTtlMillis = 3L * 24 * 60 * 60 * 1000L;
    private static final int maxConcurrentFetches = 2;
    private static final int maxQueuedSources = 60;
    private static final String mediaFeaturesThreadName = "MediaFeatures";

    private MediaFeatures() {
    }

    /** 数据就绪回调；hasMultiAudio/hasSubtitle 为最终结论 */
    public interface MediaFeatureListener {
        void onFeaturesLoaded(int id, boolean hasMultiAudio, boolean hasSubtitle);
    }

    /**
     * Results by id as {multiAudio, subtitle}; entries here are returned with no age check for the
     * life of the process.
     */
    private static final Map<Integer, boolean[]> featureCache = new HashMap<>();
    /**
     * An id present here is queued or being fetched; all its listeners wait for one shared result.
     */
    private static final Map<Integer, List<MediaFeatureListener>> pendingCallbacks = new HashMap<>();
    private static final ArrayDeque<Integer> fetchQueue = new ArrayDeque<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Workers started and not yet reported back; changed only in drainFetchQueue and its
     * main-looper callback.
     */
    private static int activeFetches;

    /** 统计字段中以换行、| 或 ; 分隔的非空段数；无值返回 0。 */
    public static int countSources(String source) {
        if (!hasValue(source)) return 0;
        // A run of separators counts as one, so "en|fr;;de" gives 3, and "en| |fr" gives 2 once
        // the blank part is dropped.
        String[] arr = source.split("[\\n\\r|;]+");
        int cnt = 0;
        for (String s : arr) if (s.trim().length() > 0) cnt++;
        return cnt;
    }

    private static boolean[] computeFeatures(List<MovieSource> sources) {
        boolean hasMultiAudio = false, hasSubtitle = false;
        // Null entries are skipped, an empty list gives {false, false}, and the loop stops as soon
        // as both flags are true.
        for (MovieSource s : sources) {
            if (s == null) continue;
            if (!hasMultiAudio && countSources(s.getAudioTrack()) >= 2) hasMultiAudio = true;
            if (!hasSubtitle && hasValue(s.getSubtitles())) hasSubtitle = true;
            if (hasMultiAudio && hasSubtitle) break;
        }
        return new boolean[]{hasMultiAudio, hasSubtitle};
    }

    /** 后台线程：优先读 SpUtils 缓存，未命中才发起网络请求。写入 SpUtils 供后续复用。 */
    private static boolean[] fetchFeatures(int videoId) {
        // Reuses a saved source-list response; a missing or empty data list falls through to the
        // network.
        String cached = SpUtils.getInstance().getString("requestSourceList" + videoId);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(cached)) {
            VideoSourceListResponse data = gson.fromJson(cached, VideoSourceListResponse.class);
            if (data != null && data.getData() != null && !data.getData().isEmpty())
                return computeFeatures(data.getData());
        }
        // blockingFirst blocks this worker thread until the API emits; any error propagates to the
        // catch in drainFetchQueue.
        VideoSourceListResponse res = new ApiInteractorImpl()
                .getSourceListById(localeCode(), videoId).blockingFirst();
        // A null response or data list gives null, so nothing is cached. A non-null response is
        // saved even when its list is empty, which yields {false, false}.
        if (res == null || res.getData() == null) return null;
        SpUtils.getInstance().putString("requestSourceList" + videoId, gson.toJson(res));
        return computeFeatures(res.getData());
    }

    /** 只读缓存（内存 / 本地持久），不发起拉取；未命中或已过期返回 null */
    public static boolean[] getCachedFeatures(int videoId) {
        boolean[] f = featureCache.get(videoId);
        if (f != null) return f;
        // 跨启动持久缓存：格式为「多音轨,字幕,时间戳」
        String v = SpUtils.getInstance().getString("mf_" + videoId);
        if (!TextUtils.isEmpty(v)) {
            // Needs exactly three comma parts, e.g. "1,0,<ms>" reads as multi-audio true, subtitle
            // false. An entry past the TTL or with a bad timestamp gives null and stays stored.
            String[] parts = v.split(",");
            if (parts.length == 3) {
                try {
                    if (System.currentTimeMillis() - Long.parseLong(parts[2]) < cacheTtlMillis) {
                        f = new boolean[]{"1".equals(parts[0]), "1".equals(parts[1])};
                        featureCache.put(videoId, f);
                        return f;
                    }
                } catch (NumberFormatException ignored) {
                    // 时间戳无效，视同未命中
                }
            }
        }
        return null;
    }

    /** 判断一个播放源字段是否真正「有值」。 */
    public static boolean hasValue(String field) {
        // Placeholder values count as empty: blank, "null" or "false" in any case, "0" and "[]";
        // e.g. " NULL " gives false.
        if (field == null) return false;
        String s = field.trim();
        return !s.isEmpty() && !"null".equalsIgnoreCase(s)
                && !"0".equals(s) && !"false".equalsIgnoreCase(s)
                && !"[]".equals(s);
    }

    /**
     * Language code sent to the source-list API: 0 for the China locale, 2 for the US locale, 1
     * for any other.
     */
    private static int localeCode() {
        Locale locale = LocaleManager.getUserLocale(AppHolder.getInstance().getContext());
        if (LocaleManager.CHINA_LOCALE.equals(locale)) {
            return 0;
        } else if (LocaleManager.US_LOCALE.equals(locale)) {
            return 2;
        } else {
            return 1;
        }
    }

    private static void drainFetchQueue() {
        // Takes ids from the front, so the latest request is fetched first, and never lets more
        // than two fetches run.
        while (activeFetches < maxConcurrentFetches && !fetchQueue.isEmpty()) {
            final int videoId = fetchQueue.pollFirst();
            activeFetches++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean[] fetched;
                    try {
                        fetched = fetchFeatures(videoId);
                    } catch (Throwable e) {
                        Log.w(mediaFeaturesThreadName, new StringBuilder().append("fetch ").append(videoId)
                                .append(" failed: ").append(e).toString(), e);
                        fetched = null;
                    }
                    final boolean[] result = fetched;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main looper, so the counter and maps are only touched
                            // there once fetches start.
                            activeFetches--;
                            // Listeners are removed even when result is null, so a failed fetch
                            // calls nobody and a later request starts afresh.
                            List<MediaFeatureListener> listeners = pendingCallbacks.remove(videoId);
                            if (result != null) {
                                featureCache.put(videoId, result);
                                // Persists "flag,flag,now" for getCachedFeatures, e.g. "0,1,<ms>".
                                SpUtils.getInstance().putString("mf_" + videoId,
                                        (result[0] ? "1" : "0") + "," + (result[1] ? "1" : "0")
                                                + "," + System.currentTimeMillis());
                                if (listeners != null) {
                                    for (MediaFeatureListener l : listeners)
                                        l.onFeaturesLoaded(videoId, result[0], result[1]);
                                }
                            }
                            // Frees the slot just released for the next queued id.
                            drainFetchQueue();
                        }
                    });
                }
            }, mediaFeaturesThreadName).start();
        }
    }

    public static void requestFeatures(int videoId, MediaFeatureListener listener) {
        // Non-positive ids are ignored and the listener is never called.
        if (videoId <= 0) {
            return;
        }
        // 命中缓存（内存 / SpUtils 持久）直接回调，零线程
        boolean[] cached = getCachedFeatures(videoId);
        if (cached != null) {
            // Called synchronously on the caller's thread before requestFeatures returns.
            listener.onFeaturesLoaded(videoId, cached[0], cached[1]);
            return;
        }
        // 已在排队/拉取中：挂监听等结果即可，不重复入队
        List<MediaFeatureListener> waiting = pendingCallbacks.get(videoId);
        if (waiting != null) {
            // Covers both queued ids and ids already handed to a worker, since both keep their
            // pendingCallbacks entry.
            waiting.add(listener);
            return;
        }
        ArrayList<MediaFeatureListener> listeners = new ArrayList<>();
        listeners.add(listener);
        pendingCallbacks.put(videoId, listeners);
        // 后请求的优先：插到队头
        fetchQueue.addFirst(videoId);
        // 队列有上限：超出时从队尾（最早的请求）丢弃，并移除其回调
        while (fetchQueue.size() > maxQueuedSources) {
            // Dropped listeners are never called; an id already taken by a worker is no longer in
            // the queue and cannot be dropped.
            Integer dropped = fetchQueue.pollLast();
            if (dropped != null) {
                pendingCallbacks.remove(dropped);
            }
        }
        // Starts a worker if fewer than two are running; otherwise the id waits for a completion
        // callback to drain it.
        drainFetchQueue();
    }
}
