/*
 * Builds the focus-driven backgrounds and tint lists for the live screen. Each one pairs the
 * focused state with an empty state set as the fallback. StateListDrawable and ColorStateList take
 * the first entry whose states match, and the empty set matches every view, so STATE_FOCUSED must
 * always be added first. Rounded shapes come from ImageViewUtils, and some colours pass through
 * SkinManager.remapColor so they follow the active skin.
 */
package com.zenvaria.fairy.ui.live;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;

/** 直播界面用的 Drawable 工厂方法与配色常量。 */
public final class LiveDrawables {

    /* ===== 公用透明度 ARGB 常量 ===== */
    public static final int COLOR_ALPHA_7 = 0x12FFFFFF;
    public static final int COLOR_ALPHA_14 = 0x24FFFFFF;
    public static final int COLOR_ALPHA_20 = 0x33FFFFFF;

    /** 强调色。 */
    public static final int ACCENT_COLOR = ImageViewUtils.colorAccent;
    /** 第二强调色。 */
    public static final int ACCENT_COLOR_ALT = ImageViewUtils.colorSurfaceHigh;

    /* ===== 状态集 ===== */
    private static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
    private static final int[] STATE_NONE = new int[] { };

    private LiveDrawables() {}

    /** 焦点圆角背景：focused 用固定半透明深色，默认用给定颜色，圆角 100dp。 */
    public static Drawable createFocusDrawable(int defColor) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(0x2614161A, 100));
        d.addState(STATE_NONE, ImageViewUtils.createRoundedBackground(defColor, 100));
        return d;
    }

    /** 在顶部、底部各留空 [insetDp]。 */
    public static Drawable insetVertically(Drawable d, int insetDp) {
        // The value is converted once and used for both top and bottom while left and right stay
        // 0, so only the height shrinks. For example, insetDp 4 trims 4dp from each end of the
        // wrapped drawable.
        int v = ImageViewUtils.dpToPx(insetDp);
        return new InsetDrawable(d, 0, v, 0, v);
    }

    /**
     * 焦点胶囊：focused 为强调色 + 圆角 [radiusDp]，再上下各 inset [insetDp]；非 focused 透明。
     */
    public static Drawable createFocusInsetDrawable(int radiusDp, int insetDp) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_FOCUSED,
                insetVertically(ImageViewUtils.createRoundedBackground(ACCENT_COLOR, radiusDp), insetDp));
        // The unfocused state draws a transparent colour rather than the capsule, so the highlight
        // simply disappears when focus leaves.
        d.addState(STATE_NONE, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /** 渐变色组（透明度逐级递减）。 */
    public static int[] getShadeColors() {
        // 底色经皮肤映射，随换肤变化。
        int rgb = SkinManager.remapColor(0xFF0E1116) & 0xFFFFFF;
        // The alpha byte is masked off the remapped colour, and each entry ORs in its own alpha,
        // so all five entries share one RGB. The last entry keeps alpha 0 and is fully
        // transparent, so the set fades from nearly opaque down to nothing.
        return new int[]{0xE6000000 | rgb, 0xD9000000 | rgb, 0xB3000000 | rgb, 0x73000000 | rgb, rgb};
    }

    /** 带上下 inset 的圆角背景。 */
    public static Drawable createInsetRoundDrawable(int color, int radiusDp, int insetDp) {
        return insetVertically(ImageViewUtils.createRoundedBackground(color, radiusDp), insetDp);
    }

    /* ===== ColorStateList（焦点 → ACCENT_COLOR_ALT，否则按给定颜色）===== */
    public static ColorStateList createColorStateList(int defColor) {
        return new ColorStateList(
                new int[][] { STATE_FOCUSED, STATE_NONE },
                new int[] { ACCENT_COLOR_ALT, defColor });
    }

    /** 同 [createColorStateList]，但焦点态用皮肤映射后的颜色。 */
    public static ColorStateList createColorStateListWithDefault(int defColor) {
        // Unlike ACCENT_COLOR_ALT, which is read once when the class loads, the focused colour is
        // remapped on every call. Lists built after a skin change get the new colour, while lists
        // already built keep the old one.
        return new ColorStateList(
                new int[][] { STATE_FOCUSED, STATE_NONE },
                new int[] { SkinManager.remapColor(0xBF14161A), defColor });
    }
}
