/*
 * Reads and writes boolean flags by key in the default SharedPreferences, which are looked up
 * again from the context on each call.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App-wide switches kept in the default SharedPreferences (for example "jump_to_live").
 */
public final class PrefsUtils {
    private PrefsUtils() {}

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        // apply() writes to disk in the background, but reads made right after already see the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
