/*
 * Talks to the feedback server. loadChannels and loadOptions do their HTTP work on a new named
 * thread and hand results back through deliverResult, which posts to the main looper.
 * submitFeedback runs on the caller's thread and returns a SubmitResult. The channel catalog is
 * cached in a volatile in-memory copy plus a JSON file in the files dir, both valid for 12 hours
 * and tied to a schema version. Form options are kept in SharedPreferences as the raw body with
 * the base URL it came from. loadOptions and submitFeedback first check hasApiKey and stop with
 * APP_NO_KEY when it is false.
 */
package com.zenvaria.fairy.ui.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenvaria.support.request.HttpForm;
import com.zenvaria.support.util.DiagLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 反馈数据服务：拉取选项、频道表，提交反馈 (multipart)。
 * <p>
 * 选项缓存在 SharedPreferences; 频道表缓存在文件和内存 (12h)。
 */
public final class FeedbackOptionsLoader {

    /** 频道表缓存有效期 (12h) */
    private static final long CHANNEL_CACHE_MAX_AGE_MS = 12L * 3600 * 1000;

    private static final String PREFS_NAME = "feedback";

    /**
     * The options body and its source base URL are saved side by side, so loadCachedOptions can
     * reject a body saved under another base.
     */
    private static final String OPTIONS_PREFS_KEY = "options_v2";
    private static final String OPTIONS_BASE_PREFS_KEY = "options_v2_base";
    private static final String CHANNELS_CACHE_FILE_NAME = "feedback_channels_v2.json";

    /**
     * Last catalog that parsed, shared between the caller and the loader threads.
     * cachedChannelsTime records when it was stored in memory, not when it was downloaded.
     */
    private static volatile FeedbackUtils.ChannelCatalog cachedChannels;
    private static volatile long cachedChannelsTime;

    /**
     * 反馈服务基址（无尾部 "/"）。
     */
    static final String BASE_URL = FeedbackUtils.stripTrailingSlashes("https://203.0.113.10:9443");

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread produced the
     * result.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final String EMPTY_TEXT = "";

    /**
     * 结果在主线程回调。
     */
    public interface FeedbackCallback<T> {
        /**
         * error = null 表示成功; 否则是错误码 (如 APP_NETWORK / APP_TIMEOUT / APP_BAD_RESPONSE).
         */
        void onResult(T value, String error);
    }

    private FeedbackOptionsLoader() {
    }

    // ------------------------------------------------------------------
    // Options
    // ------------------------------------------------------------------

    private static <T> void deliverResult(final FeedbackCallback<T> cb, final T value, final String error) {
        // A null callback gets nothing posted.
        if (cb == null) return;
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(value, error);
            }
        });
    }

    private static SharedPreferences getFeedbackPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean hasApiKey() {
        return false;
    }

    // ------------------------------------------------------------------
    // Channels
    // ------------------------------------------------------------------

    static void loadChannels(Context ctx, final FeedbackUtils.FeedbackConfig config, final FeedbackCallback<FeedbackUtils.ChannelCatalog> cb) {
        // With no config, the catalog must be schema 2 and is fetched from BASE_URL/channels.json.
        // Otherwise both the schema and the URL come from the config.
        final int expectedSchema = config == null ? 2 : config.channelsSchemaVersion;
        // 内存缓存在 12h 内且 schema 相同时直接回调
        FeedbackUtils.ChannelCatalog inMemory = cachedChannels;
        // Math.abs also treats a clock set backwards by less than 12h as fresh. A schema change
        // invalidates the memory copy even when it is recent.
        if (inMemory != null && inMemory.schemaVersion == expectedSchema
                && Math.abs(System.currentTimeMillis() - cachedChannelsTime) < CHANNEL_CACHE_MAX_AGE_MS) {
            deliverResult(cb, inMemory, null);
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        final String fetchUrl = config == null ? FeedbackOptionsLoader.BASE_URL + "/channels.json" : config.liveChannelsUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 先看本地缓存文件, 12h 内有效
                File cacheFile = new File(appCtx.getFilesDir(), CHANNELS_CACHE_FILE_NAME);
                String cached = null;
                if (cacheFile.exists()) {
                    cached = readFileText(cacheFile);
                }

                FeedbackUtils.ChannelCatalog cat = null;
                if (cached != null) {
                    try {
                        // cat keeps a stale but parsable catalog even when the file is not fresh.
                        // The fetch below only replaces cat on success, so a failed fetch then
                        // delivers this stale copy with a null error.
                        cat = FeedbackUtils.ChannelCatalog.parse(cached, expectedSchema);
                        boolean fresh = Math.abs(System.currentTimeMillis() - cacheFile.lastModified()) < CHANNEL_CACHE_MAX_AGE_MS;
                        if (fresh) {
                            cachedChannels = cat;
                            // The memory time is set to now, not the file's mtime, so a file
                            // nearly 12h old is served from memory for another 12h.
                            cachedChannelsTime = System.currentTimeMillis();
                            deliverResult(cb, cat, null);
                            return;
                        }
                    } catch (FeedbackUtils.SchemaMismatchException sme) {
                        // schema 不匹配: 删掉缓存文件, 重新拉取
                        cacheFile.delete();
                        cached = null;
                        cat = null;
                    } catch (Exception ignored) {
                        cached = null;
                        cat = null;
                    }
                }

                // err keeps APP_BAD_RESPONSE when an unexpected exception, such as a parse failure
                // on a 200 body, is swallowed. A non-200 reply gives HTTP_ plus the code, e.g.
                // HTTP_404.
                String err = "APP_BAD_RESPONSE";
                try {
                    HttpForm.Result r = HttpForm.get(fetchUrl, null);
                    if (r.httpCode == 200) {
                        // Parsing comes before writing, so a body that fails to parse never
                        // replaces the cache file.
                        cat = FeedbackUtils.ChannelCatalog.parse(r.body, expectedSchema);
                        writeFileAtomically(cacheFile, r.body);
                        err = null;
                    } else {
                        err = "HTTP_" + r.httpCode;
                    }
                } catch (IOException ioe) {
                    err = "APP_NETWORK";
                } catch (FeedbackUtils.SchemaMismatchException sme) {
                    err = "SCHEMA";
                } catch (Exception ignored) {
                }

                // 拉取失败时用过期的本地缓存兜底
                if (cat == null && cached != null) {
                    try {
                        cat = FeedbackUtils.ChannelCatalog.parse(cached, expectedSchema);
                    } catch (Exception ignored) {
                    }
                }

                // Any catalog about to be delivered, fresh or stale, goes into the memory cache,
                // and only a complete failure is logged. The callback gets either a catalog with a
                // null error, or null with the error code.
                if (cat != null) {
                    cachedChannels = cat;
                    cachedChannelsTime = System.currentTimeMillis();
                } else {
                    DiagLog.log("feedback", "取频道表失败 " + err);
                }
                final FeedbackUtils.ChannelCatalog deliverCat = cat;
                deliverResult(cb, deliverCat, deliverCat == null ? err : null);
            }
        }, "feedback-channels").start();
    }

    /**
     * 拉取反馈表单配置; 请求失败 (且不是 UNAUTHORIZED) 时用 SharedPreferences 里上次的缓存兜底。
     */
    static void loadOptions(Context ctx, final FeedbackCallback<FeedbackUtils.FeedbackConfig> cb) {
        final Context appCtx = ctx.getApplicationContext();
        // When hasApiKey is false, the callback gets APP_NO_KEY immediately and no thread is
        // started.
        if (!hasApiKey()) {
            deliverResult(cb, null, "APP_NO_KEY");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                FeedbackUtils.FeedbackConfig cfg = null;
                String errMsg = null;
                SharedPreferences sp = getFeedbackPrefs(appCtx);
                String url = FeedbackOptionsLoader.BASE_URL + "/api/v1/feedback/options";
                try {
                    HttpForm.Result r = HttpForm.get(url, "");
                    if (r.httpCode == 200) {
                        // parseConfig runs before the body is saved. An unparsable reply falls to
                        // the generic catch as APP_BAD_RESPONSE and is never cached.
                        cfg = FeedbackUtils.FeedbackConfig.parseConfig(r.body, FeedbackOptionsLoader.BASE_URL);
                        // 写回 SP 作离线缓存
                        sp.edit().putString(OPTIONS_PREFS_KEY, r.body)
                                .putString(OPTIONS_BASE_PREFS_KEY, FeedbackOptionsLoader.BASE_URL).apply();
                    } else {
                        // A non-200 body is read with the submit-response parser to get an error
                        // code, which decides below whether the cache may be used.
                        FeedbackUtils.SubmitResult fail = FeedbackUtils.parseSubmitResponse(r.httpCode, r.body);
                        errMsg = fail.code;
                        DiagLog.log("feedback", "取反馈选项失败 HTTP " + r.httpCode + " " + errMsg);
                        cfg = null;
                    }
                } catch (IOException ie) {
                    // isNetworkError splits each IOException into APP_NETWORK or APP_TIMEOUT.
                    errMsg = FeedbackUtils.isNetworkError(ie) ? "APP_NETWORK" : "APP_TIMEOUT";
                    DiagLog.log("feedback", "取反馈选项失败 " + DiagLog.describe(ie));
                } catch (Exception e) {
                    DiagLog.log("feedback", "反馈选项解析不了 " + DiagLog.describe(e));
                    errMsg = "APP_BAD_RESPONSE";
                }
                // 请求失败且不是 UNAUTHORIZED 时用上次缓存兜底
                if (cfg == null && !"UNAUTHORIZED".equals(errMsg)) {
                    FeedbackUtils.FeedbackConfig stale = loadCachedOptions(sp);
                    if (stale != null) {
                        DiagLog.log("feedback", "用缓存的反馈选项");
                        cfg = stale;
                    }
                }
                final FeedbackUtils.FeedbackConfig deliverCfg = cfg;
                deliverResult(cb, deliverCfg, deliverCfg == null ? errMsg : null);
            }
        }, "feedback-options").start();
    }

    private static FeedbackUtils.FeedbackConfig loadCachedOptions(SharedPreferences sp) {
        String body = sp.getString(OPTIONS_PREFS_KEY, null);
        // No saved body, or a body whose saved base URL differs from BASE_URL, counts as no cache.
        if (body == null || !FeedbackOptionsLoader.BASE_URL.equals(sp.getString(OPTIONS_BASE_PREFS_KEY, EMPTY_TEXT))) {
            return null;
        }
        try {
            // A saved body that no longer parses is treated as no cache rather than an error.
            return FeedbackUtils.FeedbackConfig.parseConfig(body, FeedbackOptionsLoader.BASE_URL);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 把缓存文件读成 UTF-8 字符串. 任意 IOException 直接返 null, caller 当作 cache miss 处理.
     */
    private static String readFileText(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) sink.write(buf, 0, n);
            return new String(sink.toByteArray(), "UTF-8");
        } catch (IOException ignored) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ------------------------------------------------------------------
    // Submit (multipart)
    // ------------------------------------------------------------------

    /**
     * 同步提交, <b>必须在后台线程调</b>. 普通 fields + 视频 file part 同时上. 进度通过 {@link com.zenvaria.support.request.HttpForm.Progress} 回调.
     */
    static FeedbackUtils.SubmitResult submitFeedback(Map<String, String> fields, File videoFile, String videoFileName, HttpForm.Progress progress) {
        // fields must be non-null: it is read for the log line after every request attempt.
        if (!hasApiKey()) {
            FeedbackUtils.SubmitResult r = new FeedbackUtils.SubmitResult();
            r.code = "APP_NO_KEY";
            return r;
        }
        FeedbackUtils.SubmitResult result;
        // A given video is sent as part fault_video, with its MIME type chosen from the file
        // name's extension. Without a file, only the text fields are posted.
        HttpForm.FilePart fp = videoFile == null ? null
                : new HttpForm.FilePart("fault_video", videoFileName,
                FeedbackUtils.mimeForExtension(videoFileName), videoFile);
        try {
            HttpForm.Result r = HttpForm.postMultipart(
                    FeedbackOptionsLoader.BASE_URL + "/api/v1/feedback", EMPTY_TEXT, fields, fp, progress);
            result = FeedbackUtils.parseSubmitResponse(r.httpCode, r.body);
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is caught before IOException because it is a subclass, so an
            // unreadable video reports APP_VIDEO_READ rather than a network code.
            result = new FeedbackUtils.SubmitResult();
            result.code = "APP_VIDEO_READ";
        } catch (IOException ie) {
            result = new FeedbackUtils.SubmitResult();
            result.code = FeedbackUtils.isNetworkError(ie) ? "APP_NETWORK" : "APP_TIMEOUT";
            DiagLog.log("feedback", "提交反馈网络出错 " + DiagLog.describe(ie));
        }
        // Each outcome that reaches here is logged with the need field, a video marker, HTTP
        // status, code and, when present, the feedback id.
        DiagLog.log("feedback", "提交反馈 need=" + fields.get("need")
                        + (videoFile != null ? " +视频" : "")
                        + " → HTTP " + result.httpStatus + " " + result.code
                        + (result.feedbackId.length() > 0 ? " #" + result.feedbackId : ""));
        return result;
    }

    // ------------------------------------------------------------------
    // File IO
    // ------------------------------------------------------------------

    /**
     * 先写 *.tmp 再 renameTo; 失败时删掉临时文件
     */
    private static void writeFileAtomically(File dst, String content) {
        // The temp file sits beside the destination, so renameTo moves within one directory.
        File tmp = new File(dst.getPath() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(content.getBytes("UTF-8"));
            // Closed before the rename and then nulled, so finally does not close it a second
            // time.
            fos.close();
            fos = null;
            if (!tmp.renameTo(dst)) tmp.delete();
        } catch (IOException ignored) {
            // A write error deletes the partial temp file and is not reported, so the caller still
            // delivers the catalog it already parsed.
            tmp.delete();
        } finally {
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) try { in.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) try { out.close(); } catch (IOException ignored) { }
    }
}
