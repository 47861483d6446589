/*
 * Stores the home style choice and an "asked" flag in their own private preferences file. Turning
 * the simple style on forces the jump_to_live preference and elder mode on and saves their earlier
 * values, and turning it off restores those values.
 */
package com.zenvaria.fairy.ui.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvaria.fairy.util.PrefsUtils;

/** 首页样式偏好：存"是否启用极简首页"，以及是否已询问过用户选哪种样式。 */
public final class HomeStyleHelper {

    private static final String PREFS_NAME = "home_style";
    private static final String KEY_SIMPLE = "simple";
    private static final String KEY_ASKED = "asked";
    /**
     * Snapshots of jump_to_live and elder mode, taken when simple style is turned on and read back
     * when it is turned off.
     */
    private static final String KEY_OLD_JUMP_LIVE = "old_jump_live";
    private static final String KEY_OLD_ELDER = "old_elder";

    private HomeStyleHelper() {
    }

    /**
     * Any failure while reading the preferences is treated as the normal style.
     */
    public static boolean isSimpleStyle(Context context) {
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SIMPLE, false);
        } catch (Throwable ignore) {
            return false;
        }
    }

    public static void setSimpleStyle(Context context, boolean simple) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Choosing the style already in force only records that the user was asked, so an earlier
        // snapshot is never overwritten by the forced values.
        if (simple == prefs.getBoolean(KEY_SIMPLE, false)) {
            prefs.edit().putBoolean(KEY_ASKED, true).apply();
            return;
        }

        android.content.SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_SIMPLE, simple)
                .putBoolean(KEY_ASKED, true);

        if (simple) {
            // Example: with jump_to_live false and elder mode off, turning simple on stores
            // false/false here and forces both to true, and turning it off writes false/false
            // back.
            editor.putBoolean(KEY_OLD_JUMP_LIVE,
                    PrefsUtils.getBoolean("jump_to_live", false, context));
            editor.putBoolean(KEY_OLD_ELDER, com.zenvaria.fairy.ui.live.LiveElderModeKt.isElderMode());
            PrefsUtils.putBoolean("jump_to_live", true, context);
            com.zenvaria.fairy.ui.live.LiveElderModeKt.setElderMode(true);
        } else {
            // If no snapshot exists, both settings fall back to false.
            PrefsUtils.putBoolean("jump_to_live",
                    prefs.getBoolean(KEY_OLD_JUMP_LIVE, false), context);
            com.zenvaria.fairy.ui.live.LiveElderModeKt.setElderMode(prefs.getBoolean(KEY_OLD_ELDER, false));
        }

        // The new style, the asked flag and any snapshot are written together through apply, after
        // the two settings have already been changed.
        editor.apply();
    }

    /** 是否还没问过用户"选哪种样式"。 */
    public static boolean shouldAskStyle(Context context) {
        try {
            return !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ASKED, false);
        } catch (Throwable ignore) {
            // On failure this reports that no question is needed, so no prompt follows.
            return false;
        }
    }

    public static void markStyleAsked(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ASKED, true).apply();
    }
}
