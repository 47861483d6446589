/*
 * Shows short favorite-toggle feedback over a window's decor view: a capsule with a star badge,
 * status text, an optional poster, a counter with a folder name and an optional extra line. A
 * separate ring fills over the long-press timeout next to an anchor view. One instance is kept per
 * decor view through a view tag, and it tracks at most one capsule and one ring. Each show or
 * showProgressAt first removes what is already on screen. A main-thread handler fades the capsule
 * out 1.6 seconds after it appears. The static star helpers build text suffixes and the star shape
 * used by both custom views.
 */
package com.zenvaria.fairy.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.newsunshine.turbo.R;

public final class FavoriteFeedback {

    private static final long DISMISS_DELAY_MS = 1600L;

    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The capsule now on screen, or null; cleared by cancelPending and by the dismiss fade's end
     * action.
     */
    private View currentView;
    /**
     * Runs the long-press ring from 0 to 1; it is not removed when it ends, only by
     * dismissProgress.
     */
    private ValueAnimator progressAnimator;
    private ProgressRingView progressView;
    private FavoriteFeedback(FrameLayout container) {
        this.container = container;
    }

    /**
     * Returns null when there is no window or its decor view is not a FrameLayout; otherwise
     * repeated calls on the same window share one instance stored under R.id.fav_feedback_tag.
     */
    public static FavoriteFeedback obtain(Window window) {
        if (window == null || !(window.getDecorView() instanceof FrameLayout)) {
            return null;
        }
        FrameLayout decorView = (FrameLayout) window.getDecorView();
        Object tag = decorView.getTag(R.id.fav_feedback_tag);
        if (tag instanceof FavoriteFeedback) {
            return (FavoriteFeedback) tag;
        }
        FavoriteFeedback feedback = new FavoriteFeedback(decorView);
        decorView.setTag(R.id.fav_feedback_tag, feedback);
        return feedback;
    }
    /**
     * Removes the capsule at once without the fade, and drops the scheduled dismiss so it cannot
     * fade out a later capsule early.
     */
    private void cancelPending() {
        handler.removeCallbacks(dismissRunnable);
        if (currentView != null) {
            currentView.animate().cancel();
            container.removeView(currentView);
            currentView = null;
        }
    }

    // Ten-vertex star outline alternating between the outer and inner radius.
    static Path starPath(float cx, float cy, float outerR, float innerR) {
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // Steps of pi/5 (36 degrees) starting at pi/2, so vertex 0 is straight above the
            // center on the outer radius and vertices alternate outer and inner.
            double angle = i * Math.PI / 5.0 + Math.PI / 2.0;
            float r = (i % 2 == 0) ? outerR : innerR;
            float x = cx + (float) (r * Math.cos(angle));
            // Subtracted because canvas y grows downward, so a positive sine places the point
            // above center.
            float y = cy - (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
    /**
     * The sp argument goes through ImageViewUtils.dpToPx and is applied in pixels; every label is
     * one line and ends with an ellipsis when too long.
     */
    private static TextView newText(Context context, int sp, int color, boolean bold) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sp));
        tv.setTextColor(color);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.getPaint().setFakeBoldText(true);
        }
        return tv;
    }
    public static CharSequence withStars(CharSequence text, boolean hasFavorite, boolean starredFallback) {
        return appendStars(text, hasFavorite, starredFallback, false);
    }

    /**
     * Text comes back unchanged unless a flag is set; null text becomes empty before the star is
     * appended.
     */
    public static CharSequence appendStars(CharSequence text, boolean hasFavorite, boolean starredFallback, boolean current) {
        if (!hasFavorite && !starredFallback) {
            return text;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        int start = sb.length();
        // A filled star marks a favorite; a hollow star marks the starredFallback-only case, both
        // set off by two spaces.
        sb.append(hasFavorite ? "  ★" : "  ☆");
        // The current row uses the surface color so the star contrasts with its highlight;
        // otherwise a favorite uses the accent and a fallback star is translucent white.
        int color = current ? ImageViewUtils.colorSurfaceHigh
                : (hasFavorite ? ImageViewUtils.colorAccent : 0x99FFFFFF);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
    public void dismissProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (progressView != null) {
            container.removeView(progressView);
            progressView = null;
        }
    }

    public void dismissAll() {
        dismissProgress();
        cancelPending();
    }
    /**
     * Both dismissals run first, so a repeated toggle replaces the old capsule and any long-press
     * ring instead of stacking views.
     */
    public void show(final boolean added, CharSequence counter, CharSequence folder, String imageUrl,
                     CharSequence extra) {
        dismissProgress();
        cancelPending();

        final Context context = container.getContext();

        final LinearLayout capsule = new LinearLayout(context);
        capsule.setOrientation(LinearLayout.HORIZONTAL);
        capsule.setGravity(Gravity.CENTER_VERTICAL);
        capsule.setPadding(ImageViewUtils.getScaledSize(44), ImageViewUtils.dpToPx(38),
                ImageViewUtils.getScaledSize(56), ImageViewUtils.dpToPx(38));
        // The stroke is the accent color when the item was added and faint white when it was
        // removed, matching the status text color.
        capsule.setBackgroundDrawable(ImageViewUtils.createStrokedBackground(
                0xF7141920, added ? ImageViewUtils.colorAccent : 0x59FFFFFF, 3, 42));
        capsule.setMinimumWidth(ImageViewUtils.getScaledSize(700));
        capsule.setClickable(false);
        capsule.setFocusable(false);

        final StarIconView icon = new StarIconView(context, added);
        int iconSize = ImageViewUtils.dpToPx(144);
        capsule.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tcParams = new LinearLayout.LayoutParams(-2, -2);
        tcParams.leftMargin = ImageViewUtils.getScaledSize(36);
        capsule.addView(textCol, tcParams);

        TextView status = newText(context, 54, added ? ImageViewUtils.colorAccent : 0xFFFFFFFF, true);
        status.setText(added ? R.string.fav_added : R.string.fav_removed);
        textCol.addView(status);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
        rowParams.topMargin = ImageViewUtils.dpToPx(10);
        textCol.addView(bottomRow, rowParams);

        // The poster is only added for a non-empty URL; if Glide throws, the empty rounded tile
        // stays in place.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pad = ImageViewUtils.dpToPx(4);
            poster.setPadding(pad, pad, pad, pad);
            poster.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFF262D38, 12));
            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(52), ImageViewUtils.dpToPx(52));
            posterParams.rightMargin = ImageViewUtils.getScaledSize(16);
            bottomRow.addView(poster, posterParams);
            try {
                com.bumptech.glide.Glide.with(context.getApplicationContext())
                        .load(imageUrl).into(poster);
            } catch (Throwable ignored) {
            }
        }

        TextView counterView = newText(context, 33, 0xFFFFFFFF, true);
        // A null counter becomes empty; a folder is appended after a middle dot in a dimmer color.
        SpannableStringBuilder counterText = new SpannableStringBuilder(counter == null ? "" : counter);
        if (!TextUtils.isEmpty(folder)) {
            int start = counterText.length();
            counterText.append("  · ").append(folder);
            counterText.setSpan(new ForegroundColorSpan(0x99FFFFFF),
                    start, counterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        counterView.setText(counterText);
        counterView.setMaxWidth(ImageViewUtils.getScaledSize(700));
        bottomRow.addView(counterView);

        if (!TextUtils.isEmpty(extra)) {
            TextView extraView = newText(context, 26, 0xB8FFFFFF, false);
            extraView.setText(extra);
            LinearLayout.LayoutParams exParams = new LinearLayout.LayoutParams(-2, -2);
            exParams.topMargin = ImageViewUtils.dpToPx(8);
            textCol.addView(extraView, exParams);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Before the container is laid out its height is 0, so the display height is used instead.
        int contentHeight = container.getHeight() > 0 ? container.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
        // Places the capsule's top at 60% of that height, for example 648 px in a 1080 px
        // container.
        lp.topMargin = (int) (contentHeight * 0.60f);
        container.addView(capsule, lp);
        currentView = capsule;

        // The capsule grows from 88% with a slight overshoot, and the icon starts later (80 ms)
        // from 40% with a stronger overshoot so the star pops after the capsule.
        capsule.setAlpha(0f);
        capsule.setScaleX(0.88f);
        capsule.setScaleY(0.88f);
        capsule.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(220).setInterpolator(new OvershootInterpolator(1.4f)).start();

        icon.setScaleX(0.4f);
        icon.setScaleY(0.4f);
        icon.animate().scaleX(1f).scaleY(1f).setStartDelay(80)
                .setDuration(320).setInterpolator(new OvershootInterpolator(2.6f)).start();

        handler.removeCallbacks(dismissRunnable);
        // Only one dismiss is pending at a time, so each new show restarts the 1.6 second timer.
        handler.postDelayed(dismissRunnable, DISMISS_DELAY_MS);
    }

    /**
     * Nothing is drawn for a null or detached anchor, since without a window token its window
     * location is not meaningful.
     */
    public void showProgressAt(View anchor) {
        dismissProgress();
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        int size = ImageViewUtils.dpToPx(60);
        int[] location = new int[2];
        int[] hostLocation = new int[2];
        anchor.getLocationInWindow(location);
        // Both positions are in window coordinates, so subtracting the container's own position
        // gives margins relative to the decor view.
        container.getLocationInWindow(hostLocation);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // Aligns the ring to the anchor's right edge minus an inset; an anchor at x 100 and width
        // 400, with a 60 px ring and a 20 px inset, gives a left margin of 420.
        lp.leftMargin = location[0] - hostLocation[0] + anchor.getWidth() - size
                - ImageViewUtils.getScaledSize(20);
        lp.topMargin = location[1] - hostLocation[1] + (anchor.getHeight() - size) / 2;
        progressView = new ProgressRingView(container.getContext());
        container.addView(progressView, lp);

        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Matches the system long-press timeout, so the ring completes at the moment a long press
        // would trigger.
        progressAnimator.setDuration(ViewConfiguration.getLongPressTimeout());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressView != null) {
                    progressView.setProgress((Float) animation.getAnimatedValue());
                }
            }
        });
        progressAnimator.start();
    }

    static final class ProgressRingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float progress;

        ProgressRingView(Context context) {
            super(context);
        }

        void setProgress(float value) {
            progress = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Sizes from the shorter side so the ring stays circular in a non-square view.
            float w = Math.min(getWidth(), getHeight());
            float stroke = w * 0.10f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius leaves one stroke width of margin; at 60 px the stroke is 6 and the
            // radius 24.
            float r = w / 2f - stroke;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0x381A1306);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(0xFF1A1306);
            oval.set(cx - r, cy - r, cx + r, cy + r);
            // Starts at -90 degrees (twelve o'clock) and sweeps clockwise in proportion to
            // progress.
            canvas.drawArc(oval, -90f, 360f * progress, false, paint);
            paint.setStyle(Paint.Style.FILL);
            // The same paint, switched to fill, draws a small star nudged slightly down so it
            // looks centered in the ring.
            canvas.drawPath(starPath(cx, cy + w * 0.02f, w * 0.20f, w * 0.085f), paint);
        }
    }


    /**
     * Round badge for the capsule: an accent disk with a dark filled star when added, and a dark
     * disk with an outlined, slashed star when removed.
     */
    static final class StarIconView extends View {
        private final boolean filled;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        StarIconView(Context context, boolean filled) {
            super(context);
            this.filled = filled;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = Math.min(getWidth(), getHeight());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(filled ? ImageViewUtils.colorAccent : 0xFF262D38);
            canvas.drawCircle(cx, cy, w / 2f, paint);
            if (!filled) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(w * 0.025f);
                paint.setColor(0x59FFFFFF);
                // Inset by half the 0.025 stroke width so the outline ring stays fully inside the
                // view bounds.
                canvas.drawCircle(cx, cy, w / 2f - w * 0.0125f, paint);
            }

            Path star = starPath(cx, cy + w * 0.02f, w * 0.30f, w * 0.13f);
            if (filled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF1A1306);
                canvas.drawPath(star, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(w * 0.04f);
                paint.setColor(0xCCFFFFFF);
                canvas.drawPath(star, paint);
                // A diagonal from lower left to upper right crosses out the star to mean removed.
                float slash = w * 0.28f;
                canvas.drawLine(cx - slash, cy + slash, cx + slash, cy - slash, paint);
            }
        }
    }
    /**
     * Fades the current capsule over 200 ms and then removes it from the container.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            final View view = currentView;
            if (view == null) {
                return;
            }
            view.animate().alpha(0f).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(view);
                            // Only clears the field if no other capsule was stored as current
                            // during the fade.
                            if (currentView == view) {
                                currentView = null;
                            }
                        }
                    }).start();
        }
    };
}
