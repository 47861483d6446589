/*
 * Builds a full-screen dimmed overlay with a centred card holding a title, a message and two text
 * buttons (back and retry), and routes touch and remote-key input to a single ErrorActionListener
 * callback. show() attaches a hidden instance to the activity's content view. present() fills the
 * texts, decides whether the back button appears, picks the initial selection and makes the
 * overlay visible; hide() only sets it GONE and leaves it attached. Every action first writes
 * selectedButton through updateSelection and then notifies, because notifyListener chooses the
 * callback from that field. The host must forward key events to handleKeyEvent, which acts only on
 * the up of a key whose down it consumed while showing.
 */
package com.zenvaria.fairy.ui.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

public class LiveErrorOverlay extends FrameLayout {

    /**
     * Receives the chosen action; when the overlay was built with a null listener, notifyListener
     * drops every action.
     */
    public interface ErrorActionListener {

        void onBack();

        void onRetry();

    }

    /**
     * Text colour of the unselected button; the selected one uses ImageViewUtils.colorSurfaceHigh
     * instead.
     */
    private static final int textOnSelectedUnFocusColor = 0xE0FFFFFF;

    private final TextView titleView;

    private final TextView messageView;

    private final TextView backButton;

    private final TextView retryButton;

    private final ErrorActionListener listener;

    // 0 = 返回按钮，1 = 重试按钮
    private int selectedButton;

    /**
     * Key code of the last consumed down event, or -1 when none is pending. An up event triggers
     * an action only when it matches this value, so an up whose down arrived before present() or
     * belonged to another key is swallowed with no effect.
     */
    private int lastKeyCode = -1;

    /**
     * Private, so instances only come from show(), which also attaches the view; it starts GONE so
     * nothing appears until present().
     */
    private LiveErrorOverlay(Context context, ErrorActionListener listener) {
        super(context);

        this.listener = listener;

        setVisibility(GONE);

        setBackgroundColor(0x99000000); // 半透明遮罩

        // Being clickable makes the overlay consume touches over its whole area, so taps do not
        // fall through to views underneath.
        setClickable(true);

        LinearLayout shell = new LinearLayout(context);

        shell.setOrientation(LinearLayout.VERTICAL);

        shell.setGravity(Gravity.CENTER_HORIZONTAL);

        shell.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xF01C1F26, 24));

        shell.setPadding(ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(48),

                ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(44));

        addView(shell, new FrameLayout.LayoutParams(ImageViewUtils.dpToPx(860), LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        titleView = createTextView(context, 40, 0xFFFFFFFF, true);

        shell.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = createTextView(context, 28, 0xB3FFFFFF, false);

        messageView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams messageParams =

                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        messageParams.topMargin = ImageViewUtils.dpToPx(20);

        shell.addView(messageView, messageParams);

        LinearLayout actions = new LinearLayout(context);

        actions.setOrientation(LinearLayout.HORIZONTAL);

        actions.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams actionsParams =

                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        actionsParams.topMargin = ImageViewUtils.dpToPx(40);

        shell.addView(actions, actionsParams);

        // Back is added first with no margin and retry gets a 28dp left margin, so the two sit
        // side by side with a gap and back on the left.
        backButton = createButton(context, actions, R.string.live_sports_fail_back, 0);

        retryButton = createButton(context, actions, R.string.live_sports_fail_retry, ImageViewUtils.dpToPx(28));

        // Taps select the tapped button before notifying, because notifyListener decides between
        // onBack and onRetry from selectedButton alone.
        backButton.setOnClickListener(new OnClickListener() {

            @Override

            public void onClick(View v) {

                updateSelection(0);

                notifyListener();

            }

        });

        retryButton.setOnClickListener(new OnClickListener() {

            @Override

            public void onClick(View v) {

                updateSelection(1);

                notifyListener();

            }

        });

    }



    /**
     * Casts the activity's content view to ViewGroup and adds a new overlay on every call, so
     * calling it twice stacks two overlays; the returned one stays hidden until present().
     */
    public static LiveErrorOverlay show(Activity activity, ErrorActionListener listener) {

        LiveErrorOverlay overlay = new LiveErrorOverlay(activity, listener);

        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);

        root.addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return overlay;

    }



    /**
     * Buttons have a fixed 260x76dp size; their text and background colours are set later by
     * styleButton whenever the selection changes.
     */
    private TextView createButton(Context context, LinearLayout parent, int textResId, int leftMargin) {

        TextView button = createTextView(context, 30, 0xFFFFFFFF, true);

        button.setText(textResId);

        button.setGravity(Gravity.CENTER);

        button.setPadding(ImageViewUtils.dpToPx(40), 0, ImageViewUtils.dpToPx(40), 0);

        LinearLayout.LayoutParams params =

                new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(260), ImageViewUtils.dpToPx(76));

        params.leftMargin = leftMargin;

        parent.addView(button, params);

        return button;

    }



    private void notifyListener() {

        if (listener == null) {

            return;

        }

        if (selectedButton == 0) {

            listener.onBack();

        } else {

            listener.onRetry();

        }

    }



    /**
     * While the back button is hidden the index is forced to 1, so a LEFT key, which asks for 0,
     * still leaves retry selected. Both buttons are restyled every time, which keeps exactly one
     * highlighted.
     */
    private void updateSelection(int index) {

        int selected = backButton.getVisibility() == View.VISIBLE

                ? index

                : 1;

        selectedButton = selected;

        styleButton(backButton, selected == 0);

        styleButton(retryButton, selected == 1);

    }



    private static void styleButton(TextView button, boolean selected) {

        button.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(selected ? ImageViewUtils.colorAccent : 0x26FFFFFF, 38));

        button.setTextColor(selected ? ImageViewUtils.colorSurfaceHigh : textOnSelectedUnFocusColor);

    }



    /**
     * The dp size is converted with dpToPx and applied as raw pixels, so the system font scale
     * does not enlarge it further; font padding is turned off to keep the vertical spacing tight.
     */
    private static TextView createTextView(Context context, int sizeDp, int color, boolean bold) {

        TextView view = new TextView(context);

        view.setTextColor(color);

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));

        view.setIncludeFontPadding(false);

        if (bold) {

            view.setTypeface(Typeface.DEFAULT_BOLD);

        }

        return view;

    }



    /**

     * 处理按键。返回 true 表示已消费。

     * 弹层展示时消费左右方向键、确认键的 down 与 up 事件；

     * BACK 仅在返回按钮可见时消费。

     */

    public boolean handleKeyEvent(KeyEvent event) {

        // While hidden, every key passes through to the host.
        if (!isShowing()) {

            return false;

        }

        int keyCode = event.getKeyCode();

        // Because && binds tighter than ||, only BACK depends on the back button being visible;
        // with back hidden, BACK is left for the host to handle.
        boolean consumable = keyCode == KeyEvent.KEYCODE_DPAD_LEFT

                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT

                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER

                || keyCode == KeyEvent.KEYCODE_ENTER

                || keyCode == KeyEvent.KEYCODE_BACK && backButton.getVisibility() == View.VISIBLE;

        if (!consumable) {

            return false;

        }

        // On down the key is only recorded; repeats are consumed without moving the selection,
        // LEFT and RIGHT move it, and centre, enter and BACK wait for their up event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            lastKeyCode = keyCode;

            if (event.getRepeatCount() > 0) {

                return true;

            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                updateSelection(0);

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                updateSelection(1);

            }

            return true;

        }

        if (event.getAction() == KeyEvent.ACTION_UP) {

            if (lastKeyCode != keyCode) {

                return true;

            }

            lastKeyCode = -1;

            // BACK selects the back button before notifying, so it fires onBack even when retry
            // was highlighted.
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                updateSelection(0);

                notifyListener();

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

                notifyListener();

            }

            return true;

        }

        // Any other action on a consumable key is consumed with no effect.
        return true;

    }



    /**
     * Keeps the view attached, so the same instance can be shown again with present().
     */
    public void hide() {

        setVisibility(GONE);

    }



    public boolean isShowing() {

        return getVisibility() == VISIBLE;

    }



    /**
     * With showBackButton false, the back button is GONE and selection starts on retry, so ENTER
     * immediately triggers onRetry.
     */
    public void present(String title, String message, boolean showBackButton) {

        titleView.setText(title);

        messageView.setText(message);

        backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);

        updateSelection(showBackButton ? 0 : 1);

        // 清零，避免沿用上一次展示的残留

        lastKeyCode = -1;

        setVisibility(VISIBLE);

        // Raises the overlay above siblings added to the content root after show(), so it draws on
        // top of them.
        bringToFront();

    }



    /**
     * Changes only the message text; visibility and selection are left as they are.
     */
    public void setMessage(String message) {

        messageView.setText(message);

    }

}
