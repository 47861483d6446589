/*
 * Draws a bottom overlay for live TV that shows either a channel's programme info or a sports
 * match summary, and hides itself after AUTO_HIDE_DELAY. The constructor builds the whole view
 * tree once. showChannel and showSportsMatch fill the same views and then call showWithAutoHide,
 * which fades the bar in and re-arms a delayed hide(true). setSchedule writes the now/next lines,
 * the remaining-time status and the progress bar. Because showSportsMatch hides parts of that
 * layout, a later showChannel restores it through setSchedule.
 */
package com.zenvaria.fairy.ui.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 直播信息栏：左侧图标贴片（台标或标题）+ 频道号与频道名，竖线右侧为状态与标签、当前/下一节目及进度条。
 *
 * <p>无节目数据时显示无 EPG 提示，其余字段隐藏。
 */
public class LiveInfoBar extends FrameLayout {

    /** 自动隐藏延时（毫秒）。 */
    public static final long AUTO_HIDE_DELAY = 5_000L;

    private final ImageView logo;
    private final TextView title;
    private final TextView channelLabel;
    private final LinearLayout tagsContainer;
    private final TextView statusText;
    private final TextView nowText;
    private final TextView nextText;
    private final ProgressView progressBar;
    /** 已应用到图标的 URL，相同时跳过重复加载。 */
    private String logoUrl;
    /**
     * One shared instance, so removeCallbacks in showWithAutoHide and hide can cancel a pending
     * hide before a new one is posted.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() { hide(true); }
    };

    public LiveInfoBar(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        // The bar starts hidden and never takes focus or clicks, so it does not steal key focus
        // from the player beneath it.
        setVisibility(GONE);

        int totalHeight = ImageViewUtils.dpToPx(380);
        int padLeft = ImageViewUtils.dpToPx(72);
        int padRight = ImageViewUtils.dpToPx(72);

        // 底部渐变遮罩
        View bg = new View(context);
        // The gradient covers only the bottom 380dp and runs from transparent at its top edge to
        // nearly opaque at the screen bottom, so the text above it stays readable over video.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00080A0E, 0xD1080A0E, 0xF0080A0E});
        bg.setBackgroundDrawable(gd);
        addView(bg, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, totalHeight, Gravity.BOTTOM));

        // 左侧内容列：图标贴片（台标或标题）+ 频道号与频道名
        LinearLayout logoBox = new LinearLayout(context);
        logoBox.setOrientation(LinearLayout.VERTICAL);
        logoBox.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(250), LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.leftMargin = padLeft;
        lp.bottomMargin = ImageViewUtils.dpToPx(70);
        addView(logoBox, lp);
        FrameLayout badge = new FrameLayout(context);
        badge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x26FFFFFF, 14));
        int badgePadX = ImageViewUtils.dpToPx(12);
        int badgePadY = ImageViewUtils.dpToPx(8);
        badge.setPadding(badgePadX, badgePadY, badgePadX, badgePadY);
        logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo and the title both fill the badge and sit on top of each other. showChannel and
        // showSportsMatch toggle the title's visibility, so only one of them shows.
        badge.addView(logo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = createTextView(context, 32, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        badge.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        logoBox.addView(badge, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(220), ImageViewUtils.dpToPx(124)));
        channelLabel = createTextView(context, 32, Color.WHITE, true);
        channelLabel.setSingleLine(true);
        channelLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
        channelLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2);
        labelLp.topMargin = ImageViewUtils.dpToPx(14);
        logoBox.addView(channelLabel, labelLp);

        // 竖线分隔
        View vline = new View(context);
        vline.setBackgroundColor(0x2EFFFFFF);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                Math.max(1, ImageViewUtils.dpToPx(2)), ImageViewUtils.dpToPx(190), Gravity.BOTTOM | Gravity.LEFT);
        // The left column starts at 72dp and is 250dp wide, ending at 322dp, so this line sits
        // 30dp to its right. The right column starts 40dp past the line, at 392dp.
        vlp.leftMargin = ImageViewUtils.dpToPx(352);
        vlp.bottomMargin = ImageViewUtils.dpToPx(76);
        addView(vline, vlp);

        // 右侧内容列：状态与标签、当前节目、下一节目、进度条
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                -1, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        rp.leftMargin = ImageViewUtils.dpToPx(392);
        rp.rightMargin = padRight;
        rp.bottomMargin = ImageViewUtils.dpToPx(64);
        addView(right, rp);

        // 播出状态和频道标签放在同一行。
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusText = createTextView(context, 26, 0xB3FFFFFF, false);
        statusText.setSingleLine(true);
        // The status text takes weight 1 and width 0, so it fills whatever the tags leave. The
        // tags keep their natural width at the right end of the row.
        statusRow.addView(statusText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tagsContainer = new LinearLayout(context);
        tagsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tagsContainer.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(tagsContainer, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ImageViewUtils.dpToPx(40)));
        right.addView(statusRow, new LinearLayout.LayoutParams(-1, ImageViewUtils.dpToPx(42)));

        nowText = createTextView(context, 38, 0xFFFFFFFF, false);
        nowText.setSingleLine(true);
        nowText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nowLp = new LinearLayout.LayoutParams(-1, -2);
        nowLp.topMargin = ImageViewUtils.dpToPx(12);
        right.addView(nowText, nowLp);

        nextText = createTextView(context, 32, 0xB8FFFFFF, false);
        nextText.setSingleLine(true);
        nextText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(-1, -2);
        nextLp.topMargin = ImageViewUtils.dpToPx(8);
        right.addView(nextText, nextLp);

        progressBar = new ProgressView(context);
        // Math.max keeps the bar at least 2px tall even if dpToPx rounds small on a low-density
        // screen.
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(-1, Math.max(2, ImageViewUtils.dpToPx(6)));
        pbLp.topMargin = ImageViewUtils.dpToPx(24);
        right.addView(progressBar, pbLp);
    }

    /** 创建信息栏并添加到 Activity 的 content 视图中（初始隐藏）。 */
    public static LiveInfoBar show(Activity activity) {
        // Despite the name, this only attaches the bar. It stays GONE until showChannel or
        // showSportsMatch is called.
        LiveInfoBar bar = new LiveInfoBar(activity);
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return bar;
    }

    /**
     * Formats an absolute time as a 24-hour "HH:mm" in the device's default time zone. Locale.US
     * keeps the digits ASCII.
     */
    private static String formatTime(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Cancelling the old callback first means each call restarts the full 5-second countdown
     * rather than stacking hides.
     */
    private void showWithAutoHide() {
        removeCallbacks(hideRunnable);
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().cancel();
            animate().alpha(1f).setDuration(160).setListener(null).start();
        } else {
            // The bar is already visible. Cancelling any running fade-out also drops its end
            // action, so the bar is not set to GONE, and alpha is put back to 1.
            animate().cancel();
            setAlpha(1f);
        }
        postDelayed(hideRunnable, AUTO_HIDE_DELAY);
    }

    private static TextView createTextView(Context context, int textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setTextColor(color);
        // The size is passed through dpToPx and applied as raw pixels, so text scales the same way
        // as the dp-based layout.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    private void setTags(List<String> tags) {
        tagsContainer.removeAllViews();
        // Old badges are always removed first, so a null list leaves the row empty. Empty strings
        // are skipped rather than drawn as blank pills.
        if (tags == null) return;
        Context context = getContext();
        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) continue;
            // A leading ★ marks a favourite tag, which gets gold text and a gold-stroked pill
            // instead of the white style.
            boolean favorite = tag.startsWith("★");
            TextView badge = createTextView(context, 22,
                    favorite ? 0xFFF5C451 : 0xE0FFFFFF, false);
            badge.setText(tag);
            badge.setSingleLine(true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(ImageViewUtils.dpToPx(16), 0, ImageViewUtils.dpToPx(16), 0);
            Drawable bg = favorite
                    ? ImageViewUtils.createStrokedBackground(0x2EF5C451, 0x8CF5C451, 1, 20)
                    : ImageViewUtils.createStrokedBackground(0x1FFFFFFF, 0x2EFFFFFF, 1, 20);
            badge.setBackgroundDrawable(bg);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -1);
            // The margin is based on how many badges were actually added, so a skipped empty tag
            // never leaves a gap before the first pill.
            if (tagsContainer.getChildCount() > 0) p.leftMargin = ImageViewUtils.dpToPx(12);
            tagsContainer.addView(badge, p);
        }
    }

    public void hide(boolean animate) {
        removeCallbacks(hideRunnable);
        // An already hidden bar is left alone. A visible bar that is mid fade-out gets its
        // animation restarted from the current alpha.
        if (getVisibility() != VISIBLE) return;
        animate().cancel();
        if (!animate) {
            setVisibility(GONE);
            return;
        }
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override public void run() {
                setVisibility(GONE);
                // Alpha is reset once the bar is GONE, so a later setVisibility(VISIBLE) elsewhere
                // does not show an invisible bar.
                setAlpha(1f);
            }
        }).start();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * @param channelNo  频道号
     * @param channelName 频道名
     * @param logoUrl     频道徽标 URL，空则使用频道名兜底
     * @param timeline    当前节目的时间线；{@code null} 表示无节目数据
     * @param tags        频道标签
     */
    public void showChannel(int channelNo, String channelName, String logoUrl,
                            LiveScheduleKt.ProgramTimeline timeline, List<String> tags) {
        Context context = getContext();

        String name = channelName == null ? "" : channelName;
        // 金黄色频道号 + 空格 + 频道名
        channelLabel.setText(android.text.Html.fromHtml(
                "<font color='#F5C451'>" + channelNo + "</font> "
                        + android.text.TextUtils.htmlEncode(name)));

        // The logo is reloaded when the URL changes. An empty URL always takes the branch, so the
        // title text is refreshed with the new channel name each time. A repeated non-empty URL
        // skips Glide entirely.
        if (!TextUtils.equals(logoUrl, this.logoUrl) || TextUtils.isEmpty(logoUrl)) {
            this.logoUrl = logoUrl;
            if (TextUtils.isEmpty(logoUrl)) {
                // Clearing the Glide target cancels any in-flight load, so a previous channel's
                // logo cannot arrive after the title fallback is shown.
                Glide.with(logo).clear(logo);
                logo.setImageDrawable(null);
                title.setText(name);
                title.setVisibility(VISIBLE);
            } else {
                // 有台标时隐藏标题文字，台标独占贴片空间。
                title.setVisibility(GONE);
                Glide.with(logo).load(logoUrl).into(logo);
            }
        }

        setTags(tags);

        // setSchedule rewrites the status, now, next and progress views. This also undoes the next
        // line and progress visibility that showSportsMatch may have changed.
        setSchedule(timeline);
        showWithAutoHide();
    }

    /** 显示体育频道当前比赛摘要，复用节目条布局但不显示 EPG 进度。 */
    public void showSportsMatch(String groupTitle, String channelName, String score,
                                String status, String nextMatch, List<String> tags) {
        Context context = getContext();
        // Resetting the remembered URL forces the next showChannel to reload its logo, even when
        // it is the same URL as before.
        logoUrl = null;
        Glide.with(logo).clear(logo);
        logo.setImageDrawable(null);
        title.setText(TextUtils.isEmpty(groupTitle)
                ? context.getString(R.string.live_sports_group) : groupTitle);
        title.setVisibility(VISIBLE);
        channelLabel.setText(channelName == null ? "" : channelName);
        setTags(tags);
        statusText.setText(status == null ? "" : status);
        nowText.setText(android.text.Html.fromHtml("<b><font color='#FF6B6B'>"
                + android.text.TextUtils.htmlEncode(context.getString(R.string.live_sports_watching))
                + "</font></b>　<b>" + android.text.TextUtils.htmlEncode(score == null ? "" : score) + "</b>"));
        if (TextUtils.isEmpty(nextMatch)) {
            nextText.setVisibility(GONE);
        } else {
            nextText.setText(nextMatch);
            nextText.setVisibility(VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the bar's space, so the lines above do not shift
        // between sports and programme modes.
        progressBar.setVisibility(INVISIBLE);
        showWithAutoHide();
    }

    public void setSchedule(LiveScheduleKt.ProgramTimeline timeline) {
        Context context = getContext();
        long now = System.currentTimeMillis();
        // A null timeline and a negative currentIndex are handled alike, as "no EPG".
        int cur = timeline == null ? -1 : timeline.currentIndex;

        if (cur < 0) {
            nowText.setText(R.string.livebar_no_epg);
            nextText.setVisibility(GONE);
            statusText.setText("");
            progressBar.setVisibility(INVISIBLE);
            return;
        }

        // The result is treated as the end of the current programme. A value of 0 or below leaves
        // the end time out of the label.
        long curEnd = timeline.nextStartAfter(cur);
        String curTimeStr = curEnd > 0 ? formatTime(curEnd) : "";
        String curTimeText = timeline.labels[cur]
                + (curTimeStr.length() > 0 ? " – " + curTimeStr : "");

        nowText.setText(android.text.Html.fromHtml(
                "<b><font color='#F5C451'>"
                        + android.text.TextUtils.htmlEncode(context.getString(R.string.livebar_now))
                        + "</font></b>　"
                        + android.text.TextUtils.htmlEncode(curTimeText)
                        + "　<b>" + android.text.TextUtils.htmlEncode(timeline.labelAt(cur)) + "</b>"));

        // The next line appears only when the timeline has an entry after the current one.
        // Otherwise it is hidden.
        int next = cur + 1;
        if (next < timeline.size()) {
            long nextEnd = timeline.nextStartAfter(next);
            String nextTimeText = timeline.labels[next]
                    + (nextEnd > 0 ? " – " + formatTime(nextEnd) : "");
            nextText.setText(context.getString(R.string.livebar_next) + "　"
                    + nextTimeText + "　" + timeline.labelAt(next));
            nextText.setVisibility(VISIBLE);
        } else {
            nextText.setVisibility(GONE);
        }

        // The progress bar and remaining time appear only when progressAt gives a non-negative
        // value and the current programme has not yet ended.
        float progress = timeline.progressAt(cur, now);
        if (progress >= 0 && curEnd > now) {
            // Remaining time is rounded up to whole minutes, with a minimum of 1. For example,
            // 90,000 ms gives (90,000 + 59,999) / 60,000 = 2, and 1 ms gives 1.
            long remainMinutes = Math.max(1, (curEnd - now + 59_999L) / 60_000L);
            statusText.setText(context.getString(R.string.livebar_remain, (int) remainMinutes));
            progressBar.setProgress(progress);
            progressBar.setVisibility(VISIBLE);
        } else {
            statusText.setText("");
            progressBar.setVisibility(INVISIBLE);
        }
    }

    private static final class ProgressView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float progress;

        ProgressView(Context context) { super(context); }

        void setProgress(float value) {
            // The value is clamped to the range 0 to 1, so out-of-range input from progressAt
            // cannot overdraw the track.
            progress = value < 0f ? 0f : (value > 1f ? 1f : value);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int h = getHeight();
            float radius = h / 2f;
            rect.set(0, 0, getWidth(), h);
            paint.setColor(0x2EFFFFFF);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // The full-width track is drawn first, then the fill over it with the same end radius.
            // For example, a 600px-wide view at 0.25 gets a 150px fill. At 0 only the track is
            // drawn.
            if (progress > 0f) {
                rect.set(0, 0, getWidth() * progress, h);
                paint.setColor(ImageViewUtils.colorAccent);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }
    }
}
