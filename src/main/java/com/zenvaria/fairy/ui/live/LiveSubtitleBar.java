/*
 * Builds a full-screen overlay entirely in code: a dark gradient with a centered column holding a
 * rounded cover block, a bold title, and the current and next programme rows. The cover block
 * shows either the logo image or, when there is no cover, the description text. show fills in the
 * content, fades the bar in when it was hidden, and restarts one delayed hide. hide cancels that
 * delay and either disappears at once or fades out. Both methods share the pending hideRunnable
 * and the view's animator, so each cancels the other's work before starting its own. coverUrl
 * remembers the last cover so repeated shows of the same logo skip reloading.
 */
package com.zenvaria.fairy.ui.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

/**
 * Translucent centered banner over the live player: channel logo, name and
 * programme rows. Hides itself a few seconds after the last {@link #show}.
 */
public class LiveSubtitleBar extends FrameLayout {

    /**
     * Counted from the most recent show call, because each show removes and reposts the hide.
     */
    private static final long HIDE_DELAY_MS = 6000L;

    /** Rounded block showing the channel logo or, without one, the description text. */
    private final FrameLayout container;
    private final ImageView coverImage;
    private final TextView descView;
    private final TextView titleView;
    private final TextView currentView;
    private final TextView nextView;
    /**
     * A single instance, so removeCallbacks in show and hide can find and cancel the pending post.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };

    /**
     * Last cover passed to show; compared with the next cover to decide whether the image must be
     * reloaded.
     */
    private String coverUrl;

    public LiveSubtitleBar(Context context) {
        super(context);
        // Starts hidden and takes neither clicks nor focus, so it does not capture input meant for
        // the player beneath it.
        setClickable(false);
        setFocusable(false);
        setVisibility(GONE);

        // Vertical gradient that darkens towards the bottom.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x59000000, 0x99000000, 0xCC000000});
        setBackgroundDrawable(background);

        LinearLayout bannerColumn = new LinearLayout(context);
        bannerColumn.setOrientation(LinearLayout.VERTICAL);
        bannerColumn.setGravity(Gravity.CENTER_HORIZONTAL);

        container = new FrameLayout(context);
        container.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x26FFFFFF, 24));

        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The 220x120 dp logo sits centered inside the 280x168 dp rounded container.
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(220), ImageViewUtils.dpToPx(120), Gravity.CENTER);
        container.addView(coverImage, coverParams);

        // Fills the whole container on top of the image; show keeps only one of the two visible at
        // a time.
        descView = createTextView(context, 44, 0xFFFFFFFF, true);
        descView.setGravity(Gravity.CENTER);
        descView.setPadding(ImageViewUtils.dpToPx(24), 0, ImageViewUtils.dpToPx(24), 0);
        container.addView(descView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(280), ImageViewUtils.dpToPx(168));
        // Separates the cover block from the title row below it.
        containerParams.bottomMargin = ImageViewUtils.dpToPx(36);
        bannerColumn.addView(container, containerParams);

        titleView = createTextView(context, 60, 0xFFFFFFFF, true);
        titleView.setShadowLayer(6f, 0, 2, 0xCC000000);
        bannerColumn.addView(titleView, createTopMarginParams(0));

        currentView = createTextView(context, 34, 0xE6FFFFFF, false);
        currentView.setShadowLayer(4f, 0, 1, 0xCC000000);
        bannerColumn.addView(currentView, createTopMarginParams(22));

        nextView = createTextView(context, 28, 0x99FFFFFF, false);
        nextView.setShadowLayer(4f, 0, 1, 0xCC000000);
        bannerColumn.addView(nextView, createTopMarginParams(12));

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Lifts the vertically centered column slightly above the middle of the screen.
        bannerParams.bottomMargin = ImageViewUtils.dpToPx(40);
        addView(bannerColumn, bannerParams);
    }

    /** Attaches the bar to the activity's content root, above the video surface. */
    public static LiveSubtitleBar attachTo(Activity activity) {
        // The bar is added last and match-parent, so it draws above the existing content children,
        // including the video surface.
        LiveSubtitleBar bar = new LiveSubtitleBar(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(bar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return bar;
    }

    /**
     * Sizes are converted from dp to pixels and set in pixel units, so the system font scale is
     * not applied on top. Text is kept to one line, cut with an ellipsis at the end and capped in
     * width, so long names cannot widen the banner.
     */
    private static TextView createTextView(Context context, int textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxWidth(ImageViewUtils.getScaledSize(1500));
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    private static LinearLayout.LayoutParams createTopMarginParams(int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ImageViewUtils.dpToPx(topMarginDp);
        return params;
    }

    /** Hides the banner immediately or after a short fade. */
    public void hide(boolean animated) {
        // Always cancels the pending auto-hide first, even when the bar is already hidden.
        removeCallbacks(hideRunnable);
        if (getVisibility() != VISIBLE) {
            return;
        }
        // Stops a running fade-in so it cannot raise alpha again while the bar is being hidden.
        animate().cancel();
        if (!animated) {
            setVisibility(GONE);
            return;
        }
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                // Restores full opacity after the fade-out so the view is not left transparent.
                setAlpha(1f);
            }
        }).start();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the banner (fading in when it was hidden); auto-hides after {@link #HIDE_DELAY_MS}. */
    public void show(String title, String cover, String description,
                      String[] programs) {
        titleView.setText(title != null ? title : "");
        // Reloads when the cover differs from the last one, and always when it is empty. In the
        // empty case the description text is rewritten on every call, because it can change even
        // though the cover stays empty.
        boolean coverChanged = !TextUtils.equals(cover, coverUrl) || TextUtils.isEmpty(cover);
        if (coverChanged) {
            coverUrl = cover;
            if (TextUtils.isEmpty(cover)) {
                // Clears any Glide request still in flight, so a late load cannot put an old logo
                // back behind the description.
                Glide.with(coverImage).clear(coverImage);
                coverImage.setImageDrawable(null);
                descView.setText(description != null ? description : "");
                descView.setVisibility(VISIBLE);
            } else {
                descView.setVisibility(GONE);
                Glide.with(coverImage).load(cover).into(coverImage);
            }
        }
        setPrograms(programs);

        removeCallbacks(hideRunnable);
        // Fades in only from hidden. An already visible bar just gets new texts and full opacity,
        // and its timer restarts below.
        boolean animateIn = getVisibility() != VISIBLE;
        if (animateIn) {
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().cancel();
            // setListener(null) clears any listener left on the shared animator before the fade-in
            // starts.
            animate().alpha(1f).setDuration(160).setListener(null).start();
        } else {
            animate().cancel();
            setAlpha(1f);
        }
        // Posts a fresh hide, so the bar disappears HIDE_DELAY_MS after this call.
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /**
     * Shows the now-playing and up-next rows. With neither entry, only the live
     * placeholder text remains. Either line collapses independently.
     */
    public void setPrograms(String[] programs) {
        // A non-null array must have at least two elements: [0] is the current programme and [1]
        // is the next. For example, {null, "News"} hides the current row and shows "News" in the
        // next row.
        String current = programs == null ? null : programs[0];
        String next = programs == null ? null : programs[1];

        if (current == null && next == null) {
            // With no programme info at all, the current row shows the buffer_live string and the
            // next row is hidden.
            currentView.setText(R.string.buffer_live);
            currentView.setVisibility(VISIBLE);
            nextView.setVisibility(GONE);
        } else {
            currentView.setText(current != null ? current : "");
            currentView.setVisibility(current != null ? VISIBLE : GONE);
            nextView.setText(next != null ? next : "");
            nextView.setVisibility(next != null ? VISIBLE : GONE);
        }
    }
}
