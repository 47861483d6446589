package com.zenvaria.support.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Diagnostic events (crashes, freezes, app start, node failures, the daily stats summary) with the
 * device's identity. The tree names no server to send them to, so each event is kept as one JSON line
 * in files/diag/events.log.
 */
public final class DiagnosticUploader {

    /** The device identity that goes with every event. */
    public interface DeviceInfoProvider {
        String getDeviceId();

        String getNetworkType();

        String getAccount();

        String getMacAddress();

        String getBuildNumber();

        String getAppVersion();

        String getOsVersion();

        List<String> getSecretValues();

        String getPlatform();

        String getDeviceModel();
    }

    private static final String PREFS = "diag_uploader";
    private static final String STATS_PREFS = "diag_daily_stats";

    private static volatile Context appContext;
    private static volatile DeviceInfoProvider provider;

    private DiagnosticUploader() {
    }

    /** Keeps the context and identity, and reports the previous day's stats summary if a day passed. */
    public static void init(Context context, DeviceInfoProvider deviceInfoProvider) {
        appContext = context.getApplicationContext();
        provider = deviceInfoProvider;
        Map<String, Object> daily = StatsReporter.flushDailyStats(
                appContext.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE));
        if (daily != null) {
            report("info", "daily_stats", StatsReporter.buildDailySummary(daily), null, daily, null);
        }
    }

    public static void report(String level, String type, String text, String throwStack,
                              Map<String, Object> detail, String issueKey) {
        Context context = appContext;
        if (context == null) return;
        try {
            JSONObject event = new JSONObject();
            event.put("time", System.currentTimeMillis());
            event.put("level", level);
            event.put("type", type);
            event.put("text", text);
            event.put("stack", throwStack);
            event.put("key", issueKey);
            if (detail != null) event.put("detail", new JSONObject(detail));
            DeviceInfoProvider info = provider;
            if (info != null) {
                event.put("device", info.getDeviceId());
                event.put("model", info.getDeviceModel());
                event.put("os", info.getOsVersion());
                event.put("app", info.getAppVersion());
                event.put("net", info.getNetworkType());
            }
            File dir = new File(context.getFilesDir(), "diag");
            dir.mkdirs();
            synchronized (DiagnosticUploader.class) {
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(new File(dir, "events.log"), true), StandardCharsets.UTF_8)) {
                    out.write(event.toString());
                    out.write('\n');
                }
            }
        } catch (Exception ignored) {
            // A diagnostic that cannot be kept is dropped.
        }
    }

    /** True the first time it is asked for this key on this install, false afterwards. */
    public static synchronized boolean reportOnce(String key) {
        Context context = appContext;
        if (context == null) return false;
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getBoolean(key, false)) return false;
        sp.edit().putBoolean(key, true).apply();
        return true;
    }

    /** Events are kept at once, so no sending waits on a back-off. */
    public static void resetBackoffAndWake() {
    }
}
