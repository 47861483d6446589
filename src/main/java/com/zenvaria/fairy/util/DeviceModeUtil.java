/*
 * Decides whether the UI uses the TV or the phone layout. A saved display mode can force TV or
 * phone. In auto mode, isTv runs detection once per process and keeps the answer in a static
 * field. Detection trusts the strong signals from isDefinitelyTv first. Otherwise it treats a
 * device as TV only when the device has no phone radio and detectFallbackScore reaches 2.
 */
package com.zenvaria.fairy.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/**
 * 显示模式（TV/手机）判定与缓存：显示模式可在“自动/电视/手机”三档间切换并保存在 SharedPreferences，
 * 自动模式下走 UiModeManager、TelephonyManager 与 PackageManager 三层特征检测，检测结果缓存在内存中。
 */
public final class DeviceModeUtil {

    /**
     * 显示模式：自动判定 / 强制电视 / 强制手机
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_PHONE = 2;
    public static final int MODE_TV = 1;
    private static final String KEY_DISPLAY_MODE = "display_mode";
    private static final String PREFS_NAME = "device_mode";
    /**
     * Null until the first isTv call. setDisplayMode does not reset it, so changing the mode never
     * reruns detection.
     */
    private static Boolean cachedTvResult;

    /**
     * 工具类私有构造，禁止实例化
     */
    private DeviceModeUtil() {
    }

    /**
     * 判定当前设备是否按 TV 逻辑渲染。
     * 结果写入静态缓存，进程内保持不变。
     *
     * @param context 调用上下文
     * @return true 视为 TV，false 视为手机
     */
    public static synchronized boolean isTv(Context context) {
        if (cachedTvResult != null) {
            return cachedTvResult;
        }

        // Starts as TV, so a strong signal needs no further checks.
        boolean detected = true;
        if (!isDefinitelyTv(context)) {
            // A box with no battery scores 2 and is TV if it also lacks telephony. A tablet with a
            // battery, an accelerometer and a camera scores at most 1, from Ethernet, and stays
            // phone.
            detected = !hasTelephony(context) && detectFallbackScore(context) >= 2;
        }
        cachedTvResult = detected;
        new StringBuilder().append("detectTv=").append(detected).append(", definitelyTv=").append(isDefinitelyTv(context))
                .append(", telephony=").append(hasTelephony(context));
        return detected;
    }

    /**
     * 获取当前显示模式
     */
    public static int getDisplayMode(Context context) {
        return getPrefs(context).getInt(KEY_DISPLAY_MODE, MODE_AUTO);
    }

    /**
     * Adds 2 for no battery, and 1 each for no accelerometer, for neither a front nor a back
     * camera, and for having Ethernet, giving a score from 0 to 5.
     */
    private static int detectFallbackScore(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        int score = 0;

        if (!hasBattery(appContext)) score += 2;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) score++;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            score++;
        }
        if (pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_ETHERNET)) score++;
        return score;
    }

    private static boolean hasBattery(Context context) {
        try {
            // A null receiver only fetches the last sticky battery broadcast. No broadcast counts
            // as no battery, while an exception counts as having one, so an error never adds
            // points.
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return false;
            return battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        } catch (Throwable ignore) {
            return true;
        }
    }

    public static boolean hasTelephony(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure to query is treated as no telephony, which favours the TV verdict in
            // isTv.
            return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * True for auto-mode devices that have neither strong TV signals nor a phone radio, which are
     * exactly those whose isTv verdict depends on the fallback score.
     */
    public static boolean isAutoDetectedPhone(Context context) {
        return getDisplayMode(context) == MODE_AUTO
                && !isDefinitelyTv(context)
                && !hasTelephony(context);
    }

    /**
     * 强信号判定：基于 UI 模式、TV 相关系统 feature，以及是否缺少触屏。
     */
    public static boolean isDefinitelyTv(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();

        UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        // Any one TV feature, or the lack of a touchscreen, is enough.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) ||
                pm.hasSystemFeature("android.hardware.type.television") ||
                pm.hasSystemFeature("com.google.android.tv.installed") ||
                !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * 判断当前 UI 是否应使用 TV 布局（根据 display_mode 设置）
     */
    public static boolean isTvModeEnabled(Context context) {
        int mode = getDisplayMode(context);
        // Any stored value other than 1 or 2, including unknown numbers, falls through to auto
        // detection.
        if (mode == MODE_TV) return true;
        if (mode == MODE_PHONE) return false;
        // AUTO mode: 自动检测
        return isTv(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 设置显示模式
     */
    public static void setDisplayMode(Context context, int mode) {
        // commit writes synchronously. The mode is stored without checking that it is one of the
        // three constants.
        getPrefs(context).edit().putInt(KEY_DISPLAY_MODE, mode).commit();
    }
}
