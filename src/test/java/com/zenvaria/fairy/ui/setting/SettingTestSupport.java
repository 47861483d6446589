package com.zenvaria.fairy.ui.setting;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.zenvaria.testing.AppHost;

import java.util.List;

/**
 * Helpers of the settings tests: find and click what the user sees.
 */
public final class SettingTestSupport {

    private SettingTestSupport() {
    }

    /** The top dialog of the foreground Activity, or null. */
    public static Dialog topDialog(AppHost host) {
        List<Dialog> ds = host.dialogs();
        return ds.isEmpty() ? null : ds.get(ds.size() - 1);
    }

    /** The shown TextView whose text starts with prefix, searched in the top dialog first, then the Activity. */
    public static TextView findText(AppHost host, String prefix) {
        List<Dialog> ds = host.dialogs();
        for (int i = ds.size() - 1; i >= 0; i--) {
            TextView t = findText(ds.get(i).getWindow().getDecorView(), prefix);
            if (t != null) return t;
        }
        return host.foreground() == null ? null : findText(host.foreground().getWindow().getDecorView(), prefix);
    }

    private static TextView findText(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the text (or the row holding it) as the user does, then lets the app run a moment. */
    public static void click(AppHost host, String prefix) {
        TextView t = findText(host, prefix);
        if (t == null) throw new AssertionError("not on screen: " + prefix + "\n" + host.visibleTexts());
        View v = t;
        while (!v.isClickable()) {
            ViewParent p = v.getParent();
            if (!(p instanceof View)) throw new AssertionError("not clickable: " + prefix);
            v = (View) p;
        }
        v.performClick();
        host.runFor(300);
    }

    /** All texts on screen as one string. */
    public static String screen(AppHost host) {
        return String.join(" | ", host.visibleTexts());
    }
}
