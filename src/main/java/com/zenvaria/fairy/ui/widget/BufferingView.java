/*
 * Full-screen overlay shown while media loads, with a poster or icon layout, a spinner with a live
 * download speed, and a compact bar used once the overlay is dismissed. `installIn` replaces a
 * host's content with a new instance, and callers then drive it through `setData`, `setSubtitle`,
 * `setSlowMessage` and `hide`. While attached, a main-thread runnable samples received bytes once
 * a second and writes the rate to both speed labels, but only while the view is actually shown.
 * `startBuffering` resets the timer and byte baseline that the speed sampling and the slow-loading
 * check share, and it runs on each `setData` and each hidden-to-shown transition. `updateViews`
 * derives every panel's visibility from `type`, `dismissed`, the image URL and the title text.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.newsunshine.turbo.R;

import java.util.Locale;

public class BufferingView extends FrameLayout {

    /**
     * Only `STATE_INITIAL` gets the poster layout; every other value takes the icon-panel path in
     * `updatePoster` and `updateViews`.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_BUFFERING = 1;
    public static final int STATE_ERROR = 2;

    /**
     * Used both as the runnable's repost delay and, indirectly, as the sampling window that
     * `updateSpeed` divides by.
     */
    private static final long SPEED_INTERVAL_MS = 1000L;
    /**
     * Elapsed time since `startBuffering` after which the default slow-loading text appears when
     * no custom message is set.
     */
    private static final long SLOW_THRESHOLD_MS = 8000L;

    /**
     * Bound to the main looper so the periodic sampler can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ImageView backgroundView;
    private final View scrim;

    private final View textPanel;
    private final FrameLayout iconPanel;
    private final ImageView iconView;
    private final TextView iconLabel;
    private final TextView titleView;
    private final TextView subtitleView;

    private final View loadingPanel;
    private final SpinnerView spinner;
    private final TextView speedText;
    private final TextView slowText;

    private final LinearLayout bottomBar;
    private final SpinnerView bottomSpinner;
    private final TextView bottomSlowText;
    private final TextView bottomSpeedText;

    private int type = STATE_INITIAL;
    private String imageUrl;
    private String slowMessage;
    /**
     * True only while attached to a window and visible up the hierarchy; maintained by
     * `updateShownState`.
     */
    private boolean shown;
    /**
     * Set by `hide` and cleared by each `setData`, so new data always brings the full overlay
     * back.
     */
    private boolean dismissed;

    private long loadStartTime;
    /**
     * A value of -1 means no usable baseline, so the next sample updates the baseline but skips
     * the rate.
     */
    private long lastRxBytes = -1L;
    private long lastSampleTime;

    /**
     * Reposts itself on every run, so once scheduled it keeps ticking until `onDetachedFromWindow`
     * removes it.
     */
    private final Runnable speedUpdater = new Runnable() {
        @Override
        public void run() {
            if (shown) {
                updateSpeed();
            }
            // Rescheduled even while hidden so sampling resumes by itself once the view is shown
            // again.
            handler.postDelayed(this, SPEED_INTERVAL_MS);
        }
    };

    public BufferingView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);

        // Children are drawn in insertion order: background, scrim, text panel, loading panel,
        // then bottom bar on top.
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundView, matchParentParams());

        scrim = new View(context);
        addView(scrim, matchParentParams());

        // Poster / initial mode content.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        textPanel = content;

        // Holds either the loaded image or the text label, stacked in the same frame;
        // `updatePoster` decides which one is visible.
        iconPanel = new FrameLayout(context);
        iconPanel.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(0x1FFFFFFF, 24));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconPanel.addView(iconView, new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(220),
                ImageViewUtils.dpToPx(120),
                Gravity.CENTER));
        // Fills the whole icon panel, so it stands in for the image when no URL is given.
        iconLabel = createTextView(context, 44, Color.WHITE, true);
        iconLabel.setGravity(Gravity.CENTER);
        iconLabel.setPadding(ImageViewUtils.dpToPx(24), 0, ImageViewUtils.dpToPx(24), 0);
        iconPanel.addView(iconLabel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(280), ImageViewUtils.dpToPx(168));
        iconParams.bottomMargin = ImageViewUtils.dpToPx(36);
        content.addView(iconPanel, iconParams);

        titleView = createTextView(context, 56, Color.WHITE, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxWidth(ImageViewUtils.getScaledSize(1400));
        titleView.setShadowLayer(6f, 0f, 2f, 0xCC000000);
        content.addView(titleView, wrapContentParams());

        subtitleView = createTextView(context, 30, 0x99FFFFFF, false);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setMaxWidth(ImageViewUtils.getScaledSize(1400));
        subtitleView.setShadowLayer(4f, 0f, 1f, 0xCC000000);
        LinearLayout.LayoutParams subtitleParams = wrapContentParams();
        subtitleParams.topMargin = ImageViewUtils.dpToPx(14);
        content.addView(subtitleView, subtitleParams);

        // Centered and lifted by a bottom margin so it sits above the loading panel anchored near
        // the bottom.
        LayoutParams contentParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        contentParams.bottomMargin = ImageViewUtils.dpToPx(60);
        addView(content, contentParams);

        // Center loading content.
        LinearLayout loading = new LinearLayout(context);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingPanel = loading;

        spinner = new SpinnerView(context, 4);
        loading.addView(spinner, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(60), ImageViewUtils.dpToPx(60)));

        speedText = createTextView(context, 24, 0x80FFFFFF, false);
        LinearLayout.LayoutParams speedParams = wrapContentParams();
        speedParams.topMargin = ImageViewUtils.dpToPx(16);
        loading.addView(speedText, speedParams);

        slowText = createTextView(context, 28, ImageViewUtils.colorAccent, false);
        slowText.setSingleLine(false);
        slowText.setMaxLines(2);
        slowText.setGravity(Gravity.CENTER);
        slowText.setLineSpacing(ImageViewUtils.dpToPx(8), 1f);
        slowText.setVisibility(GONE);
        LinearLayout.LayoutParams slowParams = wrapContentParams();
        slowParams.topMargin = ImageViewUtils.dpToPx(12);
        loading.addView(slowText, slowParams);

        LayoutParams loadingParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        loadingParams.bottomMargin = ImageViewUtils.dpToPx(110);
        addView(loading, loadingParams);

        // Compact bar shown after hide().
        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(0x99000000, 200));
        bottomBar.setPadding(
                ImageViewUtils.dpToPx(26),
                ImageViewUtils.dpToPx(18),
                ImageViewUtils.dpToPx(34),
                ImageViewUtils.dpToPx(18));
        bottomSpinner = new SpinnerView(context, 3);
        bottomBar.addView(bottomSpinner, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(44), ImageViewUtils.dpToPx(44)));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        bottomSlowText = createTextView(context, 26, ImageViewUtils.colorAccent, false);
        bottomSlowText.setVisibility(GONE);
        labels.addView(bottomSlowText, wrapContentParams());
        bottomSpeedText = createTextView(context, 26, Color.WHITE, false);
        labels.addView(bottomSpeedText, wrapContentParams());
        LinearLayout.LayoutParams labelsParams = wrapContentParams();
        labelsParams.leftMargin = ImageViewUtils.dpToPx(20);
        bottomBar.addView(labels, labelsParams);
        addView(bottomBar, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // Applies the initial state; with no title yet, the text panel starts hidden.
        updateViews();
    }

    private static FrameLayout.LayoutParams matchParentParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sizes are given in dp, converted to pixels here and applied with `COMPLEX_UNIT_PX`; text is
     * single-line and ellipsized at the end unless a caller overrides it.
     */
    private static TextView createTextView(Context context, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    /**
     * Resets dismissal and any custom slow message, then restarts the buffering timer. For
     * example, going from initial to initial with the same URL skips the reload, while initial to
     * any other state with the same URL still reloads.
     */
    public void setData(int state, String title, String subtitle, String imageUrl, String iconText) {
        int previousType = type;
        type = state;
        dismissed = false;
        slowMessage = null;
        titleView.setText(title == null ? "" : title);
        setSubtitle(subtitle);
        // Staying in the initial state, the poster is reloaded only when the URL changes. Other
        // states always refresh, because the icon text may differ even when the URL does not.
        if (!TextUtils.equals(imageUrl, this.imageUrl) || state != STATE_INITIAL
                || previousType != STATE_INITIAL) {
            this.imageUrl = imageUrl;
            updatePoster(iconText);
        }
        updateViews();
        startBuffering();
    }

    /**
     * Null or empty text hides the subtitle, so it takes no space in the vertical layout.
     */
    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle == null ? "" : subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /**
     * A non-null message replaces the default slow text and hides the spinners and speed labels;
     * passing null restores them and shows the default text only if the threshold has already
     * passed.
     */
    public void setSlowMessage(String message) {
        slowMessage = message;
        updateSlowMessage(SystemClock.elapsedRealtime() - loadStartTime >= SLOW_THRESHOLD_MS);
    }

    /**
     * Only switches the layout to the bottom bar; speed sampling and the slow-message timer keep
     * running.
     */
    public void hide() {
        if (!dismissed) {
            dismissed = true;
            updateViews();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a repeated attach from scheduling two parallel samplers.
        handler.removeCallbacks(speedUpdater);
        handler.postDelayed(speedUpdater, SPEED_INTERVAL_MS);
        updateShownState();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(speedUpdater);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateShownState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateShownState();
    }

    /**
     * Restarts the load clock and the byte baseline, so the first tick one interval later measures
     * only bytes received since this call.
     */
    private void startBuffering() {
        loadStartTime = SystemClock.elapsedRealtime();
        lastRxBytes = getRxBytes();
        lastSampleTime = loadStartTime;
        speedText.setText("");
        // The bottom label shows the loading string until the first successful sample replaces it
        // with a rate.
        bottomSpeedText.setText(R.string.buffer_loading);
        updateSlowMessage(false);
    }

    /**
     * Acts only on transitions; each hidden-to-shown change restarts the timer and baseline, while
     * repeated callbacks with the same state are ignored.
     */
    private void updateShownState() {
        boolean nowShown = getWindowToken() != null && isShown();
        if (nowShown == shown) {
            return;
        }
        shown = nowShown;
        if (shown) {
            startBuffering();
        }
    }

    /**
     * Walks children from the end because `removeViewAt` would shift the indices of later
     * children. Lottie views are stopped and removed, and every other child, including an earlier
     * `BufferingView`, is only hidden. The new view is added last, so it draws on top and fills
     * the host.
     */
    public static BufferingView installIn(ViewGroup host) {
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            View child = host.getChildAt(i);
            if (child instanceof LottieAnimationView) {
                LottieAnimationView lottie = (LottieAnimationView) child;
                lottie.cancelAnimation();
                host.removeViewAt(i);
            } else {
                child.setVisibility(GONE);
            }
        }
        BufferingView bufferingView = new BufferingView(host.getContext());
        host.addView(bufferingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return bufferingView;
    }

    /**
     * In the initial state, the poster goes into the background and the icon is cleared. Otherwise
     * the background's Glide request is cleared so a late poster load cannot reappear, and the
     * icon shows the image if a URL exists, else the label if its text is non-empty.
     */
    private void updatePoster(String iconText) {
        if (type == STATE_INITIAL) {
            ImageViewUtils.loadImageOrClear(backgroundView, imageUrl);
            iconView.setImageDrawable(null);
        } else {
            Glide.with(backgroundView).clear(backgroundView);
            backgroundView.setImageDrawable(null);
            iconLabel.setText(iconText == null ? "" : iconText);
            if (TextUtils.isEmpty(imageUrl)) {
                Glide.with(iconView).clear(iconView);
                iconView.setImageDrawable(null);
                iconLabel.setVisibility(TextUtils.isEmpty(iconText) ? GONE : VISIBLE);
            } else {
                iconLabel.setVisibility(GONE);
                Glide.with(iconView).load(imageUrl).into(iconView);
            }
        }
    }

    private void updateViews() {
        // Read before `updatePoster` has run only in the constructor, where the URL is still null.
        boolean visible = !dismissed;
        boolean poster = type == STATE_INITIAL;
        backgroundView.setVisibility(visible && poster ? VISIBLE : GONE);
        scrim.setVisibility(visible ? VISIBLE : GONE);
        // Over a poster the scrim is a translucent darkening gradient; without a poster URL it
        // becomes an opaque dark backdrop.
        if (poster && !TextUtils.isEmpty(imageUrl)) {
            scrim.setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x66000000, 0x99000000, 0xE6000000}));
        } else {
            scrim.setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF161C25, 0xFF0B0E12}));
        }

        boolean hasText = !TextUtils.isEmpty(titleView.getText());
        textPanel.setVisibility(visible && hasText ? VISIBLE : GONE);
        // Reads the label's visibility, so `updatePoster` must run before this, as `setData` does.
        iconPanel.setVisibility(!poster && (!TextUtils.isEmpty(imageUrl)
                || iconLabel.getVisibility() == VISIBLE) ? VISIBLE : GONE);
        loadingPanel.setVisibility(visible ? VISIBLE : GONE);
        bottomBar.setVisibility(visible ? GONE : VISIBLE);
    }

    /**
     * Example: 3,145,728 new bytes over 1000 ms gives 3,145,728 * 1000 / 1000 = 3,145,728 B/s,
     * shown as "3.0 MB/s". A counter drop gives a negative delta, which is clamped to 0.
     */
    private void updateSpeed() {
        long now = SystemClock.elapsedRealtime();
        long rxBytes = getRxBytes();
        if (rxBytes >= 0 && lastRxBytes >= 0 && now > lastSampleTime) {
            long bytesPerSecond = Math.max(0, (rxBytes - lastRxBytes) * 1000L / (now - lastSampleTime));
            String speed = formatSpeed(bytesPerSecond);
            speedText.setText(speed);
            bottomSpeedText.setText(speed);
        }
        // The baseline moves on every tick, even when no rate was shown, so one bad sample affects
        // only one interval.
        lastRxBytes = rxBytes;
        lastSampleTime = now;
        updateSlowMessage(now - loadStartTime >= SLOW_THRESHOLD_MS);
    }

    /**
     * A custom message wins over the default slow text, which appears only once the threshold has
     * passed. Only a custom message hides the spinners and speed labels, while the default text
     * appears alongside them.
     */
    private void updateSlowMessage(boolean showLongTimeLoading) {
        String message = slowMessage != null ? slowMessage :
                showLongTimeLoading ? getContext().getString(R.string.buffer_slow) : null;
        int status = message == null ? GONE : VISIBLE;
        slowText.setText(message == null ? "" : message);
        bottomSlowText.setText(message == null ? "" : message);
        slowText.setVisibility(status);
        bottomSlowText.setVisibility(status);

        int contextVisibility = slowMessage == null ? VISIBLE : GONE;
        spinner.setVisibility(contextVisibility);
        bottomSpinner.setVisibility(contextVisibility);
        speedText.setVisibility(contextVisibility);
        bottomSpeedText.setVisibility(contextVisibility);
    }

    /**
     * Prefers the device-wide receive counter, falls back to this app's UID counter when that is
     * unsupported or zero, and returns -1 if the fallback is unsupported too.
     */
    private long getRxBytes() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        if (rxBytes != TrafficStats.UNSUPPORTED && rxBytes > 0) {
            return rxBytes;
        }
        rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        return rxBytes == TrafficStats.UNSUPPORTED ? -1 : rxBytes;
    }

    /**
     * Uses binary units, with integer division below 1 MiB: 1500 gives "1 KB/s", 524,288 gives
     * "512 KB/s", and 1,572,864 gives "1.5 MB/s".
     */
    static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024f * 1024f));
        }
        return String.format(Locale.US, "%d KB/s", bytesPerSecond / 1024);
    }

    /**
     * Draws a time-driven spinner with no animator: each frame computes its angles from elapsed
     * uptime and schedules the next frame itself.
     */
    static final class SpinnerView extends View {

        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final long startTime = SystemClock.uptimeMillis();

        SpinnerView(Context context, int strokeDp) {
            super(context);
            // Keeps the stroke at least 2 px even when the dp conversion rounds smaller.
            float strokeWidth = Math.max(2, ImageViewUtils.dpToPx(strokeDp));
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(strokeWidth);
            trackPaint.setColor(0x33FFFFFF);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setColor(ImageViewUtils.colorAccent);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insets by half the stroke plus 1 px so the stroke and its round caps stay inside the
            // view bounds.
            float inset = arcPaint.getStrokeWidth() / 2f + 1f;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(bounds, trackPaint);

            long elapsed = SystemClock.uptimeMillis() - startTime;
            // One full turn per second, so 250 ms elapsed gives 90°. The -90° offset below starts
            // the arc at the top.
            float rotation = (elapsed % 1000) * 360f / 1000f;
            // The sweep swings between 60° and 200° with a period of 2π × 600 ≈ 3770 ms.
            float sweep = 130f + 70f * (float) Math.sin(elapsed / 600.0);
            canvas.drawArc(bounds, rotation - 90f, sweep, false, arcPaint);
            // The redraw loop stops once the view is not shown; `onVisibilityChanged` restarts it
            // with `invalidate` when the view becomes visible again.
            if (isShown()) {
                postInvalidateDelayed(16L);
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE) {
                invalidate();
            }
        }
    }
}
