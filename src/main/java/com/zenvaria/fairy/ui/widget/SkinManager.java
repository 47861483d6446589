/*
 * Static skin support. loadSkin reads the saved skin id from the "skin" preferences, picks its
 * index, and copies that palette's colors into the static color fields of ImageViewUtils. apply
 * then walks a view tree: it replaces backgrounds tagged "skin:..." with generated drawables, and
 * it remaps plain background and text colors whose RGB matches a source color to the same column
 * of the chosen palette. Index 0 is the default skin, for which apply and remapColor do nothing.
 * loadSkin must run before apply, and saveIndex only writes preferences, leaving currentIndex
 * unchanged.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.newsunshine.turbo.R;

public final class SkinManager {
    /**
     * The order of these ids matches SKIN_NAME_RES and the PALETTES rows; the id string, not the
     * number, is what gets persisted.
     */
    public final static String[] SKIN_IDS = {
            "amber", "ocean", "jade", "dusk", "festive"
    };

    private final static int[] SKIN_NAME_RES = {
            R.string.skin_amber, R.string.skin_ocean, R.string.skin_jade,
            R.string.skin_dusk, R.string.skin_festive
    };

    /**
     * Each row holds seven colors, and column i replaces TINT_SOURCE_COLORS[i]. The first row has
     * the same RGB values as the sources, so the default skin maps colors to themselves.
     */
    private final static int[][] PALETTES = {
            {0xFF0E1116, 0xFF1C222B, 0xFF262E3A, 0xFF161B22, 0xFFF5C451, 0xFF14161A, 0xFF0A0C12},
            {0xFF07121F, 0xFF11243B, 0xFF1A3150, 0xFF0C1B2D, 0xFF46D2F2, 0xFF04131D, 0xFF050E19},
            {0xFF08140F, 0xFF13281F, 0xFF1C3529, 0xFF0E1E17, 0xFF5FE0A4, 0xFF05170F, 0xFF06100C},
            {0xFF110C1A, 0xFF221A35, 0xFF2E2445, 0xFF1A1428, 0xFFC49BFF, 0xFF170D27, 0xFF0D0914},
            {0xFF1B0909, 0xFF341414, 0xFF47201E, 0xFF271010, 0xFFFFC94A, 0xFF3A0B0B, 0xFF150606}
    };

    /**
     * These are RGB values without alpha, because matching ignores alpha and the original alpha is
     * kept.
     */
    private final static int[] TINT_SOURCE_COLORS = {
            0x0E1116, 0x1C222B, 0x262E3A, 0x161B22, 0xF5C451,
            0x14161A, 0x0A0C12
    };

    private static final String PREFS_NAME = "skin";
    private static final String KEY_ID = "id";

    /**
     * Stays 0, the default skin, until loadSkin runs.
     */
    private static int currentIndex;

    private SkinManager() {
    }

    private static float getDensity() {
        try {
            return Resources.getSystem().getDisplayMetrics().density;
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    private static int toPx(float dp) {
        // The result is at least 1px, so thin strokes never vanish; for example, 1.5dp at density
        // 2 gives 3px.
        return Math.max(1, Math.round(dp * getDensity()));
    }

    private static GradientDrawable createRoundRect(int color, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(radius * getDensity());
        return gd;
    }

    private static GradientDrawable createGradient(GradientDrawable.Orientation orientation,
                                                   int color, int alpha1, int alpha2, int alpha3) {
        // Only the RGB of the remapped color is used, and each stop gets its own alpha. For
        // example, "skin:h2L" under the ocean skin maps 0x0A0C12 to 0x050E19, giving stops
        // 0xF2050E19, 0xA6050E19 and 0x00050E19.
        int rgb = remapColor(color | 0xFF000000) & 0x00FFFFFF;
        return new GradientDrawable(orientation, new int[]{
                alpha1 << 24 | rgb, alpha2 << 24 | rgb, alpha3 << 24 | rgb
        });
    }

    private static StateListDrawable createStateDrawable(Drawable focused, Drawable pressed, Drawable normal) {
        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so focused wins over pressed, and
        // the empty set added last is the fallback.
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{}, normal);
        return sd;
    }
    public static void apply(View view) {
        // Under the default skin, tagged views also keep the backgrounds set in their layouts.
        if (currentIndex == 0 || view == null) {
            return;
        }
        try {
            applyToView(view);
        } catch (Throwable t) {
        }
    }

    private static void applyToView(View view) {
        Object tag = view.getTag();
        // An unrecognized "skin:" tag yields null, which leaves the background as it is.
        if (tag instanceof String && ((String) tag).startsWith("skin:")) {
            String tagStr = (String) tag;
            Drawable drawable = createTagDrawable(tagStr);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }
        } else {
            Drawable bg = view.getBackground();
            // Only ColorDrawable backgrounds are remapped; other drawables are left unchanged.
            if (bg instanceof ColorDrawable) {
                int color = ((ColorDrawable) bg).getColor();
                int newColor = remapColor(color);
                if (newColor != color) {
                    view.setBackgroundColor(newColor);
                }
            }
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            ColorStateList textColors = tv.getTextColors();
            // Stateful color lists are skipped, because only a single default color can be
            // remapped here.
            if (textColors != null && !textColors.isStateful()) {
                int color = textColors.getDefaultColor();
                int newColor = remapColor(color);
                if (newColor != color) {
                    tv.setTextColor(newColor);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // The walk is depth-first and covers every descendant.
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyToView(vg.getChildAt(i));
            }
        }
    }

    private static Drawable createTagDrawable(String tag) {
        if ("skin:btn".equals(tag)) {
            return createStateDrawable(
                    createRoundRect(ImageViewUtils.colorAccent, 100),
                    createRoundRect(0x33FFFFFF, 100),
                    createRoundRect(0x1FFFFFFF, 100));
        } else if ("skin:key".equals(tag)) {
            return createStateDrawable(
                    createRoundRect(ImageViewUtils.colorAccent, 8),
                    createRoundRect(0x33FFFFFF, 8),
                    createRoundRect(0x1FFFFFFF, 8));
        } else if ("skin:input".equals(tag)) {
            GradientDrawable gd = createRoundRect(ImageViewUtils.colorSurface, 8);
            gd.setStroke(toPx(1.5f), ImageViewUtils.colorAccent);
            return gd;
        } else if ("skin:h2L".equals(tag)) {
            return createGradient(GradientDrawable.Orientation.LEFT_RIGHT,
                    0x0A0C12, 0xF2, 0xA6, 0x00);
        } else if ("skin:h2B".equals(tag)) {
            return createGradient(GradientDrawable.Orientation.BOTTOM_TOP,
                    0x0A0C12, 0xFF, 0xB3, 0x00);
        } else if ("skin:h2T".equals(tag)) {
            return createGradient(GradientDrawable.Orientation.TOP_BOTTOM,
                    0x0A0C12, 0xCC, 0x59, 0x00);
        } else if ("skin:uiL".equals(tag)) {
            return createGradient(GradientDrawable.Orientation.LEFT_RIGHT,
                    0x0E1116, 0xF2, 0x99, 0x26);
        } else if ("skin:uiB".equals(tag)) {
            return createGradient(GradientDrawable.Orientation.BOTTOM_TOP,
                    0x0E1116, 0xFF, 0x99, 0x00);
        } else if ("skin:card".equals(tag)) {
            // The card background is colorSurfaceAlt with its alpha replaced by 0xE6.
            return createRoundRect((0xE6 << 24) | (ImageViewUtils.colorSurfaceAlt & 0x00FFFFFF), 14);
        }
        return null;
    }

    public static void loadSkin(Context context) {
        String savedId = readSavedId(context);
        // A missing or unknown id maps to index 0.
        currentIndex = indexOfSkin(savedId);
        int[] palette = PALETTES[currentIndex];
        ImageViewUtils.colorSurface = palette[0];
        ImageViewUtils.colorSurfaceAlt = palette[1];
        ImageViewUtils.colorOutline = palette[2];
        ImageViewUtils.colorAccent = palette[4];
        // Palette column 3 is read through getPrimaryColor, and column 6 is reached only through
        // remapColor.
        ImageViewUtils.colorSurfaceHigh = palette[5];
    }

    public static void saveIndex(Context context, int index) {
        if (index < 0 || index >= SKIN_IDS.length) {
            // An out-of-range index saves the first skin id, and commit writes synchronously.
            index = 0;
        }
        context.getSharedPreferences(PREFS_NAME, 0).edit()
                .putString(KEY_ID, SKIN_IDS[index]).commit();
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static boolean isDefault() {
        return currentIndex == 0;
    }

    public static String[] getSkinNames(Context context) {
        String[] names = new String[SKIN_NAME_RES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(SKIN_NAME_RES[i]);
        }
        return names;
    }

    public static int getPrimaryColor() {
        return PALETTES[currentIndex][3];
    }

    public static Drawable createRoundedDrawable(float radiusDp) {
        return createRoundRect(ImageViewUtils.colorAccent, radiusDp);
    }

    private static String readSavedId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            return prefs.getString(KEY_ID, SKIN_IDS[0]);
        } catch (Throwable ignored) {
            return SKIN_IDS[0];
        }
    }

    private static int indexOfSkin(String skinId) {
        for (int i = 0; i < SKIN_IDS.length; i++) {
            if (SKIN_IDS[i].equals(skinId)) {
                return i;
            }
        }
        return 0;
    }


    public static int remapColor(int color) {
        if (currentIndex == 0) {
            return color;
        }
        int rgb = color & 0x00FFFFFF;
        for (int i = 0; i < TINT_SOURCE_COLORS.length; i++) {
            if (TINT_SOURCE_COLORS[i] == rgb) {
                // Under the ocean skin, 0x801C222B matches source 1 and becomes 0x8011243B,
                // keeping its alpha of 0x80.
                return (color & 0xFF000000) | (PALETTES[currentIndex][i] & 0x00FFFFFF);
            }
        }
        // Colors that match no source are returned unchanged.
        return color;
    }
}
