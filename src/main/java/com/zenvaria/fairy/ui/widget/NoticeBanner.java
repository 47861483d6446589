/*
 * Shows a stored notice as a text line that scrolls once across a translucent bar along the top of
 * an activity's content. start schedules a check every 30 seconds until stop. A check only shows
 * the notice when there is text, the banner object has existed for a minute, an hour has passed
 * since the last show and the optional gate allows it. The notice text and the last-shown time
 * live in SpUtils, so the hourly limit holds across activities and restarts. The views are built
 * on the first show, and the scroll ends with a fade that hides the bar.
 */
package com.zenvaria.fairy.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvaria.dal.prefs.SpUtils;
import com.newsunshine.turbo.R;

public class NoticeBanner {

    public static final String KEY_NOTICE_ENABLED = "playerNoticeEnabled";
    public static final String KEY_NOTICE_TEXT = "homeNoticeText";

    private static final String KEY_LAST_SHOWN = "playerNoticeLastShown";
    private static final String KEY_MARQUEE_ENABLED = "homeMarqueeEnabled";
    /**
     * Measured with wall-clock time against the stored last-shown value.
     */
    private static final long NOTICE_INTERVAL_MS = 60 * 60 * 1000L;

    /**
     * Measured on the elapsed-realtime clock from when this banner was created.
     */
    private static final long MIN_ELAPSED_MS = 60 * 1000L;

    private static final long REFRESH_INTERVAL_MS = 30 * 1000L;

    /**
     * Scroll speed in dp per second; converted with dpToPx when the duration is computed.
     */
    private static final int SCROLL_SPEED = 160;

    public interface ShowCondition {
        boolean canShow();
    }

    private final Activity activity;
    private final ShowCondition gate;

    private FrameLayout container;
    private TextView textView;
    private ObjectAnimator marqueeAnimator;

    /**
     * Only true between start and stop; the refresh runnable checks it so a callback that is
     * already queued does nothing after stop.
     */
    private boolean running;
    private final long createdAt = SystemClock.elapsedRealtime();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NoticeBanner(Activity activity, ShowCondition gate) {
        this.activity = activity;
        this.gate = gate;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isMarqueeEnabled() {
        return SpUtils.getInstance().getBooleanOr(KEY_MARQUEE_ENABLED, true);
    }

    /**
     * Stored trimmed, and null becomes empty, which maybeShowNotice treats as no notice.
     */
    public static void setNoticeText(String text) {
        SpUtils.getInstance().putString(KEY_NOTICE_TEXT,
                text == null ? "" : text.trim());
    }

    public static void setMarqueeEnabled(boolean enabled) {
        SpUtils.getInstance().putBoolean(KEY_MARQUEE_ENABLED, enabled);
    }

    /**
     * Builds the views only once; the container starts hidden and is attached to
     * android.R.id.content, 68 dp tall at the top.
     */
    private void ensureViews() {
        if (container != null) {
            return;
        }
        container = new FrameLayout(activity);
        container.setBackgroundColor(0x99000000);
        container.setClipChildren(true);
        container.setVisibility(View.GONE);

        textView = new TextView(activity);
        textView.setSingleLine(true);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(32));

        textView.setShadowLayer(4f, 0f, 1f, 0xCC000000);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        container.addView(textView, tvParams);

        // Added after the text view so it draws on top; the gradient from opaque to transparent
        // hides the text as it scrolls past the icon at the left edge.
        FrameLayout marquee = new FrameLayout(activity);
        marquee.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF101418, 0xFF101418, 0x00101418}));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.home_ui_ic_notice);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageViewUtils.tintImage(icon, ImageViewUtils.colorAccent);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(36), ImageViewUtils.dpToPx(36),
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        iconParams.leftMargin = ImageViewUtils.dpToPx(48);
        marquee.addView(icon, iconParams);
        container.addView(marquee, new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(140),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ImageViewUtils.dpToPx(68), Gravity.TOP);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container, params);
    }

    /**
     * Cancelling the marquee fires its end listener, which starts a fade-out; the container
     * animation is cancelled after that, so the fade is stopped before the bar is hidden.
     */
    private void stopAnimation() {
        if (marqueeAnimator != null) {
            marqueeAnimator.cancel();
            marqueeAnimator = null;
        }
        if (container != null) {
            container.animate().cancel();
            container.setVisibility(View.GONE);
        }
    }

    private void showNotice(final String text) {
        ensureViews();
        textView.setText(text);

        container.setAlpha(0f);
        container.setVisibility(View.VISIBLE);
        // Raised above content views the activity may have added after the banner.
        container.bringToFront();
        container.animate().alpha(1f).setDuration(300).start();

        // Posted so the container has been laid out and getWidth returns its real width.
        container.post(new Runnable() {
            @Override
            public void run() {
                // An unspecified measure gives the full width of the single-line text, which then
                // becomes the view's width so long notices are not cut to the bar's width.
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                final int tvWidth = textView.getMeasuredWidth();
                textView.getLayoutParams().width = tvWidth;
                textView.requestLayout();
                final float startX = container.getWidth();
                final float endX = -tvWidth;
                // Travel is the bar width plus the text width; 1920 plus 800 at 160 px per second
                // gives 17000 ms.
                long duration = (long) ((startX - endX) * 1000f / ImageViewUtils.dpToPx(SCROLL_SPEED));

                if (marqueeAnimator != null) {
                    marqueeAnimator.cancel();
                }
                marqueeAnimator = ObjectAnimator.ofFloat(textView, "translationX", startX, endX);
                marqueeAnimator.setInterpolator(new LinearInterpolator());
                // A short notice still takes at least 4 seconds to cross.
                marqueeAnimator.setDuration(Math.max(duration, 4000));
                marqueeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Skips the fade when the bar has already been hidden, for example by
                        // stopAnimation.
                        if (container != null && container.getVisibility() == View.VISIBLE) {
                            container.animate().alpha(0f).setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            container.setVisibility(View.GONE);
                                        }
                                    }).start();
                        }
                    }
                });
                marqueeAnimator.start();
            }
        });
    }

    private void maybeShowNotice() {
        // Does not restart a notice that is still on screen.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!isSupported() || activity.isFinishing()) {
            return;
        }
        String notice = SpUtils.getInstance().getStringOr(KEY_NOTICE_TEXT, "");
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        if (SystemClock.elapsedRealtime() - createdAt < MIN_ELAPSED_MS) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastShown = SpUtils.getInstance().getLongOr(KEY_LAST_SHOWN, 0);
        // A stored time ahead of now, for example after the clock was set back, is treated as
        // never shown so the notice is not blocked for a long time.
        if (lastShown > now) {
            lastShown = 0;
        }
        // If the notice was shown 40 minutes ago, this returns, and the next check comes 30
        // seconds later.
        if (now - lastShown < NOTICE_INTERVAL_MS) {
            return;
        }
        if (gate != null && !gate.canShow()) {
            return;
        }
        // The time is saved before the notice is shown, so the hourly limit holds even if showing
        // fails partway.
        SpUtils.getInstance().putLong(KEY_LAST_SHOWN, now);
        showNotice(notice);
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            maybeShowNotice();
            // Reschedules itself, so checks repeat every 30 seconds for as long as running stays
            // true.
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Calling it again has no effect; the first check comes 30 seconds after start, not
     * immediately.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    /**
     * Also hides a notice in progress, not just future checks.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(refreshRunnable);
        stopAnimation();
    }
}
