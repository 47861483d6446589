/*
 * Plays a muted preview of the selected topic in a small overlay at the top right of the parent,
 * trying the topic's lines one after another. onTopicSelected waits 1.5 s through showRunnable,
 * startPreview builds the views once and calls playNextSource, and each line gets a 12 s timeout.
 * A timeout, onError or onRelease goes to fail, which stops the player, moves lineIndex on and
 * posts playNextSource again. When no line is left, the time is stored in cooldowns and
 * stopPreview hides the overlay. The fields playing, pendingItem, currentId and lineIndex carry
 * the state between these steps, and playing makes late callbacks do nothing.
 */
package com.zenvaria.fairy.ui.topic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.iptv.IptvPlayerController;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import app.callback.PlayerCallback;
import app.callback.PlayerCallbacks;
import app.player.PlayerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专题的小窗自动预览：在右上角的小窗里静音播放选中专题的线路。
 *
 * 控开关规则：
 * - 选中专题停留 1.5 秒后才播
 * - 当前线路出错、超时或播完，就换下一条线路，全部线路都不行就停掉
 * - 全部线路都失败的专题，2 分钟内不再预览
 *
 * 主界面停止时需调 stopPreview。
 */
public final class TopicPreviewController implements PlayerCallback {

    private static final String LOG_TAG = "topic";
    private static final String PREFS_NAME = "topic_preview";
    private static final String KEY_ON = "on";

    /** 选中后停留多久才开始播 */
    private static final long SHOW_DELAY_MS = 1500L;
    /** 起播后这些时间没动静就算这条线路放不了 */
    private static final long LOAD_TIMEOUT_MS = 12000L;
    /** 同一个专题全部线路失败后至少间隔这么久才再预览 */
    private static final long COOLDOWN_MS = 2 * 60 * 1000L;

    /** 小窗的大小/位置（换算前的数值） */
    private static final int PREVIEW_WIDTH = 720;
    /**
     * 720 by 405 is a 16:9 box. It goes through ImageViewUtils.dpToPx together with the margins.
     */
    private static final int PREVIEW_HEIGHT = 405;
    private static final int RIGHT_MARGIN = 60;
    private static final int TOP_MARGIN = 198;

    public interface PreviewListener {
        /** 小窗显示/隐藏时回调 */
        void onPreviewChanged(boolean visible);
    }

    private final Context context;
    private final ViewGroup parent;
    private final PreviewListener listener;
    /**
     * The show, timeout and next-line runnables are all posted on this one main-looper handler, so
     * stopPreview can cancel them with removeCallbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These stay null until the first buildViews. stopPreview only uses them when playing is true,
     * and startPreview sets playing only after buildViews.
     */
    private FrameLayout overlay;     // 小窗整体（平时 GONE）
    private IptvPlayerController player;
    private TextView loadingText;

    /** 各专题全部线路失败的时刻（elapsedRealtime，毫秒）—— 控 2 分钟间隔 */
    private final Map<Long, Long> cooldowns = new HashMap<Long, Long>();
    private TopicRepository.LiveMatch pendingItem;
    /**
     * Set to -1 when nothing is playing. It is the key for finding the lines in TopicRepository
     * and for the cooldown entry.
     */
    private long currentId = -1;
    private int lineIndex;          // 当前尝试的线路序号
    private boolean playing;        // stopPreview 之后已派发的回调据此作废

    /**
     * 是不是适合播小窗预览：安卓 5.0 以上、不是低内存设备并且总内存不少于 1.5 GB。
     */
    static boolean isDeviceCapable(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null || manager.isLowRamDevice()) {
                return false;
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // The limit is 1536 × 1024 × 1024 = 1,610,612,736 bytes. Any exception from the system
            // service also counts as not capable.
            return info.totalMem >= 1536L * 1024 * 1024;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public TopicPreviewController(Context context, ViewGroup parent, PreviewListener listener) {
        this.context = context;
        this.parent = parent;
        this.listener = listener;
    }

    public static boolean isEnabled(Context context) {
        // -1 means the user never chose, so the device check runs again on every call until
        // setEnabled stores 0 or 1.
        int value = prefs(context).getInt(KEY_ON, -1);
        if (value < 0) {
            return isDeviceCapable(context);
        }
        return value == 1;
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply writes in the background, but the next isEnabled already reads the new in-memory
        // value.
        prefs(context).edit().putInt(KEY_ON, enabled ? 1 : 0).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** 选中项变化时调：传入专题则延时预览，传 null 或预览已关闭则停止 */
    public void onTopicSelected(TopicRepository.LiveMatch item) {
        if (item == null || !isEnabled(context)) {
            stopPreview();
            return;
        }
        // Selecting the topic that is already previewing keeps it playing instead of restarting at
        // the first line.
        if (playing && item.matchId == currentId) {
            return;
        }
        // 已在等同一个专题起播，不重新计时
        if (!playing && pendingItem != null && pendingItem.matchId == item.matchId) {
            return;
        }
        // This runs before the cooldown check. A topic still in cooldown therefore stops the
        // previous preview and leaves nothing shown.
        stopPreview();
        // 间隔没过时不播
        Long lastPlay = cooldowns.get(item.matchId);
        // Example: if every line failed at 100000 ms, a new selection at 190000 gives 90000 <
        // 120000 and is skipped. At 230000 it gives 130000 and is scheduled.
        if (lastPlay != null && SystemClock.elapsedRealtime() - lastPlay < COOLDOWN_MS) {
            return;
        }
        pendingItem = item;
        // The same showRunnable instance is posted each time, so removeCallbacks in stopPreview
        // can cancel a pending start.
        mainHandler.postDelayed(showRunnable, SHOW_DELAY_MS);
    }

    /** 停止播放并隐藏小窗 */
    public void stopPreview() {
        // These cancellations run even when nothing is playing, so a delayed start that has not
        // fired yet is dropped.
        mainHandler.removeCallbacks(showRunnable);
        mainHandler.removeCallbacks(timeoutRunnable);
        pendingItem = null;
        if (!playing) {
            return;
        }
        // playing is cleared before the player is stopped. Any fail or onEnd that runs after this
        // returns at its guard, and lineIndex stays unchanged.
        playing = false;
        currentId = -1;
        try {
            // An exception from stop is swallowed, so the overlay still hides and the listener
            // still gets false.
            player.stop();
        } catch (Throwable ignored) {
        }
        overlay.setVisibility(View.GONE);
        if (listener != null) {
            listener.onPreviewChanged(false);
        }
    }

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            TopicRepository.LiveMatch item = pendingItem;
            // Cleared before starting, so a later selection of the same topic is not mistaken for
            // one still waiting.
            pendingItem = null;
            if (item == null) {
                return;
            }
            startPreview(item);
        }
    };

    private void startPreview(TopicRepository.LiveMatch item) {
        buildViews();
        currentId = item.matchId;
        // Every new preview begins at the first line.
        lineIndex = 0;
        playing = true;
        loadingText.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onPreviewChanged(true);
        }
        DiagLog.log(LOG_TAG, "小窗预览 " + item.getTitle());
        // If the topic has no lines, playNextSource records a cooldown and stops at once, so the
        // listener gets true and then false.
        playNextSource();
    }

    /** 搭建小窗界面：右上角的小框 + 左上角的角标 */
    private void buildViews() {
        // The views are built once and stay in parent. Later previews only switch their
        // visibility.
        if (overlay != null) {
            return;
        }
        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
                ImageViewUtils.dpToPx(PREVIEW_WIDTH), ImageViewUtils.dpToPx(PREVIEW_HEIGHT), Gravity.TOP | Gravity.RIGHT);
        boxParams.rightMargin = ImageViewUtils.dpToPx(RIGHT_MARGIN);
        boxParams.topMargin = ImageViewUtils.dpToPx(TOP_MARGIN);
        parent.addView(overlay, boxParams);

        player = new IptvPlayerController(context);
        // Player events come back to this class through the PlayerCallback methods below.
        player.setHqVideoViewListener(this);
        // 预览静音播放
        player.setMute(true);
        overlay.addView(player, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingText = createLabel(26, 0xCCFFFFFF);
        loadingText.setText(R.string.topic_preview_loading);
        overlay.addView(loadingText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView badge = createLabel(22, Color.WHITE);
        badge.setText(R.string.topic_preview_badge);
        badge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xCCE53935, 10));
        badge.setPadding(ImageViewUtils.dpToPx(14), ImageViewUtils.dpToPx(4),
                ImageViewUtils.dpToPx(14), ImageViewUtils.dpToPx(4));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        badgeParams.leftMargin = ImageViewUtils.dpToPx(16);
        badgeParams.topMargin = ImageViewUtils.dpToPx(16);
        overlay.addView(badge, badgeParams);

        // 给预览窗加一圈半透明的白色描边
        View frame = new View(context);
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        // An alpha of 0x59 is 89/255, about 35% opaque.
        border.setStroke(ImageViewUtils.dpToPx(3), 0x59FFFFFF);
        frame.setBackgroundDrawable(border);
        overlay.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView createLabel(int textSizeDp, int color) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        // The size is given in pixels from dpToPx, so the text follows the same scaling as the box
        // and ignores the user's font scale.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        view.setSingleLine(true);
        return view;
    }

    /** 播放当前序号的线路；线路用完了就记下失败时刻并停止预览 */
    private void playNextSource() {
        // The lines are read again from TopicRepository by currentId, not from the selected item.
        // If the match is gone there, lines is null and the preview ends with a cooldown.
        TopicRepository.LiveMatch item = TopicRepository.getMatch(currentId);
        List<String> lines = item == null ? null : item.lines;
        // Example: with 3 lines the indexes are 0 to 2. After the third failure lineIndex is 3,
        // which is at least 3, so the cooldown is stored and the preview stops.
        if (lines == null || lineIndex >= lines.size()) {
            cooldowns.put(currentId, SystemClock.elapsedRealtime());
            DiagLog.log(LOG_TAG, "小窗预览放不了，停掉");
            stopPreview();
            return;
        }
        // Removing the old timeout before posting keeps at most one timeout pending, and it
        // belongs to the current line.
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
        // The player type is set again before every URL, and applyPlayerPrefs runs after it; keep
        // this order around setVideoUrl.
        FairyApplication.instance.configurePlayer(PlayerType.EXO_PLAYER.ordinal(), 3);
        // lineIndex is always below lines.size() here, because of the check above.
        player.setVideoUrl(lines.get(lineIndex));
        FairyApplication.instance.applyPlayerPrefs();
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A timeout goes through the same fail path as an error, so it also moves on to the
            // next line.
            fail("timeout");
        }
    };

    /** 当前线路失败：停止播放、显示加载提示，再换下一条线路 */
    private void fail(String reason) {
        // A failure reported after stopPreview does nothing, so it cannot start another line.
        if (!playing) {
            return;
        }
        mainHandler.removeCallbacks(timeoutRunnable);
        DiagLog.log(LOG_TAG, "小窗预览线路" + (lineIndex + 1) + "失败（" + reason + "）");
        try {
            player.stop();
        } catch (Throwable ignored) {
        }
        loadingText.setVisibility(View.VISIBLE);
        // lineIndex is raised before posting, so the posted run plays the following line. If that
        // was the last one, it ends in the cooldown branch.
        lineIndex++;
        // 另行派发，避开回调的栈
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopPreview may run between the post and this run. Checking playing again keeps
                // a stopped preview from starting another line.
                if (playing) {
                    playNextSource();
                }
            }
        });
    }

    // ---- PlayerCallback ----

    @Override
    public void onEnd() {
        if (!playing) {
            return;
        }
        // Once onEnd fires, the timeout is cancelled and the loading label is hidden, so the
        // current line stays on without a time limit.
        mainHandler.removeCallbacks(timeoutRunnable);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * The callbacks from here down, except onError and onRelease, forward to PlayerCallbacks
     * helpers and do not change this class's fields directly.
     */
    @Override
    public int[] transform(int[] ints) {
        return PlayerCallbacks.passThroughInts(this, ints);
    }

    @Override
    public void onBuffer() {
        PlayerCallbacks.onSeek(this);
    }

    @Override
    public void onError(Throwable throwable) {
        // An error on any line is handled like a timeout: the next line is tried, or the preview
        // ends with a cooldown.
        fail("error");
    }

    @Override
    public void onPausing() {
        PlayerCallbacks.onStop(this);
    }

    @Override
    public void onHalt() {
        PlayerCallbacks.onResume(this);
    }

    @Override
    public void onReset() {
        PlayerCallbacks.onComplete(this);
    }

    @Override
    public void onSeekDone() {
        PlayerCallbacks.onPrepared(this);
    }

    @Override
    public void onRelease() {
        // onRelease is treated as a failed line with the reason "completed", so playback moves to
        // the next line or, if none is left, stops with a cooldown.
        fail("completed");
    }
}
