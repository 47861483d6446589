/*
 * Keeps the subtitle settings in the shared SpUtils store: which track is chosen, a text size
 * index, a vertical position index and a background style. Size and position are stored as indices
 * into SIZE_FRACTIONS and POSITION_FRACTIONS. Every getter and setter passes the index through
 * clampOrDefault, so an out-of-range value is read or written as the default. The choice is a
 * plain string: an empty choice is saved as OFF_CHOICE, and a missing or empty stored value is
 * read back as null.
 */
package com.zenvaria.fairy.ui.player.subtitle;

import android.text.TextUtils;

import com.zenvaria.dal.prefs.SpUtils;

public final class SubtitlePrefs {
    private static final String choiceKey = "subtitleChoice";
    private static final String sizeKey = "subtitleSize";
    private static final String positionKey = "subtitlePosition";
    private static final String backgroundKey = "subtitleBackground";

    /**
     * Stored by setChoice for a null or empty choice, so "turned off" stays distinct from "never
     * set", which getChoice reports as null.
     */
    public static final String OFF_CHOICE = "__off__";

    public static final int DEFAULT_SIZE = 1;
    /**
     * Indexed by the stored size, so the default index 1 selects 0.05.
     */
    public static final float[] SIZE_FRACTIONS = {0.04f, 0.05f, 0.06f, 0.07f};

    public static final int DEFAULT_POSITION = 0;
    /**
     * Indexed by the stored position, so the default index 0 selects 0.08.
     */
    public static final float[] POSITION_FRACTIONS = {0.08f, 0.18f};

    public static final int BACKGROUND_NONE = 0;
    public static final int BACKGROUND_BOX = 1;
    public static final int BACKGROUND_OUTLINE = 2;
    public static final int DEFAULT_BACKGROUND = BACKGROUND_BOX;

    public static final long SHORT_DELAY_MS = 500;
    public static final long LONG_DELAY_MS = 10000;

    private SubtitlePrefs() {
    }

    /**
     * Any value outside [0, length) becomes defaultValue: clampOrDefault(5, 4, 1) gives 1, while
     * clampOrDefault(3, 4, 1) keeps 3.
     */
    private static int clampOrDefault(int value, int length, int defaultValue) {
        if (value < 0 || value >= length) {
            return defaultValue;
        }
        return value;
    }

    public static int getBackground() {
        int stored = SpUtils.getInstance().getIntOr(backgroundKey, DEFAULT_BACKGROUND);
        return clampOrDefault(stored, 2, DEFAULT_BACKGROUND);
    }

    public static String getChoice() {
        // The null fallback plus the empty check mean a missing key and an empty stored string
        // both come back as null, while a stored OFF_CHOICE is returned as it is.
        String stored = SpUtils.getInstance().getStringOr(choiceKey, null);
        return TextUtils.isEmpty(stored) ? null : stored;
    }

    public static int getPosition() {
        int stored = SpUtils.getInstance().getIntOr(positionKey, DEFAULT_POSITION);
        return clampOrDefault(stored, POSITION_FRACTIONS.length, DEFAULT_POSITION);
    }

    public static int getSize() {
        int stored = SpUtils.getInstance().getIntOr(sizeKey, DEFAULT_SIZE);
        return clampOrDefault(stored, SIZE_FRACTIONS.length, DEFAULT_SIZE);
    }

    public static void setBackground(int background) {
        SpUtils.getInstance().putInt(backgroundKey,
                clampOrDefault(background, 2, DEFAULT_BACKGROUND));
    }

    public static void setChoice(String choice) {
        // Null and empty both map to OFF_CHOICE, so an empty string is never written under this
        // key.
        SpUtils.getInstance().putString(choiceKey,
                TextUtils.isEmpty(choice) ? OFF_CHOICE : choice);
    }

    public static void setPosition(int position) {
        SpUtils.getInstance().putInt(positionKey,
                clampOrDefault(position, POSITION_FRACTIONS.length, DEFAULT_POSITION));
    }

    public static void setSize(int size) {
        SpUtils.getInstance().putInt(sizeKey,
                clampOrDefault(size, SIZE_FRACTIONS.length, DEFAULT_SIZE));
    }
}
