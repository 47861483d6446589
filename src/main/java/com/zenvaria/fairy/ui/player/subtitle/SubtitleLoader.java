/*
 * Fetches a subtitle file by URL on a daemon background thread, parses it into cues and posts the
 * result back through a main-looper handler. A static LRU cache, shared by every loader, lets a
 * repeated URL be answered synchronously inside load. Each load or cancel bumps requestId and
 * clears the stored callback, so a result from an older request is dropped in deliverResult. A
 * file that parses to no cues and any thrown error both reach the callback as onError.
 */
package com.zenvaria.fairy.ui.player.subtitle;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.zenvaria.support.request.HttpBytes;
import com.zenvaria.support.xlog.XLog;

import java.util.List;

/** Loads subtitle files off the main thread and keeps results cached. */
final class SubtitleLoader {
    private static final String TAG = "SubtitleLoader";
    private static final int MAX_SIZE_BYTES = 4 * 1024 * 1024;

    interface LoadCallback {
        void onLoaded(String url, List<SubtitleCue> cues);
        void onError(String url);
    }

    /**
     * Static, so cached cues are shared across all loader instances; with the default entry-count
     * sizing, at most eight URLs are kept.
     */
    private static final LruCache<String, List<SubtitleCue>> cache = new LruCache<>(8);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int requestId;
    private LoadCallback callback;

    /**
     * The bumped id makes deliverResult ignore results still in flight, and removing the handler's
     * messages drops one already posted but not yet run.
     */
    void cancel() {
        requestId++;
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    void load(final String url, final LoadCallback cb) {
        cancel();
        List<SubtitleCue> cached = cache.get(url);
        if (cached != null) {
            cb.onLoaded(url, cached);
            return;
        }
        callback = cb;
        // Captured before the thread starts; it is compared with requestId only inside the posted
        // runnable, on the main thread.
        final int id = requestId;
        Thread connThread = new Thread(new Runnable() {
            @Override public void run() {
                byte[] bytes = null;
                List<SubtitleCue> cues = null;
                try {
                    bytes = HttpBytes.get(url, MAX_SIZE_BYTES);
                    cues = SubtitleParser2.parseSubtitles(SubtitleParser2.decodeBytes(bytes));
                    // An empty result is reported as an error rather than an empty success, and is
                    // never cached.
                    if (cues.isEmpty()) {
                        XLog.info(TAG, "no cues: " + url);
                        cues = null;
                    } else {
                        // A caching failure still delivers the parsed cues.
                        try {
                            cache.put(url, cues);
                        } catch (Throwable t) {
                            XLog.info(TAG, "load failed: " + url + ", " + t);
                        }
                    }
                } catch (Throwable t) {
                    XLog.info(TAG, "load failed: " + url + ", " + t);
                    cues = null;
                }
                // Runs for success and failure alike; null cues turn into onError on the main
                // thread.
                deliverResult(id, url, cues);
            }
        }, "subtitle-loader");
        connThread.setDaemon(true);
        connThread.start();
    }

    private void deliverResult(final int id, final String url, final List<SubtitleCue> cues) {
        handler.post(new Runnable() {
            @Override public void run() {
                LoadCallback current = callback;
                // A changed id means a later load or cancel superseded this request; a null
                // callback means it was already delivered or cancelled.
                if (id != requestId || current == null) {
                    return;
                }
                // Cleared before invoking, so a load started from inside the callback keeps the
                // callback it installs.
                callback = null;
                if (cues != null) {
                    current.onLoaded(url, cues);
                } else {
                    current.onError(url);
                }
            }
        });
    }
}
