package com.zenvaria.fairy.ui.widget;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

/**
 * Screen lock controller: when locked, intercepts key events and suppresses
 * touch events (except on the unlock button) so the player stays locked.
 */
public final class ScreenLockController {
    private static final long AUTO_HIDE_DELAY_MS = 3000L;
    /** Two back presses within this window unlock. */
    private static final long DOUBLE_BACK_WINDOW_MS = 2000L;

    public interface ScreenLockListener {
        void onLockChanged(boolean locked);
    }

    private final Activity activity;
    private final ScreenLockListener listener;
    private final ImageView button;
    private final TextView label;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Hint toast shown on the first back press while locked. */
    private final int labelRes;

    private boolean locked;
    /** While locked, the auto-hide timer is running and the lock button is visible. */
    private boolean keepVisibleAfterTouch;
    /** Keeps the button visible while unlocked. */
    private boolean forceShow;
    /** Second condition that keeps the button visible while unlocked. */
    private boolean forceShowAlt;
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so move and up events follow the
     * down.
     */
    private boolean touchStartedOnButton;
    /** Last lock state rendered to views, to avoid redundant re-layout. */
    private Boolean lastRenderedLock;
    /** Timestamp of the last back key press while locked (0 = none). */
    private long lastBackPressTime;
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private static final int BUTTON_SIZE_DP = 104;
    private static final int LABEL_WIDTH_DP = 150;
    private static final int LABEL_HEIGHT_DP = 40;

    private static final int UNLOCKED_BG_COLOR = 0x991C222B;

    /**
     * Only hides while locked; while unlocked, visibility follows forceShow and forceShowAlt.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            keepVisibleAfterTouch = false;
            updateViews();
        }
    };

    /**
     * Adds the button and label to the activity's content view. Any exception here is caught by
     * attachOnSide.
     */
    private ScreenLockController(Activity activity, ScreenLockListener listener, boolean forLand) {
        this.activity = activity;
        this.listener = listener;
        this.labelRes = forLand ? R.string.screen_lock_back_right : R.string.screen_lock_back;

        button = new ImageView(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconPadding = ImageViewUtils.dpToPx(28);
        button.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        button.setFocusable(false);
        button.setContentDescription(activity.getString(R.string.screen_lock_desc));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(!locked);
            }
        });

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(BUTTON_SIZE_DP), ImageViewUtils.dpToPx(BUTTON_SIZE_DP),
                forLand ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL)
                        : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
        if (forLand) {
            buttonParams.rightMargin = ImageViewUtils.getScaledSize(56);
        } else {
            buttonParams.leftMargin = ImageViewUtils.getScaledSize(56);
        }
        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        decor.addView(button, buttonParams);

        label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(26));
        label.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xB31C222B, 20));
        label.setClickable(false);
        label.setFocusable(false);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(LABEL_WIDTH_DP), ImageViewUtils.dpToPx(LABEL_HEIGHT_DP),
                forLand ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL)
                        : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // With CENTER_VERTICAL the label moves down 82dp. The 40dp label's top then sits 62dp
        // below centre, 10dp under the 104dp button's bottom edge.
        labelParams.topMargin = ImageViewUtils.dpToPx(82);
        // Mirror the icon's margin so the label centers under the button.
        int labelMargin = Math.max(0, ImageViewUtils.getScaledSize(56)
                - (ImageViewUtils.dpToPx(LABEL_WIDTH_DP) - ImageViewUtils.dpToPx(BUTTON_SIZE_DP)) / 2);
        if (forLand) {
            labelParams.rightMargin = labelMargin;
        } else {
            labelParams.leftMargin = labelMargin;
        }
        decor.addView(label, labelParams);

        updateViews();
    }

    /** Attach lock support to the given activity. Returns null on non-phone devices or on failure. */
    public static ScreenLockController attach(Activity activity, ScreenLockListener listener) {
        return attachOnSide(activity, listener, false);
    }

    /** Attach on the requested side (left/false, right/true). Returns null on non-phone devices or on failure. */
    public static ScreenLockController attachOnSide(Activity activity, ScreenLockListener listener,
                                                    boolean forLand) {
        // Callers must handle null: the controller exists only on phones.
        if (!FairyApplication.isPhone()) {
            return null;
        }
        try {
            return new ScreenLockController(activity, listener, forLand);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void lockOrientation() {
        try {
            // Stored so unlockOrientation can restore what the activity asked for before locking.
            savedOrientation = activity.getRequestedOrientation();
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // ROTATION_270 maps to reverse landscape so the screen keeps its current side. Every
            // other rotation, portrait included, forces normal landscape.
            activity.setRequestedOrientation(rotation == Surface.ROTATION_270
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private void unlockOrientation() {
        try {
            activity.setRequestedOrientation(savedOrientation);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private void setLocked(boolean value) {
        // Without this, locking twice would overwrite savedOrientation with the locked orientation
        // and show the toast again.
        if (value == locked) {
            return;
        }
        locked = value;
        // A back press from before this change must not count toward the double-back unlock.
        lastBackPressTime = 0;
        if (locked) {
            lockOrientation();
            // Cleared on lock, so once unlocked the button stays hidden until a caller sets these
            // flags again.
            forceShow = false;
            forceShowAlt = false;
            ToastCompat.makeToast(activity, R.string.screen_lock_on, Toast.LENGTH_SHORT).show();
        } else {
            unlockOrientation();
            keepVisibleAfterTouch = false;
            handler.removeCallbacks(hideRunnable);
            ToastCompat.makeToast(activity, R.string.screen_lock_off, Toast.LENGTH_SHORT).show();
        }
        // The listener runs before the views change.
        if (listener != null) {
            listener.onLockChanged(locked);
        }
        if (locked) {
            startAutoHide();
        } else {
            updateViews();
        }
    }

    private void startAutoHide() {
        // Removing first restarts the 3 s window on each call instead of stacking hide callbacks.
        keepVisibleAfterTouch = true;
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
        updateViews();
    }

    private void updateViews() {
        // Locked: shown only during the auto-hide window. Unlocked: shown only while a force flag
        // is set.
        boolean shown = locked ? keepVisibleAfterTouch : (forceShow || forceShowAlt);
        // Visual style only depends on the lock state; avoid re-running
        // setImageResource/createRoundedBackground on every visibility change.
        if (lastRenderedLock == null || lastRenderedLock != locked) {
            lastRenderedLock = locked;
            button.setImageResource(locked ? R.drawable.player_ic_lock : R.drawable.player_ic_unlock);
            button.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(
                    locked ? ImageViewUtils.colorAccent : UNLOCKED_BG_COLOR, 52));
            button.setColorFilter(locked ? ImageViewUtils.colorSurfaceHigh : Color.WHITE, PorterDuff.Mode.SRC_IN);
            label.setText(locked ? R.string.screen_lock_label_locked : R.string.screen_lock_label_unlocked);
            label.setTextColor(locked ? ImageViewUtils.colorAccent : Color.WHITE);
        }
        boolean visible = button.getVisibility() == View.VISIBLE;
        if (shown) {
            if (!visible) {
                button.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            }
            // Re-raised on each show so views added to the content view later cannot cover the
            // button. The label goes first so the button ends on top.
            label.bringToFront();
            button.bringToFront();
        } else if (button.getVisibility() != View.GONE) {
            // GONE rather than INVISIBLE, so isTouchOnButton sees a hidden button as not hit.
            button.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
        }
    }

    /**
     * Consume key events while locked; volume and power keys still pass through.
     * Double back key press (within {@link #DOUBLE_BACK_WINDOW_MS}) unlocks;
     * a single back press shows a hint.
     *
     * @return true if the event was consumed.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (!locked) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // Let volume and power keys pass through to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }
        // Counts only uncanceled ACTION_UP, so one press is counted once. The back ACTION_DOWN and
        // every other key are still consumed below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled()) {
            long now = SystemClock.uptimeMillis();
            // Example: presses at 1000 and 2900 ms unlock (1900 ≤ 2000). At 1000 and 3100 ms the
            // hint shows again and 3100 becomes the new first press.
            if (lastBackPressTime > 0 && now - lastBackPressTime <= DOUBLE_BACK_WINDOW_MS) {
                lastBackPressTime = 0;
                setLocked(false);
                return true;
            }
            lastBackPressTime = now;
            ToastCompat.makeToast(activity, labelRes, Toast.LENGTH_SHORT).show();
            startAutoHide();
        }
        return true;
    }

    /**
     * Suppress touches elsewhere on screen. Touches that began on the lock
     * button are passed through so the button always works.
     *
     * @return true if the event should be consumed (not propagated).
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (!locked) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Counts as a button touch only while the button is showing, so the first tap on a
            // hidden button just reveals it.
            touchStartedOnButton = keepVisibleAfterTouch && isTouchOnButton(ev);
        }
        if (touchStartedOnButton) {
            if (action == MotionEvent.ACTION_DOWN) {
                startAutoHide();
            }
            // Not consumed, so the event reaches the button and its click toggles the lock.
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A tap anywhere else while locked reveals the button for another 3 s.
            startAutoHide();
        }
        return true;
    }

    private boolean isTouchOnButton(MotionEvent ev) {
        if (button.getVisibility() != View.VISIBLE || button.getWidth() <= 0) {
            return false;
        }
        int[] location = new int[2];
        button.getLocationInWindow(location);
        Rect hitRect = new Rect(location[0], location[1],
                location[0] + button.getWidth(), location[1] + button.getHeight());
        // A negative inset grows the hit area by 24dp on every side.
        int slop = -ImageViewUtils.dpToPx(24);
        hitRect.inset(slop, slop);
        // Expects the event in window coordinates, matching getLocationInWindow.
        return hitRect.contains((int) ev.getX(), (int) ev.getY());
    }

    public boolean isLocked() {
        return locked;
    }

    /** Stop timers and restore the saved orientation. */
    public void release() {
        // Unlocks without calling the listener, showing a toast or updating the views.
        handler.removeCallbacks(hideRunnable);
        if (locked) {
            locked = false;
            unlockOrientation();
        }
    }

    public void setForceShow(boolean value) {
        // Affects visibility only while unlocked; setLocked(true) clears it.
        forceShow = value;
        updateViews();
    }

    /**
     * Force-show from a secondary condition while unlocked.
     */
    public void setForceShowAlt(boolean value) {
        forceShowAlt = value;
        updateViews();
    }

}
