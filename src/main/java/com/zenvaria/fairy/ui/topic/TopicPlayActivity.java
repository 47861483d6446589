/*
 * Plays a chosen live match or recording full-screen: it fetches the item's source URLs from
 * TopicRepository, orders them into an attempt list and opens each in turn in
 * IptvPlayerController. Player callbacks drive a small state machine in which a first-frame
 * timeout, a reported error, the end of a live stream or a stall seen by the periodic progress
 * ticker all lead to fail(). fail() either replays the current line after an interruption or moves
 * to the next line, and once the last line is used it schedules a forced refetch. requestToken is
 * bumped on every topic, line-order or lifecycle change, so stale fetch results and delayed
 * replays are dropped. Keys and gestures switch items or lines or seek within recordings, and the
 * lifecycle matters: onStop clears the attempts, so the next onResume fetches again.
 */
package com.zenvaria.fairy.ui.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.PlayerCallback;
import app.callback.PlayerCallbacks;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.iptv.IptvPlayerController;
import com.zenvaria.fairy.ui.live.LivePlayerSettings;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.DeviceModeUtil;
import com.zenvaria.support.util.OperationLog;
import com.newsunshine.turbo.R;
import app.player.PlayerState;
import app.player.PlayerType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 列表条目（直播/回放）的全屏播放页：按线路依次尝试，首帧超时、出错或卡顿即换下一条。
 */
public class TopicPlayActivity extends BaseActivity implements PlayerCallback {

    /**
     * Intent extra keys, written by launch and read in onCreate; the kind extra holds KIND_LIVE or
     * KIND_REPLAY.
     */
    public static final String KIND_KEY = "topic_kind";
    public static final String ID_KEY = "topic_id";
    public static final String TITLE_KEY = "topic_title";
    public static final String SUB_KEY = "topic_sub";

    public static final int KIND_LIVE = 0;
    public static final int KIND_REPLAY = 1;

    private static final String TAG = "topic";

    private static final int RETRY_LIMIT = 3;
    /** 重试间隔（毫秒） */
    private static final long RETRY_DELAY = 20_000;
    /** 首帧超时（毫秒），超时即视作失败 */
    private static final long FIRST_FRAME_TIMEOUT = 15_000;
    /** 播放中卡顿判定（毫秒）：进度此间完全不动，即视作断流 */
    private static final long STALL_TIMEOUT = 12_000;
    /**
     * Period of progressTicker, which reposts itself; a stall is therefore declared at the first
     * tick after STALL_TIMEOUT has passed, up to one tick late.
     */
    private static final long PROGRESS_TICK = 2_000;

    /** 控制栏自动隐藏时长（毫秒） */
    private static final long OVERLAY_HIDE_DELAY = 5_000;
    /** 切台面板无操作自动收起（毫秒） */
    private static final long LIST_HIDE_DELAY = 10_000;

    private static final int COLOR_TITLE = 0xffffffff;
    private static final int COLOR_SUB = 0xccffffff;
    private static final int COLOR_HINT = 0x99ffffff;
    private static final int COLOR_BG = 0xd90e1116;

    /**
     * Player types are stored as PlayerType ordinals, both in slot [1] of each attempt entry and
     * in the "playerType" preference; playCurrentLine compares against these two to label its log
     * line.
     */
    private static final int DEFAULT_PLAYER = PlayerType.EXO_PLAYER.ordinal();
    private static final int SOFT_PLAYER = PlayerType.IJK_PLAYER_SOFT.ordinal();

    /**
     * Every timer in this screen (timeout, retry, ticker, auto-hide, delayed replays) is posted
     * here, and onDestroy removes them all at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FrameLayout rootLayout;
    private IptvPlayerController videoView;
    /** 缓冲画面：开播前显示，开播即隐 */
    private BufferingView overlayView;
    private LinearLayout infoPanel;
    private TextView titleView;
    private TextView subtitleView;
    private TextView hintView;
    private TopicListView channelList;
    private LinearLayout progressPanel;
    private ProgressBar progressBar;
    private TextView positionText;
    private TextView durationText;
    private GestureDetector gestureDetector;

    /**
     * Identity of the item being played: set from the intent in onCreate and replaced by
     * openTopic, which may switch kind between live and replay.
     */
    private int kind;
    private long topicId;
    private String topicTitle;
    private String topicSubtitle;

    /** 列表里选中的下标：直播为线路，回放为集 */
    private int selectedIndex = -1;
    /** 当前回放在 urls 里的下标 */
    private int replayIndex;
    /** 下次取源强制刷新 */
    private boolean forceRefresh;
    /** 刷新失败定时重试（拿到可播源或换台即停） */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the screen is finishing or stopped; otherwise it drops the old
            // line list and passes force=true to the next fetch, so a new URL set replaces the
            // failed one.
            if (isFinishing() || !started) return;
            attempts.clear();
            lineUrls.clear();
            forceRefresh = true;
            loadSources();
        }
    };
    /**
     * True only between onStart and onStop; fetch results, retries and fail() are ignored while it
     * is false.
     */
    private boolean started;

    /**
     * URLs for the current item: every line of a live match, or a single-element list holding the
     * chosen episode of a recording.
     */
    private final List<String> lineUrls = new ArrayList<>();
    /** 尝试顺序表，[0]=线路下标 [1]=播放器类型 */
    private final List<int[]> attempts = new ArrayList<>();
    /**
     * Position in attempts currently being tried; currentLine() maps it back to an index into
     * lineUrls.
     */
    private int lineIndex;
    /**
     * Incremented by loadSources, buildLines, openTopic and onStop; fetch callbacks and delayed
     * replays capture its value and do nothing when it no longer matches.
     */
    private int requestToken;
    /**
     * Counts line attempts. The video view reopens a failed line before it reports the error, so
     * one failure can be reported twice; it is handled once per attempt.
     */
    private int attemptNo;
    /**
     * attemptNo of the last failure handled. For example, if attempt 4 fails, this becomes 4 and a
     * second report for that attempt is ignored; the next playCurrentLine moves attemptNo to 5.
     */
    private int failedAttemptNo = -1;
    /**
     * Set by onEnd once the player reports playback, and cleared on failure, line rebuild, topic
     * change and onStop; it gates stall checks, seeking and pausing.
     */
    private boolean playing;
    /** 用户手动暂停；暂停时不做卡顿检测 */
    private boolean paused;

    /** 回放中断时记下的位置，重播时从这里接着看 */
    private long resumePosition;
    /** 快进快退累积的目标位置（毫秒），松键后才真正跳转 */
    private long pendingSeek = -1;

    /** 播放中检测卡顿 */
    private long lastProgressTime;
    /**
     * -1 means no sample has been taken yet. progressMoved turns true only after two different
     * samples, so the ticker never declares a stall before the position has changed at least once.
     */
    private long lastPosition = -1;
    private boolean progressMoved;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            fail("timeout");
        }
    };

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts before any early return, so the ticker keeps running until onPause or
            // onDestroy removes it.
            mainHandler.postDelayed(this, PROGRESS_TICK);
            // 回放进度条：没在拖就跟着走
            if (kind == KIND_REPLAY && progressPanel.getVisibility() == View.VISIBLE
                    && pendingSeek < 0) {
                // While a seek is being accumulated (pendingSeek >= 0), the bar keeps showing the
                // target instead of the live position.
                updateProgress(videoView.getCurrentPosition());
            }
            // 没在播或暂停中不做卡顿检测
            if (!playing || paused) return;
            // Only the two playing states are sampled; other states neither refresh the baseline
            // nor count toward a stall.
            PlayerState state = videoView.getPlayerState();
            if (state != PlayerState.PLAYER_STATE_PLAYING_CLEAR
                    && state != PlayerState.PLAYER_STATE_PLAYING_SHOW) return;
            long position = videoView.getCurrentPosition();
            long now = SystemClock.uptimeMillis();
            // Trace: the first sample 0 only sets the baseline; the next sample 2000 sets
            // progressMoved. If the position then stays at 2000 from time T, the tick at T+14000
            // sees 14000 > 12000 and fails the line.
            if (position != lastPosition) {
                // 进度动过才算真在播
                if (lastPosition >= 0) progressMoved = true;
                lastPosition = position;
                lastProgressTime = now;
                return;
            }
            if (progressMoved && now - lastProgressTime > STALL_TIMEOUT) {
                // Clears the baseline so the retried or next line starts sampling afresh.
                lastPosition = -1;
                fail("stall");
            }
        }
    };

    private final Runnable hideChannelRunnable = new Runnable() {
        @Override
        public void run() {
            hideChannelList();
        }
    };

    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            infoPanel.setVisibility(View.GONE);
            progressPanel.setVisibility(View.GONE);
        }
    };

    /**
     * The size is converted from dp to px by ImageViewUtils.dpToPx and applied as raw pixels, so
     * it is not scaled a second time.
     */
    private TextView createLabel(int sizeDp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setSingleLine(true);
        return view;
    }

    /** 播放进度文本：不足一小时用 05:30，超过用 1:05:30 */
    private static String formatTime(long ms) {
        // Negative input is clamped to zero. Trace: 3930500 ms gives 3930 s, which formats as
        // "1:05:30"; 330000 ms formats as "05:30".
        long seconds = Math.max(0, ms / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A recording with score text becomes "home  score  away", otherwise getTitle(); any item that
     * is not a LiveMatch is cast to Recording, so another type throws ClassCastException.
     */
    static String titleOf(Context context, Object item) {
        if (item instanceof TopicRepository.LiveMatch) {
            return ((TopicRepository.LiveMatch) item).getTitle();
        }
        TopicRepository.Recording record = (TopicRepository.Recording) item;
        String score = record.getScoreText();
        return score.length() > 0 ? record.home + "  " + score + "  " + record.away : record.getTitle();
    }

    /** 暂停/继续 */
    private void togglePause() {
        // Ignored until playback has begun. The flipped flag selects which videoView call is made,
        // and showControls then leaves the overlay up for as long as paused is true.
        if (!playing) return;
        paused = !paused;
        if (paused) {
            videoView.reset();
        } else {
            videoView.pause();
        }
        showControls();
    }

    /** 重新计时：十秒无操作即收起切台列表 */
    private void scheduleHideChannels() {
        // Removing before posting keeps a single pending hide, so each call restarts the full ten
        // seconds.
        mainHandler.removeCallbacks(hideChannelRunnable);
        mainHandler.postDelayed(hideChannelRunnable, LIST_HIDE_DELAY);
    }

    private void updateProgress(long position) {
        // The bar runs from 0 to 1000, so progress is per-mille: position 90000 of duration
        // 5400000 gives 16. An unknown duration (<= 0) shows "--:--" and an empty bar.
        long duration = videoView.getDuration();
        positionText.setText(formatTime(position));
        durationText.setText(duration > 0 ? formatTime(duration) : "--:--");
        progressBar.setProgress(duration > 0
                ? (int) Math.min(1000, Math.max(0, position * 1000 / duration)) : 0);
    }

    /**
     * Called again from openTopic because kind can change, and the hint text and panel margin both
     * depend on it.
     */
    private void updateHint() {
        hintView.setText(kind == KIND_LIVE
                ? R.string.topic_hint_live : R.string.topic_hint_replay);
        // 回放时信息浮层垫高，避开进度条
        ((FrameLayout.LayoutParams) infoPanel.getLayoutParams())
                .bottomMargin = ImageViewUtils.dpToPx(kind == KIND_REPLAY ? 170 : 70);
        // The margin is changed in place on the existing params, so a layout pass has to be
        // requested for it to take effect.
        infoPanel.requestLayout();
    }

    /**
     * Views are added back to front: video, buffering overlay, info panel, progress panel, then
     * the channel list on top. The root is focusable so hideChannelList can hand focus back to it.
     */
    private void buildLayout() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setFocusable(true);

        videoView = new IptvPlayerController(this);
        rootLayout.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registers this activity for the player callbacks (onEnd, onError, onRelease and so on);
        // onDestroy removes the registration.
        videoView.setHqVideoViewListener(this);

        overlayView = new BufferingView(this);
        rootLayout.addView(overlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        infoPanel = new LinearLayout(this);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(COLOR_BG, 28));
        infoPanel.setPadding(ImageViewUtils.dpToPx(40), ImageViewUtils.dpToPx(26),
                ImageViewUtils.dpToPx(48), ImageViewUtils.dpToPx(26));
        infoPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.BOTTOM);
        panelParams.leftMargin = ImageViewUtils.dpToPx(80);
        // kind is already set when onCreate calls buildLayout, so the first margin matches the
        // item type.
        panelParams.bottomMargin = ImageViewUtils.dpToPx(
                kind == KIND_REPLAY ? 170 : 70);
        rootLayout.addView(infoPanel, panelParams);

        subtitleView = createLabel(28, COLOR_SUB, false);
        infoPanel.addView(subtitleView);
        titleView = createLabel(46, COLOR_TITLE, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = ImageViewUtils.dpToPx(6);
        infoPanel.addView(titleView, titleParams);
        hintView = createLabel(24, COLOR_HINT, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = ImageViewUtils.dpToPx(10);
        infoPanel.addView(hintView, hintParams);
        updateHint();

        progressPanel = new LinearLayout(this);
        progressPanel.setOrientation(LinearLayout.HORIZONTAL);
        progressPanel.setGravity(Gravity.CENTER_VERTICAL);
        progressPanel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xb30e1116, 24));
        progressPanel.setPadding(ImageViewUtils.dpToPx(32), ImageViewUtils.dpToPx(20),
                ImageViewUtils.dpToPx(32), ImageViewUtils.dpToPx(20));
        progressPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        progressParams.leftMargin = ImageViewUtils.dpToPx(80);
        progressParams.rightMargin = ImageViewUtils.dpToPx(80);
        progressParams.bottomMargin = ImageViewUtils.dpToPx(60);
        rootLayout.addView(progressPanel, progressParams);

        positionText = createLabel(28, 0xffffffff, false);
        progressPanel.addView(positionText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The 0-1000 range matches the per-mille value computed in updateProgress.
        progressBar.setMax(1000);
        progressBar.setProgressDrawable(new LayerDrawable(new Drawable[]{
                ImageViewUtils.createRoundedBackground(0x40ffffff, 4),
                new ClipDrawable(
                        ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 4),
                        Gravity.LEFT, ClipDrawable.HORIZONTAL)}));
        ((LayerDrawable) progressBar.getProgressDrawable()).setId(1, android.R.id.progress);
        // Zero width with weight 1 lets the bar take whatever space the two time labels leave.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                0, ImageViewUtils.dpToPx(10), 1);
        barParams.leftMargin = ImageViewUtils.dpToPx(24);
        barParams.rightMargin = ImageViewUtils.dpToPx(24);
        progressPanel.addView(progressBar, barParams);

        durationText = createLabel(28, 0xb3ffffff, false);
        progressPanel.addView(durationText);

        // Item clicks go to onChannelSelected, and any other interaction with the list restarts
        // its auto-hide timer.
        channelList = new TopicListView(this, DeviceModeUtil.isTv(this), new TopicListView.Listener() {
            @Override
            public void onItemClick(Object item, int index) {
                onChannelSelected(item, index);
            }

            @Override
            public void onInteraction() {
                scheduleHideChannels();
            }
        });
        channelList.setVisibility(View.GONE);
        rootLayout.addView(channelList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.LEFT));

        // Only reached while the list is visible; otherwise dispatchTouchEvent passes touches to
        // the gesture detector first.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChannelListShowing()) hideChannelList();
            }
        });

        setupGestures();
    }

    /** 按条目类型打开播放页 */
    public static void launchItem(Context context, Object item) {
        // Items of any other type are ignored and no screen is opened.
        if (item instanceof TopicRepository.LiveMatch) {
            TopicRepository.LiveMatch match = (TopicRepository.LiveMatch) item;
            launch(context, KIND_LIVE, match.matchId, titleOf(context, item), subtitleOf(context, item));
        } else if (item instanceof TopicRepository.Recording) {
            TopicRepository.Recording record = (TopicRepository.Recording) item;
            launch(context, KIND_REPLAY, record.recordingId, titleOf(context, item), subtitleOf(context, item));
        }
    }

    public static void launch(Context context, int kind, long id, String title, String subtitle) {
        Intent intent = new Intent(context, TopicPlayActivity.class);
        intent.putExtra(KIND_KEY, kind);
        intent.putExtra(ID_KEY, id);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(SUB_KEY, subtitle);
        context.startActivity(intent);
    }

    /** 副标题行 */
    static String subtitleOf(Context context, Object item) {
        if (item instanceof TopicRepository.LiveMatch) {
            TopicRepository.LiveMatch match = (TopicRepository.LiveMatch) item;
            // Live rows read "league · HH:mm", using formatClock on the start time in seconds.
            return match.league + " · " + formatClock(match.startTime);
        }
        TopicRepository.Recording record = (TopicRepository.Recording) item;
        return context.getString(R.string.topic_row_rec) + " · "
                + record.league + " · " + shortDate(record.startText);
    }

    /** 截取日期字符串的第 5～10 位，不足 10 位原样返回 */
    public static String shortDate(String date) {
        // Returns characters 5 through 9 of the string; null gives "", and strings shorter than
        // ten characters come back unchanged.
        return date == null || date.length() < 10 ? date == null ? "" : date : date.substring(5, 10);
    }

    /** 秒级时间戳格式化为 HH:mm，非正数返回空串 */
    public static String formatClock(long seconds) {
        // Multiplies the seconds by 1000 to get milliseconds; SimpleDateFormat formats in the
        // device's default time zone.
        return seconds <= 0 ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * 切台列表选中：同一条目只换线路（直播），否则换到新条目。
     */
    private void onChannelSelected(Object item, int selectedIndex) {
        // The list is always closed first. For the item already playing, a negative index does
        // nothing. A live item with a new, in-range line rebuilds the attempt order without
        // refetching. A recording with the same episode does nothing, while a different episode
        // falls through to openTopic, which refetches.
        hideChannelList();
        if (TopicListView.sameItem(item, currentItem())) {
            if (selectedIndex < 0) return;
            if (kind == KIND_LIVE) {
                if (selectedIndex == currentLine() || selectedIndex >= lineUrls.size()) return;
                this.selectedIndex = selectedIndex;
                videoView.stop();
                buildLines(selectedIndex);
                return;
            }
            if (selectedIndex == replayIndex) return;
        }
        openTopic(item, selectedIndex);
    }

    /**
     * Looks the item up in the repository cache; when it is missing, a placeholder of the right
     * type carrying the id and title is returned, so callers never get null.
     */
    private Object currentItem() {
        if (kind == KIND_LIVE) {
            TopicRepository.LiveMatch match = TopicRepository.getMatch(topicId);
            if (match == null) {
                match = new TopicRepository.LiveMatch();
                match.matchId = topicId;
                match.home = topicTitle;
            }
            return match;
        }
        TopicRepository.Recording record = TopicRepository.getRecording(topicId);
        if (record == null) {
            record = new TopicRepository.Recording();
            record.recordingId = topicId;
            record.home = topicTitle;
        }
        return record;
    }

    private int currentLine() {
        // Returns 0 when attempts is empty or lineIndex has run past its end.
        return lineIndex < attempts.size() ? attempts.get(lineIndex)[0] : 0;
    }

    private boolean isChannelListShowing() {
        return channelList.getVisibility() == View.VISIBLE;
    }

    private void hideChannelList() {
        channelList.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideChannelRunnable);
        // Moves focus back to the root so remote keys stop going to the hidden list.
        rootLayout.requestFocus();
    }

    private void setupGestures() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                showChannelList();
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // On a live item a tap opens the list. On a recording, the first tap shows the
                // controls, and a tap while they are visible toggles pause.
                if (kind == KIND_LIVE) {
                    showChannelList();
                } else if (infoPanel.getVisibility() == View.VISIBLE) {
                    togglePause();
                } else {
                    showControls();
                }
                return true;
            }
        });
    }

    /**
     * The step grows while a key is held: 10 s for repeats 0-4, 30 s for 5-19, then 60 s. The
     * target is clamped to [0, duration - 3000]; for example, duration 100000 and target 95000 +
     * 10000 gives 97000. The jump itself happens in seekToPending on key release.
     */
    private void seekBy(int direction, int repeatCount) {
        if (!playing) return;
        long duration = videoView.getDuration();
        if (pendingSeek < 0) pendingSeek = videoView.getCurrentPosition();
        long step = repeatCount < 5 ? 10_000 : repeatCount < 20 ? 30_000 : 60_000;
        pendingSeek += direction * step;
        if (pendingSeek < 0) pendingSeek = 0;
        // 最多跳到结束前 3 秒
        if (duration > 0 && pendingSeek > duration - 3_000) {
            pendingSeek = Math.max(0, duration - 3_000);
        }
        showControls();
    }

    /** 直播用直播设置里的播放器，回放用上次保存的类型。 */
    private int preferredPlayerType() {
        // Every attempt for an item uses this one type. Live reads the live player settings after
        // initDefaults; replay reads the "playerType" preference and falls back to DEFAULT_PLAYER
        // when it is not valid.
        if (kind == KIND_LIVE) {
            LivePlayerSettings.initDefaults();
            return LivePlayerSettings.getDefaultPlayerType();
        }
        int type = SpUtils.getInstance().getIntOr("playerType", DEFAULT_PLAYER);
        return LivePlayerSettings.isValidPlayerType(type) ? type : DEFAULT_PLAYER;
    }

    /** 显示信息浮层（回放还有进度条），未暂停时定时隐藏 */
    private void showControls() {
        // When paused, the title uses the topic_paused format; no hide is scheduled, so the
        // overlay stays until playback resumes.
        titleView.setText(paused
                ? getString(R.string.topic_paused, topicTitle) : topicTitle);
        subtitleView.setText(subtitleText());
        infoPanel.setVisibility(View.VISIBLE);
        if (kind == KIND_REPLAY) {
            progressPanel.setVisibility(View.VISIBLE);
            // Shows the pending seek target instead of the playing position, so held seek keys
            // visibly move the bar.
            long position = pendingSeek >= 0 ? pendingSeek : videoView.getCurrentPosition();
            updateProgress(position);
        }
        mainHandler.removeCallbacks(hideOverlayRunnable);
        if (!paused) mainHandler.postDelayed(hideOverlayRunnable, OVERLAY_HIDE_DELAY);
    }

    private void showChannelList() {
        infoPanel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);
        // Highlights the current line for live, or the current episode for replay.
        channelList.setData(TopicRepository.getCache(), currentItem(),
                kind == KIND_LIVE ? currentLine() : replayIndex);
        scheduleHideChannels();
        // 顺带刷新一次列表数据
        TopicRepository.load(false, null);
    }

    private void loadSources() {
        overlayView.setVisibility(View.VISIBLE);
        // Clears any message left over from an earlier failure before showing the loading text.
        overlayView.setSlowMessage(null);
        overlayView.setSubtitle(getString(R.string.topic_loading));
        // Capturing the token means a result that arrives after a newer request, a topic switch or
        // onStop is dropped.
        final int token = ++requestToken;
        // The force flag is consumed, so only one fetch after a failure bypasses normal loading.
        boolean force = forceRefresh;
        forceRefresh = false;
        TopicRepository.load(force, new TopicRepository.Callback2<TopicRepository.TopicData>() {
            @Override
            public void onResult(TopicRepository.TopicData data) {
                if (isFinishing() || token != requestToken || !started) return;
                List<String> urls;
                if (kind == KIND_LIVE) {
                    TopicRepository.LiveMatch match = TopicRepository.getMatch(topicId);
                    urls = match == null ? null : match.lines;
                } else {
                    TopicRepository.Recording record = TopicRepository.getRecording(topicId);
                    if (record != null && !record.urls.isEmpty()) {
                        // Uses selectedIndex when it is a valid episode index, otherwise 0;
                        // subList keeps only that episode, so a recording has a single line to
                        // try.
                        replayIndex = selectedIndex >= 0 && selectedIndex < record.urls.size()
                                ? selectedIndex : 0;
                        urls = record.urls.subList(replayIndex, replayIndex + 1);
                    } else {
                        urls = null;
                    }
                }
                // With no URLs the reason is shown. Live items retry with a forced refetch every
                // RETRY_DELAY, while recordings keep the message and do not retry.
                if (urls == null || urls.isEmpty()) {
                    overlayView.setSubtitle(topicSubtitle);
                    overlayView.setSlowMessage(getString(kind == KIND_LIVE
                            ? R.string.topic_live_gone : R.string.topic_replay_gone));
                    if (kind == KIND_LIVE) {
                        forceRefresh = true;
                        mainHandler.removeCallbacks(retryRunnable);
                        mainHandler.postDelayed(retryRunnable, RETRY_DELAY);
                    }
                    return;
                }
                lineUrls.clear();
                lineUrls.addAll(urls);
                // Live playback starts from the chosen line; a recording has only one entry, so -1
                // is passed.
                buildLines(kind == KIND_LIVE ? selectedIndex : -1);
            }
        });
    }

    private void buildDefaultLines() {
        buildLines(-1);
    }

    /** 从选中线路起排好尝试顺序并开播 */
    private void buildLines(int selectedIndex) {
        // Rotates the order to begin at the chosen line. For example, with 4 lines and index 2 the
        // order is 2, 3, 0, 1, and index 5 wraps to 1. Callers pass a non-negative index only when
        // lineUrls is non-empty, since % total would otherwise divide by zero.
        attempts.clear();
        int total = lineUrls.size();
        int start = selectedIndex < 0 ? 0 : selectedIndex % total;
        int preferred = preferredPlayerType();
        for (int i = 0; i < total; i++) {
            int line = (start + i) % total;
            attempts.add(new int[]{line, preferred});
        }
        lineIndex = 0;
        playing = false;
        progressMoved = false;
        lastPosition = -1;
        // Invalidates delayed replays posted by fail() for the previous order, so they cannot
        // reopen a line from it.
        requestToken++;

        // Sources are now in hand, so any scheduled refetch is cancelled.
        mainHandler.removeCallbacks(retryRunnable);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setSubtitle(subtitleText());
        playCurrentLine();
        showControls();
    }

    private void playCurrentLine() {
        // Does nothing once every attempt has been used.
        if (lineIndex >= attempts.size()) return;
        // A new attempt number lets fail() handle this attempt's first failure report.
        attemptNo++;
        final int[] current = attempts.get(lineIndex);
        mainHandler.removeCallbacks(timeoutRunnable);
        // Armed for each attempt and cancelled by onEnd; if no frame arrives in time,
        // fail("timeout") runs.
        mainHandler.postDelayed(timeoutRunnable, FIRST_FRAME_TIMEOUT);
        overlayView.setSlowMessage(null);
        // Configures the player with this attempt's type before the URL is set.
        FairyApplication.instance.configurePlayer(current[1], 3);
        OperationLog.log(TAG, "打开" + (kind == KIND_LIVE ? "直播 " : "录像 ")
                + topicTitle + " 线路" + (current[0] + 1)
                + (current[1] == SOFT_PLAYER ? " 软解" : current[1] == DEFAULT_PLAYER ? " 硬解" : " 系统"));
        // 回放从记下的位置接着播
        if (kind == KIND_REPLAY && resumePosition > 0) {
            // The position is set before the URL so the recording resumes there; onEnd clears
            // resumePosition once playback starts.
            videoView.setSeekToPos(resumePosition);
        }
        videoView.setVideoUrl(lineUrls.get(current[0]));
    }

    @Override
    public void onHalt() {
        // Forwards to the PlayerCallbacks helper; this screen adds no handling of its own here,
        // nor in onPausing, onSeekDone, onReset or transform.
        PlayerCallbacks.onResume(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // 快进快退松键时才真正跳转
        final boolean isEngageKey = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        // Releasing a seek key commits the accumulated target; the release is consumed only when a
        // seek is actually pending.
        if (kind == KIND_REPLAY && isEngageKey
                && event.getAction() == KeyEvent.ACTION_UP && pendingSeek >= 0) {
            seekToPending();
            return true;
        }

        // Every other release goes to default handling, so only key presses reach the logic below.
        if (!down) return super.dispatchKeyEvent(event);

        // While the list is open, each press restarts its auto-hide timer; Back, Escape, Menu or
        // Settings close it, and other keys go to the list.
        if (isChannelListShowing()) {
            scheduleHideChannels();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
                hideChannelList();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                // Only the first press counts, so holding Menu does not reopen the list over and
                // over.
                if (event.getRepeatCount() == 0) showChannelList();
                return true;
            case KeyEvent.KEYCODE_INFO:
                showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // On a live item, up and channel-up move to the previous match and down and
                // channel-down move to the next, once per press.
                if (kind == KIND_LIVE) {
                    if (event.getRepeatCount() == 0) {
                        boolean backward = keyCode == KeyEvent.KEYCODE_DPAD_UP
                                || keyCode == KeyEvent.KEYCODE_CHANNEL_UP;
                        stepItem(backward ? -1 : 1);
                    }
                } else {
                    showControls();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // On a live item center or enter opens the list, and play/pause is consumed
                // without effect; on a recording all four toggle pause.
                if (event.getRepeatCount() == 0) {
                    if (kind != KIND_REPLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        showChannelList();
                    } else if (kind == KIND_REPLAY) {
                        togglePause();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // On a recording, left and rewind seek with acceleration from the repeat count; on
                // a live item they change line once per press.
                if (kind == KIND_REPLAY) seekBy(-1, event.getRepeatCount());
                else if (event.getRepeatCount() == 0) stepLine(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (kind == KIND_REPLAY) seekBy(1, event.getRepeatCount());
                else if (event.getRepeatCount() == 0) stepLine(1);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With the list open, touches go straight to the views so the list can scroll and take
        // taps.
        if (!isChannelListShowing()) {
            GestureDetector detector = gestureDetector;
            if (detector != null && detector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void stepItem(int delta) {
        TopicRepository.TopicData data = TopicRepository.getCache();
        // With fewer than two live matches there is nothing to switch to, so only the controls are
        // shown.
        if (data == null || data.liveMatches.size() < 2) {
            showControls();
            return;
        }
        int currentIndex = -1;
        for (int i = 0; i < data.liveMatches.size(); i++) {
            if (data.liveMatches.get(i).matchId == topicId) {
                currentIndex = i;
                break;
            }
        }
        int total = data.liveMatches.size();
        // Wraps in both directions: with 5 matches, index 0 and delta -1 gives ((-1 % 5) + 5) % 5
        // = 4. If the current id is not among the live matches, for example while a recording
        // plays, the first match is opened.
        int next = currentIndex >= 0 ? ((currentIndex + delta) % total + total) % total : 0;
        openTopic(data.liveMatches.get(next), -1);
    }

    /**
     * 换到另一条目：清掉旧状态后重新取源。
     */
    private void openTopic(Object item, int selectedIndex) {
        kind = item instanceof TopicRepository.LiveMatch ? KIND_LIVE
                : KIND_REPLAY;
        topicId = item instanceof TopicRepository.LiveMatch ? ((TopicRepository.LiveMatch) item).matchId
                : ((TopicRepository.Recording) item).recordingId;
        topicTitle = titleOf(this, item);
        topicSubtitle = subtitleOf(this, item);
        this.selectedIndex = selectedIndex;
        // Reset so that loadSources picks the episode from selectedIndex.
        replayIndex = 0;

        OperationLog.log(TAG, "列表换到 " + topicTitle);

        // Cancels outstanding fetch results, delayed replays, timeouts and retries from the
        // previous item before stopping the player.
        requestToken++;
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(hideOverlayRunnable);
        videoView.stop();

        playing = false;
        paused = false;
        pendingSeek = -1;
        // A new item always starts from the beginning, so any saved replay position is dropped.
        resumePosition = 0;
        lastPosition = -1;
        progressMoved = false;
        attempts.clear();
        lineUrls.clear();
        infoPanel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);

        updateHint();
        overlayView.setData(kind == KIND_LIVE ? 1 : 2,
                topicTitle, topicSubtitle, null, topicTitle);
        overlayView.setVisibility(View.VISIBLE);
        loadSources();
    }

    /** 换线路：切到的线路排第一，余下照旧顺位 */
    private void stepLine(int delta) {
        // With one line or none, there is nothing to switch, so only the controls are shown.
        if (lineUrls.size() <= 1) {
            showControls();
            return;
        }
        int total = lineUrls.size();
        int next = ((currentLine() + delta) % total + total) % total;
        videoView.stop();
        // Storing the new line in selectedIndex keeps it highlighted in the list and makes it the
        // starting line if the item is later refetched.
        buildLines(selectedIndex = next);
    }

    private String subtitleText() {
        // Live items with several lines append the topic_line text, built from the 1-based current
        // line and the line count.
        if (kind == KIND_LIVE && lineUrls.size() > 1) {
            return topicSubtitle + " · "
                    + getString(R.string.topic_line, currentLine() + 1, lineUrls.size());
        }
        if (kind == KIND_REPLAY) {
            TopicRepository.Recording record = TopicRepository.getRecording(topicId);
            if (record != null && record.urls.size() > 1) {
                // An episode title is used when one exists for replayIndex and is non-empty;
                // otherwise the 1-based number is formatted with topic_replay_n.
                String set = replayIndex < record.titles.size() ? record.titles.get(replayIndex) : "";
                return topicSubtitle + " · "
                        + (set.length() > 0 ? set : getString(R.string.topic_replay_n, replayIndex + 1));
            }
        }
        return topicSubtitle;
    }

    /** 执行累积的跳转 */
    private void seekToPending() {
        // pendingSeek is cleared before seeking so the ticker goes back to following real
        // playback.
        long target = pendingSeek;
        pendingSeek = -1;
        if (target >= 0 && playing) {
            videoView.seekTo(target);
            // 跳转后重新开始卡顿检测
            lastPosition = -1;
            progressMoved = false;
        }
        showControls();
    }

    /**
     * Cancels the first-frame timeout before anything else, so a timeout cannot fire a second time
     * for the same attempt.
     */
    private void fail(String reason) {
        mainHandler.removeCallbacks(timeoutRunnable);
        // Ignored when no attempt list exists or the screen is stopped; onStop clears attempts for
        // this reason.
        if (attempts.isEmpty() || !started) return;
        if (failedAttemptNo == attemptNo) return;
        failedAttemptNo = attemptNo;
        OperationLog.log(TAG, "失败（" + reason + "）" + topicTitle);
        final int token = requestToken;
        // A line that was already playing is retried after 1 s at the same lineIndex, with
        // recordings keeping their position. If that retry then fails before playback begins,
        // playing is false and the next call moves to the next line.
        if (playing) {
            // 播放中断：稍后重播当前线路
            if (kind == KIND_REPLAY) {
                resumePosition = videoView.getCurrentPosition();
            }
            playing = false;
            progressMoved = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (token == requestToken) playCurrentLine();
                }
            }, 1_000);
            return;
        }
        // A line that never began playing is abandoned in favour of the next attempt.
        lineIndex++;
        // Once all attempts are used up, the player stops, the failure message is shown and a
        // forced refetch is scheduled after RETRY_DELAY.
        if (lineIndex >= attempts.size()) {
            videoView.stop();
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setSlowMessage(getString(R.string.topic_play_failed));
            mainHandler.removeCallbacks(retryRunnable);
            mainHandler.postDelayed(retryRunnable, RETRY_DELAY);
            return;
        }
        // Refreshes the buffering subtitle so it names the line about to be tried.
        overlayView.setSubtitle(subtitleText());
        // A short 300 ms gap separates lines, and the token check drops the replay if the order or
        // item has changed in the meantime.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == requestToken) playCurrentLine();
            }
        }, 300);
    }

    @Override
    public void onRelease() {
        // A recording that reaches its end closes the screen. A live stream that ends goes through
        // fail(), which replays the same line after 1 s when it was playing.
        if (kind == KIND_REPLAY) {
            // 回放播完即退出
            finish();
            return;
        }
        fail("completed");
    }

    @Override
    public void onEnd() {
        // Treated as playback having begun, so the first-frame timeout is cancelled. Only the
        // first call after an attempt sets playing, clears the resume position, seeds the stall
        // baseline and refreshes visible controls; the overlay is hidden on every call.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (!playing) {
            playing = true;
            resumePosition = 0;
            lastPosition = -1;
            lastProgressTime = SystemClock.uptimeMillis();
            overlayView.hide();
            if (infoPanel.getVisibility() == View.VISIBLE) showControls();
        }
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public int[] transform(int[] params) {
        return PlayerCallbacks.passThroughInts(this, params);
    }

    @Override
    public void onPausing() {
        PlayerCallbacks.onStop(this);
    }

    @Override
    public void onBuffer() {
        // Buffering shows the overlay only before playback begins; later buffering does not cover
        // the picture.
        if (!playing) overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable e) {
        // Duplicate reports for one attempt are collapsed by the attemptNo check inside fail().
        fail("error");
    }

    @Override
    public void onSeekDone() {
        PlayerCallbacks.onPrepared(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to a live item with id 0 and empty texts. Sources are not fetched
        // here; onResume does that because attempts is still empty.
        kind = getIntent().getIntExtra(KIND_KEY, KIND_LIVE);
        topicId = getIntent().getLongExtra(ID_KEY, 0);
        topicTitle = getIntent().getStringExtra(TITLE_KEY);
        topicSubtitle = getIntent().getStringExtra(SUB_KEY);
        if (topicTitle == null) topicTitle = "";
        if (topicSubtitle == null) topicSubtitle = "";

        buildLayout();
        setContentView(rootLayout);
        overlayView.setData(kind == KIND_LIVE ? 1 : 2,
                topicTitle, topicSubtitle, null, topicTitle);
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticker so no stall is declared while the screen is in the background.
        mainHandler.removeCallbacks(progressTicker);
        if (playing) videoView.reset();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, then detaches this activity as the player listener
        // before stopping the player.
        mainHandler.removeCallbacksAndMessages(null);
        videoView.setHqVideoViewListener(null);
        videoView.stop();
        FairyApplication.instance.applyPlayerPrefs();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // attempts is empty on the first resume and after every onStop, so the sources are fetched
        // again; lineUrls is cleared as well so no old list is reused.
        if (attempts.isEmpty()) {
            // 还没排好线路就重新取源
            lineUrls.clear();
            loadSources();
        } else if (playing && !paused) {
            videoView.pause();
        }
        mainHandler.removeCallbacks(progressTicker);
        // Restarts the ticker with a single pending post, because any earlier one is removed
        // first.
        mainHandler.postDelayed(progressTicker, PROGRESS_TICK);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu is already handled in dispatchKeyEvent; consuming it here also stops the default
        // Menu handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // 菜单键已在 dispatchKeyEvent 里处理
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReset() {
        PlayerCallbacks.onComplete(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing started first turns late fetch results and fail() into no-ops. Incrementing the
        // token drops delayed replays, and clearing attempts makes onResume fetch again. A
        // recording's position is saved so playCurrentLine can resume from it.
        started = false;
        if (isChannelListShowing()) hideChannelList();
        // 回放记下位置，回来接着看
        if (kind == KIND_REPLAY && playing) {
            resumePosition = videoView.getCurrentPosition();
        }
        requestToken++;
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        videoView.stop();
        playing = false;
        paused = false;
        attempts.clear();
    }
}
