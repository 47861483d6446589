/*
 * Builds a non-focusable pill of a tinted icon and a label in code, attaches it to the activity's
 * content view at the top right, and starts it GONE. show fades it in and posts hideRunnable on
 * the container, hide cancels that and fades out to GONE, and cancelHide only stops the timer and
 * animation. Each entry point first removes pending callbacks and cancels any running animation,
 * so calls in any order leave at most one hide scheduled.
 */
package com.zenvaria.fairy.ui.live;

import static com.zenvaria.fairy.ui.widget.ImageViewUtils.dpToPx;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

/**
 * The "multi-audio" badge in the top-right of the live player. It auto-hides
 * a few seconds after being shown.
 */
public class LiveBadgeView {

    private static final long HIDE_DELAY_MS = 5000L;

    /** Badge top margin, right margin and height before scaling. */
    public static final int TOP_FROM_DECOR = 60+90;
    public static final int RIGHT_FROM_DECOR = 64;
    public static final int HEIGHT_PX = 56;

    private final LinearLayout container;
    /**
     * Kept as one instance so removeCallbacks can find and cancel the exact runnable that
     * postDelayed queued.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() { hide(true); }
    };

    public LiveBadgeView(Activity activity) {
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // Never takes focus.
        container.setFocusable(false);
        container.setClickable(false);

        container.setPadding(dpToPx(22), 0, dpToPx(26), 0);
        container.setBackgroundDrawable(
                ImageViewUtils.createStrokedBackground(
                        0xB3101418,
                        0x99F5C451,
                        2,
                        28));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.live_ic_headset);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageViewUtils.tintImage(icon, ImageViewUtils.colorAccent);
        container.addView(icon, new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));

        TextView text = new TextView(activity);
        text.setText(R.string.live_badge_multi_audio);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(26));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        LinearLayout.LayoutParams textLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = dpToPx(10);
        container.addView(text, textLp);

        // Top-right gravity makes the margins measure from the content view's top and right edges.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(HEIGHT_PX),
                Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = dpToPx(TOP_FROM_DECOR);
        lp.rightMargin =ImageViewUtils.getScaledSize(RIGHT_FROM_DECOR);

        container.setVisibility(View.GONE);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container, lp);
    }

    /** Show now and (re)schedule auto-hide after 5s. */
    public void show() {
        container.removeCallbacks(hideRunnable);
        container.animate().cancel();
        // Only a hidden badge restarts from alpha 0; a visible one fades to 1 from its current
        // alpha, so repeated show calls do not flicker.
        if (container.getVisibility() != View.VISIBLE) {
            container.setAlpha(0f);
            container.setVisibility(View.VISIBLE);
        }
        container.animate().alpha(1f).setDuration(200).start();
        container.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /** Hide now (no-op if already hidden). */
    public void hide(boolean animate) {
        container.removeCallbacks(hideRunnable);
        container.animate().cancel();
        // This check comes after the cancelling, so even a no-op hide clears a pending timer.
        if (container.getVisibility() != View.VISIBLE) return;
        if (!animate) {
            container.setVisibility(View.GONE);
            return;
        }
        // GONE is set in the end action, which runs only if the fade completes; a fade cancelled
        // by show or cancelHide leaves the badge VISIBLE at its current alpha.
        container.animate().alpha(0f).setDuration(400)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() { container.setVisibility(View.GONE); }
                })
                .start();
    }

    /**
     * Keeps the badge on screen with no auto-hide until show or hide is called again; if called
     * mid-fade, the alpha stays where it stopped.
     */
    public void cancelHide() {
        container.removeCallbacks(hideRunnable);
        container.animate().cancel();
    }

}
