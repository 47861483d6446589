/*
 * Reads and writes one boolean preference for elder mode, which is off when never set. Setting it
 * only stores the value; nothing is re-applied here.
 */
package com.zenvaria.fairy.ui.live;

import com.zenvaria.dal.prefs.SpUtils;

/** Persisted elder-friendly player mode flag. */
public final class LiveElderModeKt {

    private static final String KEY_ELDER_MODE = "liveElderMode";

    private LiveElderModeKt() {}

    public static boolean isElderMode() {
        return SpUtils.getInstance().getBooleanOr(KEY_ELDER_MODE, false);
    }

    public static void setElderMode(boolean enabled) {
        SpUtils.getInstance().putBoolean(KEY_ELDER_MODE, enabled);
    }

}
