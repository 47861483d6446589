/*
 * Stores three subtitle style choices (size, vertical position and background) as preference
 * indices and pushes them into SubtitleConfig. Each setter clamps the index, saves it, then calls
 * apply so the player sees the change at once. The getters clamp on the way out too, so an
 * out-of-range stored value falls back to the default instead of indexing past the value tables.
 */
package com.zenvaria.fairy.ui.live;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.xplayer.subtitle.SubtitleConfig;

/** Persisted live subtitle style settings. */
public final class LiveSubtitleSettingsKt {

    private static final String SIZE_KEY = "liveSubtitleSize";

    private static final String POSITION_KEY = "liveSubtitlePosition";

    private static final String BACKGROUND_KEY = "liveSubtitleBackground";

    private static final float[] SIZE_VALUES = {0.8f, 1f, 1.25f, 1.5f};

    private static final float[] POSITION_VALUES = {0f, 0.1f};

    private LiveSubtitleSettingsKt() {}

    /** Applies the saved settings to {@link SubtitleConfig}. */
    public static void apply() {
        // The getters keep every index inside its table, so these lookups cannot overflow. A
        // background index of 1 turns the background on, and 0 turns it off.
        SubtitleConfig.configure(SIZE_VALUES[getSize()], POSITION_VALUES[getPosition()], getBackground() == 1);
    }

    /**
     * Returns value when 0 <= value < size, else the default. For example, value 5 with size 4 and
     * default 1 gives 1, and value -1 also gives 1.
     */
    private static int clampOrDefault(int value, int size, int defaultIndex) {
        return (value >= 0 && value < size) ? value : defaultIndex;
    }

    public static int getBackground() {
        // The background has only two states, so the upper bound is a literal 2 rather than a
        // table length.
        return clampOrDefault(SpUtils.getInstance().getIntOr(BACKGROUND_KEY, 0), 2, 0);
    }

    public static int getPosition() {
        return clampOrDefault(SpUtils.getInstance().getIntOr(POSITION_KEY, 0), POSITION_VALUES.length, 0);
    }

    public static int getSize() {
        // The default index 1 selects the 1f scale in SIZE_VALUES.
        return clampOrDefault(SpUtils.getInstance().getIntOr(SIZE_KEY, 1), SIZE_VALUES.length, 1);
    }

    public static void setBackground(int index) {
        SpUtils.getInstance().putInt(BACKGROUND_KEY, clampOrDefault(index, 2, 0));
        apply();
    }

    public static void setPosition(int index) {
        SpUtils.getInstance().putInt(POSITION_KEY, clampOrDefault(index, POSITION_VALUES.length, 0));
        apply();
    }

    public static void setSize(int index) {
        SpUtils.getInstance().putInt(SIZE_KEY, clampOrDefault(index, SIZE_VALUES.length, 1));
        apply();
    }

}
