/*
 * Fetches an update manifest from two HTTP sources in parallel and returns the parsed result with
 * the highest versionCode. Each source runs on its own thread and stores its body or error in
 * shared arrays guarded by one lock. The calling thread waits on that lock until both sources
 * finish, a hard deadline passes, or one second after the first success. It then parses every body
 * that arrived. Parsing picks a test block when the device id from textSource appears in
 * testDevices, builds a deduplicated mirror list, derives the force flag and chooses release notes
 * by language. If no body parses, the per-source errors are thrown together as one
 * UpdateException.
 */
package com.zenvaria.dal.http.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import app.AppHolder;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.support.request.LegacyTlsCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker {

    private static final String TAG = "RemoteUpdate";
    private static final boolean DEBUG_ENABLED = false;

    public static final String PRIMARY_URL =
            "https://updates-vip.example/update/update.json";
    public static final String ACCELERATE_URL =
            "https://updates-accel.example/update/update.json";

    public static final String FILES_URL = "https://files.example/update.json";
    public static final String FILES_URL_ALT = FILES_URL;

    /**
     * URLS and LABELS are parallel arrays: LABELS[i] names source i in thread names, the error log
     * and setSource, so both must keep the same length and order.
     */
    private static final String[] URLS = {PRIMARY_URL, ACCELERATE_URL};
    private static final String[] LABELS = {"oss", "acc"};

    /**
     * Supplies the device id that is matched against testDevices; while it is null, or returns
     * null or throws, no test-channel selection happens.
     */
    public static volatile TextSource textSource;

    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;
    /**
     * Caps both the declared Content-Length in fetchText and the body in parseUpdateJson, where
     * the check compares string length in chars.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024;
    /**
     * Serves as the per-call cancel deadline and, plus 200 ms, as the overall wait cap in
     * fetchUpdateInfo.
     */
    private static final long REQUEST_TIMEOUT_MS = 3500;
    /** Once the fastest source succeeds, wait a tiny extra grace period for the
     *  remaining known sources, then return immediately. */
    private static final long EXTRA_WAIT_MS = 1000L;
    /**
     * A daemon timer, so pending deadline tasks never keep the process alive; a single timer
     * thread runs every scheduled cancel.
     */
    private static final Timer DEADLINE_TIMER =
            new Timer("update-json-deadline", true);

    private UpdateChecker() {
    }

    /**
     * Returns 0 on any failure, which parseUpdateJson treats as unknown and so skips the
     * forceBelow rule.
     */
    private static int getVersionCode() {
        try {
            Context context = AppHolder.getInstance().getContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static String loadSourceText() {
        TextSource source = textSource;
        try {
            return source == null ? null : source.getText();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Cancelling the call from the timer makes execute() throw, and that throw is wrapped below,
     * so a stalled server costs about 3.5 s whatever the client timeouts are.
     */
    private static String fetchText(OkHttpClient client, String url) throws UpdateException {
        try {
            Call call = client.newCall(new Request.Builder().url(url)
                    .header("Cache-Control", "no-cache").build());
            TimerTask deadline = new TimerTask() {
                @Override
                public void run() {
                    call.cancel();
                }
            };
            DEADLINE_TIMER.schedule(deadline, REQUEST_TIMEOUT_MS);
            Response response;
            try {
                response = call.execute();
            } finally {
                deadline.cancel();
            }
            try {
                if (!response.isSuccessful()) {
                    throw new UpdateException("HTTP " + response.code());
                }
                // contentLength is -1 when the length is unknown, so such bodies pass here and are
                // size-checked only later in parseUpdateJson.
                long declaredLength = response.body().contentLength();
                if (declaredLength > MAX_JSON_BYTES) {
                    throw new UpdateException("too large: " + declaredLength);
                }
                return response.body().string();
            } finally {
                try {
                    response.body().close();
                } catch (Exception ignored) {
                }
            }
        } catch (UpdateException e) {
            // Rethrown unchanged so HTTP and size messages are not wrapped twice; any other
            // failure, including cancellation, becomes its toString text.
            throw e;
        } catch (Throwable t) {
            throw new UpdateException(String.valueOf(t));
        }
    }

    public static UpdateResponse fetchUpdateInfo() throws UpdateException {
        final int sourceCount = URLS.length;
        final String[] bodies = new String[sourceCount];
        final String[] errors = new String[sourceCount];
        final boolean[] done = new boolean[sourceCount];
        final Object lock = new Object();
        // One client is shared by both worker threads.
        final OkHttpClient client = LegacyTlsCompat.applyWithNewRoots(new OkHttpClient.Builder())
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        for (int i = 0; i < sourceCount; i++) {
            final int index = i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String body = null;
                    String error = null;
                    try {
                        body = fetchText(client, URLS[index]);
                    } catch (Throwable t) {
                        // String.valueOf turns a null message into the text "null", so a failed
                        // source always records a non-null error.
                        error = String.valueOf(t.getMessage());
                    }
                    // Writing under the lock and calling notifyAll wakes the waiting caller, which
                    // then re-evaluates completion and its deadline.
                    synchronized (lock) {
                        bodies[index] = body;
                        errors[index] = error;
                        done[index] = true;
                        lock.notifyAll();
                    }
                }
            }, "update-json-" + LABELS[i]).start();
        }

        final long start = SystemClock.elapsedRealtime();
        synchronized (lock) {
            long firstSuccessAt = -1;
            while (true) {
                boolean allDone = true;
                for (boolean d : done) {
                    allDone &= d;
                }
                long now = SystemClock.elapsedRealtime();
                if (firstSuccessAt < 0) {
                    for (int i = 0; i < sourceCount; i++) {
                        if (done[i] && bodies[i] != null) {
                            firstSuccessAt = now;
                            break;
                        }
                    }
                }
                // Example: with start at 0, the hard cap is 3700 ms. A success at 800 ms gives
                // min(3700, 1800) = 1800. A success at 3000 ms gives min(3700, 4000) = 3700.
                long deadline = start + REQUEST_TIMEOUT_MS + 200;
                if (firstSuccessAt >= 0) {
                    deadline = Math.min(deadline, firstSuccessAt + EXTRA_WAIT_MS);
                }
                if (allDone || now >= deadline) {
                    break;
                }
                try {
                    // The floor of 1 ms keeps the timeout positive, because wait(0) would block
                    // until notified.
                    lock.wait(Math.max(1L, deadline - now));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and continues with whatever bodies have already
                    // arrived.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        final String lang = currentLanguage();
        final int currentVersionCode = getVersionCode();
        final String deviceId = loadSourceText();
        final StringBuilder errorLog = new StringBuilder();
        UpdateResponse best = null;
        int bestVersion = 0;

        // Sources are read in URLS order, so on equal versionCode the oss result is kept.
        for (int i = 0; i < sourceCount; i++) {
            String body;
            // Read under the lock because a worker may still be writing after the wait loop broke
            // on its deadline.
            synchronized (lock) {
                body = bodies[i];
                if (body == null) {
                    // A source that is still not done when read is logged as "timeout"; its thread
                    // keeps running and its later result is not used.
                    errorLog.append(LABELS[i]).append(": ").append(done[i] ? errors[i] : "timeout").append("; ");
                    continue;
                }
            }
            try {
                UpdateResponse response =
                        parseUpdateJson(body, lang, deviceId, currentVersionCode);
                response.getData().setSource(LABELS[i]);
                int version = response.getData().getVersionCode();
                // Only a strictly newer version replaces an earlier source's result.
                if (best == null || version > bestVersion) {
                    best = response;
                    bestVersion = version;
                }
            } catch (UpdateException e) {
                errorLog.append(LABELS[i]).append(": ").append(e.getMessage()).append("; ");
            }
        }

        if (best == null) {
            // The message joins "label: reason; " entries, for example "oss: HTTP 404; acc:
            // timeout; ".
            throw new UpdateException(errorLog.toString());
        }
        return best;
    }

    private static boolean isHttpUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * An object is searched in a language-specific key order, and the first non-empty text is
     * returned. For example, lang "en" with notes {"zh":"x"} skips the empty en, tw and hk keys
     * and returns "x". A string or array value is used directly.
     */
    private static String pickLocalizedNotes(Object notesValue, String lang) {
        if (notesValue == null || notesValue == JSONObject.NULL) {
            return "";
        }
        if (notesValue instanceof JSONObject) {
            JSONObject notes = (JSONObject) notesValue;
            String[] order;
            if ("en".equals(lang)) {
                order = new String[]{"en", "tw", "hk", "zh", "cn"};
            } else if ("tw".equals(lang)) {
                order = new String[]{"tw", "hk", "zh", "cn", "en"};
            } else {
                order = new String[]{"zh", "cn", "tw", "hk", "en"};
            }
            for (String key : order) {
                String text = jsonToText(notes.opt(key));
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
            return "";
        }
        return jsonToText(notesValue);
    }

    /**
     * Passes no device id and a version of 0, so neither the test channel nor forceBelow can
     * apply.
     */
    static UpdateResponse parseUpdateInfo(String body, String lang)
            throws UpdateException {
        return parseUpdateJson(body, lang, null, 0);
    }

    static UpdateResponse parseUpdateJson(String body, String lang, String deviceId,
            int currentVersionCode)
            throws UpdateException {
        // A null body and an oversized body are both reported as "empty".
        if (body == null || body.length() > MAX_JSON_BYTES) {
            throw new UpdateException("empty");
        }
        // Drops a leading byte order mark (U+FEFF), which the JSONObject parser would otherwise
        // reject.
        String json = body.length() > 0 && body.charAt(0) == 0xFEFF ? body.substring(1) : body;
        JSONObject root;
        try {
            root = new JSONObject(json.trim());
        } catch (Exception e) {
            throw new UpdateException("bad json: " + e.getMessage());
        }
        // A missing "enable" key counts as enabled.
        if (!root.optBoolean("enable", true)) {
            throw new UpdateException("disabled");
        }

        JSONObject info = root;
        boolean testChannel = false;
        JSONObject testBlock = root.optJSONObject("test");
        JSONArray testDevices = root.optJSONArray("testDevices");
        // Selection needs the test block, the testDevices array and a non-empty device id; entries
        // are trimmed and compared ignoring case.
        if (testBlock != null && testDevices != null && deviceId != null && deviceId.length() > 0) {
            for (int i = 0; i < testDevices.length(); i++) {
                if (deviceId.equalsIgnoreCase(testDevices.optString(i, "").trim())) {
                    testChannel = true;
                    break;
                }
            }
        }
        if (testChannel) {
            // A disabled test block throws even when the root is enabled, so a listed device gets
            // no result instead of the public one.
            if (!testBlock.optBoolean("enable", true)) {
                throw new UpdateException("disabled");
            }
            info = testBlock;
        }

        // Fields come only from the selected block; keys absent from the test block are not taken
        // from the root.
        int versionCode = info.optInt("versionCode", 0);
        String primaryUrl = info.optString("url", "").trim();
        if (versionCode <= 0) {
            throw new UpdateException("versionCode missing");
        }
        ArrayList<String> urls = new ArrayList<String>();
        JSONArray urlArray = info.optJSONArray("urls");
        if (urlArray != null) {
            // Only the first 8 entries are examined, and non-http values and duplicates are
            // dropped.
            for (int i = 0; i < urlArray.length() && i < 8; i++) {
                String value = urlArray.optString(i, "").trim();
                if (isHttpUrl(value) && !urls.contains(value)) {
                    urls.add(value);
                }
            }
        }
        if (isHttpUrl(primaryUrl) && !urls.contains(primaryUrl)) {
            urls.add(0, primaryUrl);
        }
        if (urls.isEmpty()) {
            throw new UpdateException("url missing");
        }
        String url = isHttpUrl(primaryUrl) ? primaryUrl : urls.get(0);

        boolean force = info.optBoolean("force", false);
        int forceBelow = info.optInt("forceBelow", 0);
        // Example: with forceBelow 120 and installed version 100, force is set; with an installed
        // version of 0 (unknown), this rule does not apply.
        if (forceBelow > 0 && currentVersionCode > 0 && currentVersionCode < forceBelow) {
            force = true;
        }
        String sha256 = info.optString("sha256", "").trim().toLowerCase(Locale.US);
        UpdateResponse.UpdateInfo model = new UpdateResponse.UpdateInfo();
        model.setVersionCode(versionCode);
        model.setVersionName(info.optString("versionName", ""));
        // A forced update stores FLAG_OFF (0), and any other update stores FLAG_ON (1).
        model.setUpdateType(force ? FLAG_OFF : FLAG_ON);
        model.setUpdateUrl(url);
        model.setMirrors(urls);
        // The lowercased hash is kept only if it is exactly 64 hex chars; otherwise null is
        // stored.
        model.setSha256(sha256.matches("[0-9a-f]{64}") ? sha256 : null);
        // A negative size is clamped to 0.
        model.setFileSize(Math.max(0L, info.optLong("size", 0L)));
        model.setTestChannel(testChannel);
        model.setDetailInfo(pickLocalizedNotes(info.opt("notes"), lang));
        model.setEnable(FLAG_ON);

        UpdateResponse response = new UpdateResponse();
        response.setCode(0);
        response.setMsg("update.json");
        response.setData(model);
        return response;
    }

    /**
     * Array elements are joined with newlines and the result is trimmed; a JSON null yields "".
     */
    private static String jsonToText(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                String line = array.optString(i, "");
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString().trim();
        }
        return String.valueOf(value).trim();
    }

    /**
     * Maps the user locale to "en" or "tw"; any other locale, or any failure, yields "zh", which
     * matches one of the three key orders in pickLocalizedNotes.
     */
    private static String currentLanguage() {
        try {
            Locale locale = LocaleManager.getUserLocale(AppHolder.getInstance().getContext());
            if (LocaleManager.US_LOCALE.equals(locale)) {
                return "en";
            }
            if (LocaleManager.TAIWAN_LOCALE.equals(locale)) {
                return "tw";
            }
        } catch (Throwable ignored) {
        }
        return "zh";
    }

    public interface TextSource {
        String getText();
    }

    public static final class UpdateException extends Exception {
        UpdateException(String message) {
            super(message);
        }
    }
}
