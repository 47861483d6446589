package com.zenvaria.fairy.ui.player;

import android.content.Context;
import android.content.SharedPreferences;

import app.player.PlayerType;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.xplayer.controller.BaseHqVideoView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 按 key 保存每个频道或点播的播放偏好。
 */
public final class PlayMemory {

    // 最多记录 400 个不同的 key
    private static final int MAX_ENTRIES = 400;
    private static final String PREFS_NAME = "play_memory";
    private static final String KEY_ACCESS_TIME = "at";
    private static final String KEY_SIZE = "a";
    private static final String KEY_SPEED = "s";
    private static final String KEY_SUBTITLE = "sub";
    private static final String KEY_TRACK_INDEX = "ti";
    private static final String KEY_TRACK_NAME = "tn";
    private static final String KEY_TYPE = "d";
    public static final String OFF_MARKER = "\u0000off";

    private PlayMemory() {
    }

    public static void applyToPlayer(String key) {
        FairyApplication app = FairyApplication.instance;
        if (app == null) return;
        app.configurePlayer(getResolvedType(key), getResolvedSize(key));
    }

    public static String buildLiveKey(int channelId) {
        return channelId < 0 ? null : "live:" + channelId;
    }

    public static String buildReplayKey(int programId) {
        return programId < 0 ? null : "replay:" + programId;
    }

    public static String buildVodKey(int vodId) {
        return vodId <= 0 ? null : "vod:" + vodId;
    }

    public static void clearAll() {
        try {
            SharedPreferences p = getPrefs();
            if (p != null) p.edit().clear().apply();
        } catch (Throwable ignored) {
        }
    }

    public static String getSavedSubtitle(String key) {
        JSONObject obj = readJson(key);
        if (obj == null || !obj.has(KEY_SUBTITLE)) return null;
        return obj.optString(KEY_SUBTITLE, null);
    }

    public static float getSavedSpeed(String key) {
        JSONObject obj = readJson(key);
        double s = obj == null ? 0 : obj.optDouble(KEY_SPEED, 0);
        if (!(s > 0.1 && s < 5.0)) return 0f;
        return (float) s;
    }

    public static int getResolvedSize(String key) {
        int s = getSavedSize(key);
        if (s >= 0) return s;
        int global = SpUtils.getInstance().getIntOr("playerSize", 3);
        return global >= 0 && global <= 3 ? global : 3;
    }

    public static int getResolvedType(String key) {
        int t = getSavedType(key);
        if (t >= 0) return t;
        // 读取全局播放器类型设置。
        int g = SpUtils.getInstance().getInt("playerType");

        if (g == PlayerType.EXO_PLAYER.ordinal() || g == PlayerType.IJK_PLAYER_SOFT.ordinal()) return g;
        return PlayerType.SYSTEM_PLAYER.ordinal();
    }

    public static int getSavedSize(String key) {
        JSONObject obj = readJson(key);
        int s = obj == null ? -1 : obj.optInt(KEY_SIZE, -1);
        return s >= 0 && s <= 3 ? s : -1;
    }

    public static int getSavedTrackIndex(String key, List<String> labels) {
        JSONObject obj = readJson(key);
        if (obj == null || labels == null || labels.size() < 2) return -1;
        String name = obj.optString(KEY_TRACK_NAME, "");
        int idx = obj.optInt(KEY_TRACK_INDEX, -1);
        if (!name.isEmpty() && !isPlaceholderTrack(name)) {
            for (int i = 0; i < labels.size(); i++) {
                if (name.equals(labels.get(i))) return i;
            }
            for (int i = 0; i < labels.size(); i++) {
                if (name.trim().equalsIgnoreCase(String.valueOf(labels.get(i)).trim())) return i;
            }
        }
        return idx >= 0 && idx < labels.size() ? idx : -1;
    }

    public static int getSavedType(String key) {
        JSONObject obj = readJson(key);
        return obj == null ? -1 : obj.optInt(KEY_TYPE, -1);
    }

    private static SharedPreferences getPrefs() {
        Context app = FairyApplication.instance;
        return app == null ? null : app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isPlaceholderTrack(String name) {
        for (int i = 0; i < 16; i++) {
            if (name.equals(BaseHqVideoView.formatTrackLabel(i))) return true;
        }
        return false;
    }

    private static JSONObject readJson(String key) {
        if (key == null) return null;
        try {
            SharedPreferences p = getPrefs();
            String raw = p == null ? null : p.getString(key, null);
            if (raw == null || raw.length() == 0) return null;
            return new JSONObject(raw);
        } catch (Throwable t) {
            return null;
        }
    }

    // 写入 json 字段，值为 null 时从 json 中移除该字段。
    private static void putValue(String key, String name, Object value) {
        putValues(key, new String[]{name}, new Object[]{value});
    }

    private static void putValues(String key, String[] names, Object[] values) {
        if (key == null) return;
        try {
            SharedPreferences p = getPrefs();
            if (p == null) return;
            JSONObject obj = readJson(key);
            if (obj == null) obj = new JSONObject();
            for (int i = 0; i < names.length; i++) {
                if (values[i] == null) obj.remove(names[i]);
                else obj.put(names[i], values[i]);
            }
            obj.put(KEY_ACCESS_TIME, System.currentTimeMillis());
            SharedPreferences.Editor editor = p.edit().putString(key, obj.toString());
            // 超过条目上限就淘汰最久未更新的键。
            Map<String, ?> all = p.getAll();
            if (all.size() >= MAX_ENTRIES && !all.containsKey(key)) {
                String oldKey = null;
                long oldTime = Long.MAX_VALUE;
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    long at = 0;
                    try {
                        at = new JSONObject(String.valueOf(e.getValue())).optLong(KEY_ACCESS_TIME, 0);
                    } catch (Throwable ignore) {
                    }
                    if (at < oldTime) {
                        oldTime = at;
                        oldKey = e.getKey();
                    }
                }
                if (oldKey != null) editor.remove(oldKey);
            }
            editor.apply();
        } catch (Throwable t) {
        }
    }

    public static void saveSize(String key, int playerSize) {
        putValue(key, KEY_SIZE, playerSize < 0 || playerSize > 3 ? null : playerSize);
    }

    public static void saveSpeed(String key, float speed) {
        putValue(key, KEY_SPEED, speed > 0.1f && speed < 5f ? (double) speed : null);
    }

    public static void saveSubtitle(String key, String languageLabel) {
        putValue(key, KEY_SUBTITLE, languageLabel);
    }

    public static void saveTrackIndex(String key, List<String> labels, int index) {
        if (key == null || labels == null || index < 0 || index >= labels.size()) return;
        putValues(key, new String[]{KEY_TRACK_NAME, KEY_TRACK_INDEX},
                new Object[]{String.valueOf(labels.get(index)), index});
    }

    public static void saveType(String key, int playerType) {
        putValue(key, KEY_TYPE, playerType < 0 ? null : playerType);
    }
}
