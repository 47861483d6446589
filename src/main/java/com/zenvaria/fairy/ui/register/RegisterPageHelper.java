/*
 * Builds the button in code, styles it for focus, and appends it below whatever register2_left
 * already holds.
 */
package com.zenvaria.fairy.ui.register;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.dialog.DialogUtils;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

import java.util.function.Supplier;

/**
 * The "export log" entry of the login page: opens the diagnostic dialog with the page's current
 * message (lost login or last error) as its note, read when the entry is pressed.
 */
final class RegisterPageHelper {
    private RegisterPageHelper() {}

    /**
     * Each call appends another button with the same id; the supplier is read on each click, so
     * the note always shows the message current at that moment.
     */
    static void show3(final Activity activity, final Supplier<String> message) {
        ViewGroup left = activity.findViewById(R.id.register2_left);
        // A layout without this column gets no button and no error.
        if (left == null) return;
        TextView button = new TextView(activity);
        button.setText(R.string.logx_entry);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setId(R.id.register2_log);
        // Right leads to the first number key so the remote can move from the button to the
        // keypad.
        button.setNextFocusRightId(R.id.activity_register_num_1);
        button.setTextColor(0xD9FFFFFF);
        // The focused state is added before the empty set, which matches any state and, if first,
        // would hide the accent.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 36));
        bg.addState(new int[]{}, ImageViewUtils.createRoundedBackground(0x26FFFFFF, 36));
        button.setBackgroundDrawable(bg);
        button.setOnFocusChangeListener(DialogUtils.SCALE_ON_FOCUS);
        button.setOnClickListener(v -> new DiagnosticDialog(activity, "登录页", message.get()).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(260), ImageViewUtils.dpToPx(72));
        lp.topMargin = ImageViewUtils.dpToPx(24);
        left.addView(button, lp);
    }
}
