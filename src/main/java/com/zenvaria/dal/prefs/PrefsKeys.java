/*
 * Holds the string constants used as preference key names, with no state.
 */
package com.zenvaria.dal.prefs;

/**
 * 业务侧 SharedPreferences key 常量。
 */
public final class PrefsKeys {

    /**
     * Private so the class can't be instantiated; callers only read the static fields.
     */
    private PrefsKeys() {
    }

    /**
     * Each value is its constant's name with a PREFS_ prefix, so two keys clash only if two names
     * do.
     */
    public static final String GLOBAL = "PREFS_GLOBAL";
    public static final String GLOBAL_USER_TOKEN = "PREFS_GLOBAL_USER_TOKEN";
    public static final String SPLASH_URL = "PREFS_SPLASH_URL";

    public static final String CHANNEL_CODE = "PREFS_CHANNEL_CODE";
    public static final String CHANNEL_BEAN = "PREFS_CHANNEL_BEAN";
    public static final String COLUMNS = "PREFS_COLUMNS";
    public static final String GLOBAL_UNIQUE_CODE = "PREFS_GLOBAL_UNIQUE_CODE";

    public static final String GLOBAL_INDEX_TIP = "PREFS_GLOBAL_INDEX_TIP";
    public static final String GLOBAL_STAR_COURSE_EXPIRED_TIP_TOGGLE = "PREFS_GLOBAL_STAR_COURSE_EXPIRED_TIP_TOGGLE";
    public static final String GLOBAL_STAR_COURSE_EXPIRED_TIP_DAYS = "PREFS_GLOBAL_STAR_COURSE_EXPIRED_TIP_DAYS";
    public static final String USER = "PREFS_USER";
    public static final String SELECT_PLAYER = "PREFS_SELECT_PLAYER";

}
