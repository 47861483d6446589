/*
 * Static helpers that build the account screen's views in code and format values for display. The
 * view factories build on each other: createText sets the color and pixel size, createBoldText
 * adds the bold face, and createButton adds focus-aware backgrounds and text colors from
 * ImageViewUtils on top of that. The formatting helpers cover dates, four-character grouping, and
 * masking or comparing MAC addresses.
 */
package com.zenvaria.fairy.ui.account;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AccountViews {
    private AccountViews() {
    }

    static TextView createBoldText(Context context, int sp, int color) {
        TextView textView = createText(context, sp, color);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    static String formatDate(long time) {
        if (time <= 0) return "";
        // time is in epoch milliseconds, and zero or a negative value gives an empty string. A new
        // SimpleDateFormat per call avoids sharing a formatter that is not thread-safe, and it
        // formats in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    static String formatDateTime(long time) {
        if (time <= 0) return "";
        // Same rules as formatDate, but shows month-day and 24-hour time without the year.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    static ColorStateList createFocusColors(int def) {
        // A state list uses its first matching entry, so focused or pressed gives
        // colorSurfaceHigh. The empty state set matches everything, so it must stay last for def
        // to apply.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed},
                        new int[0]
                },
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, def}
        );
    }

    static String groupByFour(String s) {
        // Inserts a space before every fourth character after the first, so "12345678901" becomes
        // "1234 5678 901". s must not be null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    static LinearLayout createRowLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static StateListDrawable createStateBackground(int normal, int active, int radiusDp) {
        StateListDrawable d = new StateListDrawable();
        // Uses the same ordering rule as createFocusColors: focused and pressed get active,
        // everything else gets normal, all with radiusDp corners.
        d.addState(new int[]{android.R.attr.state_focused}, ImageViewUtils.createRoundedBackground(active, radiusDp));
        d.addState(new int[]{android.R.attr.state_pressed}, ImageViewUtils.createRoundedBackground(active, radiusDp));
        d.addState(new int[0], ImageViewUtils.createRoundedBackground(normal, radiusDp));
        return d;
    }

    static TextView createText(Context context, int sp, int color) {
        TextView textView = new TextView(context);
        textView.setTextColor(color);
        // The sp argument goes through dpToPx and is applied as pixels, so the system font scale
        // does not change it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sp));
        return textView;
    }

    static LinearLayout createColumnLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout.LayoutParams createWrapParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * MAC 脱敏显示：六段式 AA:BB:CC:DD:EE:FF → AA:BB:CC:••:••:FF；
     * 其他长度不少于 10 的串保留前 6 位与后 2 位。
     */
    static String maskMacAddress(String mac) {
        if (mac == null) return "";
        String s = mac.trim().toUpperCase(Locale.US);
        // Splits on colons or hyphens, so "aa-bb-cc-dd-ee-ff" gives "AA-BB-CC-••-••-FF". Any
        // hyphen in the string makes the hyphen the joiner, even when colons are mixed in.
        String[] segs = s.split("[:\\-]");
        if (segs.length == 6) {
            String sep = s.contains("-") ? "-" : ":";
            return segs[0] + sep + segs[1] + sep + segs[2] + sep + "••" + sep + "••" + sep + segs[5];
        }
        // Example: "AABBCCDDEEFF" is a single 12-character segment and gives "AABBCC••••FF".
        // Strings shorter than 10 characters come back only trimmed and upper-cased.
        return s.length() >= 10 ? s.substring(0, 6) + "••••" + s.substring(s.length() - 2) : s;
    }

    static LinearLayout.LayoutParams createFullWidthParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    static TextView createButton(Context context, CharSequence text, boolean primary, View.OnClickListener listener) {
        // Size 30 goes through createText, so the text is 30 dp converted to pixels, white and
        // bold.
        TextView button = createBoldText(context, 30, 0xFFFFFFFF);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setFocusable(true);
        button.setClickable(true);
        button.setPadding(ImageViewUtils.dpToPx(48), 0, ImageViewUtils.dpToPx(48), 0);
        StateListDrawable bg = new StateListDrawable();
        // Order matters: focused wins over pressed, which wins over enabled. The final empty state
        // is reached only when the button is disabled and neither focused nor pressed. Primary
        // buttons get a stroke width of 4 when focused; others get 0.
        bg.addState(new int[]{android.R.attr.state_focused}, ImageViewUtils.createStrokedBackground(ImageViewUtils.colorAccent, 0xEBFFFFFF, primary?4:0, 48));
        bg.addState(new int[]{android.R.attr.state_pressed}, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 48));
        bg.addState(new int[]{android.R.attr.state_enabled}, ImageViewUtils.createRoundedBackground(primary ? ImageViewUtils.colorAccent : 0xFF262D38, 48));
        bg.addState(new int[0], ImageViewUtils.createRoundedBackground(0xFF1C222B, 48));
        button.setBackgroundDrawable(bg);
        // This is the last text color entry, used for an enabled button that is not focused or
        // pressed. A disabled button matches the earlier not-enabled entry and gets 0x59FFFFFF.
        int disabledFill = primary ? ImageViewUtils.colorSurfaceHigh : 0xFFFFFFFF;
        button.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_enabled}, new int[0]
                },
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, 0x59FFFFFF, disabledFill}
        ));
        button.setOnClickListener(listener);
        return button;
    }

    /** MAC 比较：去掉非十六进制字符、转大写后严格相等 */
    static boolean macEquals(String a, String b) {
        // Example: "aa:bb:cc:dd:ee:ff" equals "AABBCCDDEEFF". Null inputs never compare equal, and
        // neither does a value with no hex characters.
        if (a == null || b == null) return false;
        String x = a.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(java.util.Locale.US);
        String y = b.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(java.util.Locale.US);
        return x.length() > 0 && x.equals(y);
    }
}
