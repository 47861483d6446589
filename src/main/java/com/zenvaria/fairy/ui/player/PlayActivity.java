/*
 * Plays a list of on-demand episodes full screen, parsed from the JSON "source" extra and starting
 * at the "epIndex" extra. Playback of an episode starts only when the presenter's first heartbeat
 * answer arrives in showLoading while sourceState is 1. After that, one interval timer keeps
 * reporting the heartbeat and a one-second timer saves the resume point and writes throttled
 * progress logs. Player callbacks drive the loading layout and the control overlay. Near the end
 * of an episode, onRelease moves to the next one through playEpisode, which resets per-episode
 * state and restarts the heartbeat. For sources whose URL starts with "p2p", errors are held back
 * while the page waits up to 20 seconds for the P2P process to return and then resumes at the
 * remembered position. onPause clears every pending handler post and all P2P wait state.
 */
package com.zenvaria.fairy.ui.player;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
import app.callback.PlayerCallback;
import app.player.PlayerState;

import com.drarilin.android.ForceTV;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.p2p.P2pManager;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.dialog.ReplayDialog;
import com.zenvaria.fairy.ui.feedback.FeedbackTarget;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.fairy.ui.player.subtitle.SubtitleController;
import com.zenvaria.fairy.ui.player.subtitle.SubtitleView;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
import com.zenvaria.fairy.ui.widget.ScreenLockController;
import com.zenvaria.fairy.util.CountdownToast;
import com.zenvaria.fairy.util.ErrorMessages;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.xlog.XLog;
import com.zenvaria.xplayer.controller.BaseHqVideoView;
import com.newsunshine.turbo.R;

import io.reactivex.functions.Consumer;
import com.zenvaria.support.request.observer.SimpleObserver;
import app.schedule.Schedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Serves as the presenter's view, as the listener for both the video view and the control overlay,
 * and as the player state callback, so playback, overlay and heartbeat events all reach the fields
 * below.
 */
public class PlayActivity extends BaseActivity implements PlayContract.View2, ShortVideoView.ShortVideoListener, PlayerCallback, PlayerControlOverlay.ControlListener {
    public static final String TAG = "PlayActivity";
    /**
     * EXTRA_SUBTITLES overrides the first episode's subtitle URL only in onCreate.
     * EXTRA_SUBTITLES_DEFAULT is the fallback used whenever an episode has no subtitle URL of its
     * own.
     */
    public static final String EXTRA_SUBTITLES = "subtitles";
    public static final String EXTRA_SUBTITLES_DEFAULT = "subtitlesDefault";
    /**
     * Poster URL handed to the buffering view in updateLoadingInfo each time the episode changes.
     */
    public static final String EXTRA_POSTER = "poster";
    /**
     * showFeedback reads this hint only to check whether it is missing or empty.
     */
    public static final String EXTRA_FB_CATEGORY = "fbCategory";
    public static final String EXTRA_FB_AREA = "fbArea";

    @Inject
    PlayPresenter presenter;

    ShortVideoView videoView;
    RelativeLayout rootLayout;
    private View loadingLayout;
    private BufferingView loader;
    private GonTextView titleText;
    private GonTextView trackNumText;
    private View trackTipLayout;
    // 音轨切换提示文本
    private TextView trackInfoText;

    // 当前剧集名称
    private String title;
    // 当前播放URL
    String url;
    // 是否已开始播放
    boolean playing;
    /**
     * Built lazily the first time onEnd needs it, then reused by every later show.
     */
    ReplayDialog replayDialog;
    // 从上次播放点继续播放
    long lastTime;
    // 是否已处理续播进度
    boolean seekedToLast = false;
    // 是否单集且已处理重播选项
    boolean replayShown;
    // 电影id
    int demandId;
    // 定时上报心跳
    private Disposable demandTimer;
    // 当前音轨索引
    int audioTrackIndex = 0;
    // 是否轨道信息加载完成
    boolean trackInfoLoaded = false;
    // 电影文件索引
    int epIndex;
    // 电影文件列表
    List<MovieSource> episodes;
    // 页面是否暂停
    private boolean paused;
    // 片源id
    int sourceId;
    // 是否播放完成
    boolean completed = false;
    /**
     * While this is 1, the next successful heartbeat answer starts playback in showLoading, which
     * then sets it to 0. The interval timer created in onCreate also sets it to 0 after each
     * report.
     */
    int sourceState = 1; //上报状态,1是开始状态，
    // 每秒记录本地续播进度
    private Disposable heartBeatTimer;
    /**
     * Holds only the latest hide timer for the track tip, so a quick run of track switches hides
     * the tip 2 seconds after the last one.
     */
    private Disposable trackTipTimer;

    private PlayerControlOverlay controlOverlay;
    private ScreenLockController screenLock;
    private SubtitleController subtitleController;
    /**
     * Fallback subtitle URL from EXTRA_SUBTITLES_DEFAULT. It may be null, in which case
     * getSubtitleUrl returns null.
     */
    private String defaultSubtitle;
    // 播放进度日志节流计数 — 每次记录进度时 +1, 每 60 次写一条 vod 日志
    private int progressTicks;
    /**
     * Created once in onResume, then started on every resume and stopped on every pause.
     */
    private NoticeBanner sleepGuard;
    // 已提示过"即将播完"的剧集索引
    private int lastEndHintIndex = -1;

    /**
     * Message of the Throwable passed to showPlayError on timeout, so the overlay's onPlayError
     * sees this cause.
     */
    private static final String P2P_NOT_BACK = "p2p process not back";
    // 等 p2p 进程回来的最长时间, 超时按原来的出错处理(提示错误 + 退出)
    private static final long P2P_TIMEOUT_MS = 20 * 1000;
    /**
     * Carries the errorRetry and p2pTimeout posts. onPause removes everything posted on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // >=0 表示正在等 p2p 进程回来, 值为要续播的位置(毫秒)
    private long p2pResumePos = -1;

    // 当前片源是否 p2p 地址
    private boolean isP2pUrl() {
        // A null URL counts as non-P2P, so errors for it go straight to showPlayError.
        return url != null && url.startsWith("p2p");
    }

    // 底层播放器报错后延迟这么久才处理, 给 p2p 进程一个被拉起的机会
    private static final long ERROR_RETRY_MS = 1000;

    // p2p 片源出错时记下的错误和出错位置
    private Throwable pendingError;
    /**
     * Playback position in milliseconds taken at the time of the held error. It only has meaning
     * while pendingError is non-null.
     */
    private long pendingErrorPosition;
    // 延迟后 p2p 已在监听就等进程回来接着放, 否则按出错处理
    private final Runnable errorRetry = new Runnable() {
        @Override
        public void run() {
            // The error is taken and the field cleared before the guards run, so a later P2P
            // callback does not treat this error as still pending.
            Throwable error = pendingError;
            pendingError = null;
            if (isFinishing() || paused) return;
            // If the P2P side is listening once the delay has passed, the page waits for the
            // process to come back; otherwise the held error is handled as a normal failure.
            if (P2pManager.isListening()) {
                startP2pRestart(pendingErrorPosition);
            } else {
                showPlayError(error);
            }
        }
    };

    // 等 p2p 进程回来超时
    private final Runnable p2pTimeout = new Runnable() {
        @Override
        public void run() {
            // A negative p2pResumePos means the callback already resumed playback or onPause
            // cleared the wait, so a stale timeout does nothing.
            if (p2pResumePos < 0 || isFinishing() || paused) return;
            p2pResumePos = -1;
            XLog.warn(TAG, "[P2P] 20 秒没回来，按原来的出错处理");
            showPlayError(new Throwable(P2P_NOT_BACK));
        }
    };

    // 进程回来了: 接着放
    private final P2pManager.P2pCallback p2pListener = () -> {
        // Ignored when the page is closing or paused, or when the current episode's URL is no
        // longer a P2P one.
        if (isFinishing() || paused || !isP2pUrl()) return;
        // Both pending runnables are cancelled so neither can show an error after playback
        // restarts.
        mainHandler.removeCallbacks(p2pTimeout);
        mainHandler.removeCallbacks(errorRetry);
        // 续点优先用记下的位置; 没记但有未处理的错误, 用出错时记的位置; 都没有就用当前位置.
        long pos = p2pResumePos >= 0 ? p2pResumePos
                : (pendingError != null ? pendingErrorPosition : videoView.getCurrentPosition());
        // Both markers are reset so the next error starts a fresh wait.
        p2pResumePos = -1;
        pendingError = null;
        XLog.warn(TAG, "[P2P] 进程回来了，从 " + (pos / 1000) + " 秒重开");
        loadingLayout.setVisibility(View.VISIBLE);
        // The seek is set before the URL is loaded. For example, an error at 125000 ms resumes at
        // 125 s, while position 0 simply restarts.
        if (pos > 0) videoView.setSeekToPos(pos);
        // Applies the overlay's remembered choices before loading the URL, in the same order
        // showLoading uses.
        controlOverlay.applyMemory();
        videoView.setVideoUrl(url);
    };

    /**
     * Errors for non-P2P sources go straight to showPlayError. For P2P sources the page either
     * starts waiting right away, when the P2P side is already listening, or holds the error for
     * ERROR_RETRY_MS and decides in errorRetry.
     */
    @Override
    public void onError(Throwable error) {
        XLog.info(TAG, "onVideoError:" + (error == null ? "" : error.getMessage()));
        if (isFinishing() || paused) return;
        if (isP2pUrl()) {
            // While a wait is running, further errors are dropped, so the 20-second timeout is not
            // pushed back.
            if (p2pResumePos >= 0) return; // 已在等进程, 忽略
            // Position in milliseconds, read before any restart changes it. It becomes the resume
            // point.
            long stopAt = videoView.getCurrentPosition();
            if (P2pManager.isListening()) {
                startP2pRestart(stopAt);
            } else {
                // 先记着错, 等 1 秒再处理
                pendingError = error;
                pendingErrorPosition = stopAt;
                loadingLayout.setVisibility(View.VISIBLE);
                // Removing before posting keeps at most one pending retry, which holds the latest
                // error and position.
                mainHandler.removeCallbacks(errorRetry);
                mainHandler.postDelayed(errorRetry, ERROR_RETRY_MS);
            }
            return;
        }
        showPlayError(error);
    }

    // 控制层能处理的错误交给它; 否则提示并退出
    private void showPlayError(Throwable error) {
        if (isFinishing() || paused) return;
        // When the overlay reports that it handled the error, the loading layout stays up and the
        // page stays open. Otherwise the page shows a toast and closes.
        if (controlOverlay != null && controlOverlay.onPlayError(error)) {
            loadingLayout.setVisibility(View.VISIBLE);
            return;
        }
        showToast(getString(R.string.err_play));
        finish();
    }

    // 等 p2p 进程回来再从 position 接着放, 超时按出错处理
    private void startP2pRestart(long position) {
        // Clamping to 0 keeps the value at or above 0, and that is what marks the page as waiting.
        // For example, a position of -1 becomes 0.
        p2pResumePos = Math.max(0, position);
        XLog.warn(TAG, "[P2P] 进程正在重新拉起，等它回来再从 " + (p2pResumePos / 1000) + " 秒接着放");
        loadingLayout.setVisibility(View.VISIBLE);
        // Each call restarts the 20-second timeout from now.
        mainHandler.removeCallbacks(p2pTimeout);
        mainHandler.postDelayed(p2pTimeout, P2P_TIMEOUT_MS);
    }

    // 字幕和控制层按当前片子记忆选择
    private void refreshMemoryKey() {
        // The key depends only on demandId, so this has to run after demandId changes, as onCreate
        // and playEpisode do.
        String key = PlayMemory.buildVodKey(demandId);
        if (subtitleController != null) subtitleController.setTrackKey(key);
        if (controlOverlay != null) controlOverlay.setMemoryKey(key);
    }

    /**
     * Returns null for a missing list, an index out of range, or a null entry. The result is
     * passed straight to setAudioTrackLabels.
     */
    private String getAudioTrackLabels(int index) {
        if (episodes != null && index >= 0 && index < episodes.size() && episodes.get(index) != null) {
            return episodes.get(index).getAudioTrack();
        }
        return null;
    }

    private String getSeriesLabel() {
        if (episodes == null || episodes.isEmpty()) {
            return getString(R.string.player_bar_series_all);
        }
        if (episodes.size() == 1) {
            return getString(R.string.player_bar_movie);
        }
        // The episode number shown is one-based. For example, epIndex 2 in a 5-item list formats
        // the string with 3.
        return getString(R.string.player_bar_series_episode, epIndex + 1);
    }

    private String getCurrentEpisodeName() {
        // The catch covers a null list or an index out of range, and falls back to a one-based
        // episode number such as "第 3 集" for epIndex 2.
        try {
            return episodes.get(epIndex).getSelectionName();
        } catch (Throwable t) {
            return "第 " + (epIndex + 1) + " 集";
        }
    }

    /**
     * 初始化Views相关
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.lv);
        // The buffering view is placed inside the loading layout. Its text comes from
        // updateLoadingInfo, and the state callbacks hide it.
        loader = BufferingView.installIn((ViewGroup) loadingLayout);

        titleText = (GonTextView) findViewById(R.id.tv);

        trackNumText = (GonTextView) findViewById(R.id.num_tv);
        trackTipLayout = findViewById(R.id.ll_track_tip);
        trackInfoText = (TextView) findViewById(R.id.tv_track_info);

        // Clears any touch listener on the video view.
        videoView.setOnTouchListener(null);

        controlOverlay = (PlayerControlOverlay) findViewById(R.id.player_overlay);
        // Binding comes first because setupControlListeners uses controlOverlay. The subtitle
        // controller created there must exist before onCreate calls loadSubtitles.
        controlOverlay.bind(videoView, this);

        setupControlListeners();

        //视频自适应屏幕
        fitVideoLayout();

    }

    private void setupControlListeners() {
        SubtitleView subtitleView = (SubtitleView) findViewById(R.id.subtitle_view);
        subtitleController = new SubtitleController(videoView, subtitleView, new SubtitleController.SubtitleListener() {
            @Override
            public void onTrackChanged() {
                if (controlOverlay != null) controlOverlay.refreshSubtitleMenuState();
                // 选中的字幕轨为负值时才显示内嵌字幕
                if (videoView != null && subtitleController != null) {
                    // Embedded subtitles show only when no external track is selected, which is a
                    // negative index.
                    videoView.setEmbeddedSubtitleVisible(subtitleController.getSelectedTrack() < 0);
                }
            }

            @Override
            public void onTrackUnavailable() {
                if (!isFinishing()) {
                    ToastCompat.makeToast(PlayActivity.this, R.string.subtitle_load_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        controlOverlay.setSubtitleProvider(subtitleController);

        controlOverlay.setOnVisibilityChangeListener(new PlayerControlOverlay.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible, int height) {
                // While the controls are visible, subtitles are given the controls' height so they
                // move out of the way.
                if (subtitleController != null) subtitleController.setAvoidControls(visible, height);
            }
        });

        // Locking hides the controls and unlocking shows the default controls. The same lock also
        // filters keys and touches in the dispatch methods.
        screenLock = ScreenLockController.attach(this, new ScreenLockController.ScreenLockListener() {
            @Override
            public void onLockChanged(boolean locked) {
                if (locked) controlOverlay.hideControls();
                else controlOverlay.showControlsDefault();
            }
        });
        controlOverlay.setScreenLock(screenLock);

        controlOverlay.setFeedbackListener(new Runnable() {
            @Override
            public void run() {
                showFeedback();
            }
        });
    }

    // 弹出诊断导出面板, 描述带上片名、集名、当前进度和片 id
    private void showFeedback() {
        // A null episode list counts as 0 episodes, so no episode name is added.
        int episodeCount = episodes == null ? 0 : episodes.size();
        String catHint = getIntent().getStringExtra(EXTRA_FB_CATEGORY);
        if (catHint == null || catHint.length() == 0) {
            FeedbackTarget.resolveCategory(-1, null, episodeCount);
        }

        // 集名 (多集才用)
        String name = null;
        // The episode name is added only for lists with more than one episode. It is trimmed and
        // falls back to a one-based "第 N 集" when blank.
        if (episodeCount > 1) {
            MovieSource cur = (epIndex >= 0 && epIndex < episodeCount)
                    ? episodes.get(epIndex) : null;
            String area = cur == null ? null : cur.getSelectionName();
            if (area == null || area.trim().length() == 0) {
                area = "第 " + (epIndex + 1) + " 集";
            } else {
                area = area.trim();
            }
            name = area;
        }

        // sec stays -1 when there is no video view, and the position part is then left out of the
        // description.
        int sec = -1;
        if (videoView != null) {
            sec = (int) (videoView.getCurrentPosition() / 1000L);
        }
        String titleForFeedback = title == null ? "" : title;
        String nameForFeedback = name == null ? "" : " " + name;
        String secForFeedback = sec >= 0
                ? " · " + OperationLog.formatDuration((long) sec * 1000) : "";
        String tail = " · 片 id " + demandId;
        // For example, title "A", episode "E2", 95 seconds in and id 7 give "播放页 · 点播 · A E2 · "
        // followed by the formatted 95000 ms and " · 片 id 7".
        String description = "播放页 · 点播 · " + titleForFeedback
                + nameForFeedback + secForFeedback + tail;
        DiagnosticDialog.showExportDialogWithAuto(PlayActivity.this, description, true);
    }

    /**
     * 心跳请求结果: 成功且处于开始状态时开始播放, 失败则提示并退出
     */
    @Override
    public void showLoading(boolean showOrHide) {
        // true means the heartbeat request succeeded. Any call with false shows a generic message
        // and closes the page, including calls from periodic reports.
        if (showOrHide) {
            // Only the first success for a source starts playback. Later interval answers find
            // sourceState at 0 and leave the player alone.
            if (sourceState == 1) {
                XLog.info("trace", "attachPlayerAndPlay onRequestHeartBeat2222 ");
                controlOverlay.applyMemory();
                videoView.setVideoUrl(url);
                subtitleController.resume();
            }
            sourceState = 0;
        }
        if (!showOrHide) {
            showToast(ErrorMessages.genericMessage());
            finish();
        }

    }

    // 让视频铺满父布局
    public void fitVideoLayout() {
        // If the view has no layout params yet, scaled 1920x1080 params are created. Both sizes
        // are overwritten with -1 right after.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(ScreenScaler.scaleWidth(1920), ScreenScaler.scaleHeight(1080));
            layoutParams.addRule(RelativeLayout.RIGHT_OF);
        }
        // -1 is MATCH_PARENT, so the video always fills its parent.
        layoutParams.width = -1;
        layoutParams.height = -1;
        videoView.setLayoutParams(layoutParams);
        videoView.requestLayout();
    }

    @Override
    public void onProgress(int position) {
        checkEndOfEpisode();
    }

    // 距片尾 29~30 秒时提示一次, 剩余 2 秒内当作播完
    private void checkEndOfEpisode() {
        // A duration of 0 or less means it is not known yet, so no hint is shown and the end is
        // not detected.
        if (videoView.getDuration() <= 0L) {
            return;
        }
        long remaining = videoView.getDuration() - videoView.getCurrentPosition();
        // This is a 1-second window. For example, duration 3600000 with position 3570500 leaves
        // 29500 ms, so the hint shows.
        if (Math.abs(videoView.getDuration() - videoView.getCurrentPosition()) <= 30000L
                && Math.abs(videoView.getDuration() - videoView.getCurrentPosition()) >= 29000L) {
            // Shows the hint once per episode index. Returning to the same index does not hint
            // again until another episode has hinted.
            if (lastEndHintIndex != epIndex) {
                lastEndHintIndex = epIndex;
                // The last episode gets the end text, and any other episode gets the next-episode
                // text.
                if (epIndex == episodes.size() - 1) {
                    new CountdownToast(this, getString(R.string.play_activity_end)).show();
                } else {
                    new CountdownToast(this, getString(R.string.play_activity_next)).show();
                }
            }
        }
        // Once 2 seconds or less remain, the episode counts as finished. Repeated calls in that
        // window return early because onRelease sets completed.
        if (remaining <= 2000L) {
            onRelease();
        }
    }

    public void onBufferingStart() {
    }

    public void onVideoPrepared() {
    }

    /**
     * Each of these state hooks refreshes the overlay's play state. onBuffering, onError and
     * onPlaying hide the loading layout; onCompleted, onIdle, onPrepared and onPaused show it. The
     * log texts do not match the hook names.
     */
    @Override
    public void onCompleted() {
        XLog.info(TAG, "changeUiToFullscreenPrepared");
        loadingLayout.setVisibility(View.VISIBLE);
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onIdle() {
        XLog.info(TAG, "changeUiToFullscreenPreparing");
        loadingLayout.setVisibility(View.VISIBLE);
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onBuffering() {
        XLog.info(TAG, "changeUiToFullscreenPlayingClear");
        loadingLayout.setVisibility(View.GONE);
        loader.hide();
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onError() {
        XLog.info(TAG, "changeUiToFullscreenPlayingShow");
        loadingLayout.setVisibility(View.GONE);
        loader.hide();
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onPrepared() {
        XLog.info(TAG, "changeUiToFullscreenSeekingClear");
        loadingLayout.setVisibility(View.VISIBLE);
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onPaused() {
        XLog.info(TAG, "changeUiToFullscreenSeekingShow");
        loadingLayout.setVisibility(View.VISIBLE);
        controlOverlay.refreshPlayState();
    }

    @Override
    public void onPlaying() {
        XLog.info(TAG, "changeUiToFullscreenPaused");
        // The title line is rebuilt from the current episode every time playback reaches this
        // state.
        titleText.setText(title + "  " + episodes.get(epIndex).getSelectionName());
        loadingLayout.setVisibility(View.GONE);

        controlOverlay.refreshPlayState();
    }

    @Override
    public void onPausing() {
        XLog.info(TAG, "onVideoPaused");
    }

    @Override
    public void onSeekDone() {
        XLog.info(TAG, "onVideoSeeking");
    }

    /**
     * 播放器按键控制类接口
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The screen lock goes first so a locked screen swallows keys before the overlay sees
        // them. Unhandled keys go on to onKeyDown.
        OperationLog.onKeyEvent(event);
        if (screenLock != null && screenLock.handleKeyEvent(event)) {
            return true;
        }
        if (controlOverlay != null && controlOverlay.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // MENU is consumed here. DPAD up and down cycle audio tracks but still fall through to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                previousAudioTrack();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                nextAudioTrack();
                break;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (screenLock != null && screenLock.handleTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void nextAudioTrack() {
        // When the track list is empty it is filled first. Cycling needs at least two tracks.
        if (videoView.trackInfo.size() == 0) {
            videoView.getTrackInfo();
        }
        if (videoView.trackInfo.size() >= 2) {
            // Wraps past the end. For example, with 3 tracks, index 2 goes to 0.
            audioTrackIndex = audioTrackIndex + 1;
            if (audioTrackIndex > videoView.trackInfo.size() - 1) {
                audioTrackIndex = 0;
            }
            switchAudioTrack();
        }
    }

    private void previousAudioTrack() {
        if (videoView.trackInfo.size() == 0) {
            videoView.getTrackInfo();
        }
        if (videoView.trackInfo.size() >= 2) {
            // Wraps below zero. For example, with 3 tracks, index 0 goes to 2.
            audioTrackIndex = audioTrackIndex - 1;
            if (audioTrackIndex < 0) {
                audioTrackIndex = videoView.trackInfo.size() - 1;
            }
            switchAudioTrack();
        }
    }

    private void switchAudioTrack() {
        // Selects the track, keeps the overlay's index in step, and shows the tip for 2 seconds.
        videoView.selectAudioTrack(audioTrackIndex);
        OperationLog.logTapDetail("换音轨", getTrackLabel(audioTrackIndex));
        controlOverlay.setAudioIndex(audioTrackIndex);
        trackNumText.setText(getTrackLabel(audioTrackIndex));
        trackTipLayout.setVisibility(View.VISIBLE);
        scheduleHideTrackTip();
    }

    // 2 秒后隐藏音轨提示
    private void scheduleHideTrackTip() {
        // The timer emits once and completes. onComplete runs on the main thread, clears the label
        // and hides the tip.
        Observable
                .timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.mainThread())
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onComplete() {
                        trackNumText.setText("");
                        trackTipLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (trackTipTimer != null)
                            trackTipTimer.dispose();
                        trackTipTimer = d;
                    }
                });
    }

    private String getTrackLabel(int index) {
        // Out-of-range indexes get only the prefix string.
        final int size = videoView.trackInfo.size();
        if (index >= 0 && index < size) {
            String trackName = videoView.trackInfo.get(index);
            String auto = BaseHqVideoView.formatTrackLabel(index);
            if (trackName.equals(auto)) {
                trackName = "";
            }
            String label = getString(R.string.change_track_info) + (index + 1) + "/" + size + " " + trackName;
            return label.trim();
        }
        return getString(R.string.change_track_info);
    }

    /**
     * Counted in ticks of the one-second timer that pass its check, which are ticks with a
     * positive position and no seek in progress.
     */
    private static final int PROGRESS_REPORT_INTERVAL = 60;

    /** 每 60 次写一条 vod 进度日志, 失败不影响主流程 */
    private void reportProgress(int posSec) {
        // Pre-increment means ticks 60, 120 and so on write a log. The counter is never reset
        // between episodes.
        if (++progressTicks % PROGRESS_REPORT_INTERVAL != 0) return;
        try {
            final String key = PlayMemory.buildVodKey(demandId);
            int type = PlayMemory.getResolvedType(key);
            String typeLabel;
            // The resolved decoder type is mapped to the labels shown, and every value other than
            // 0 and 1 falls into the default label.
            switch (type) {
                case 0:
                    typeLabel = "硬解";
                    break;
                case 1:
                    typeLabel = "软解";
                    break;
                default:
                    typeLabel = "系统";
                    break;
            }
            final String epName = getCurrentEpisodeName();
            DiagLog.log("vod", "进度 " + OperationLog.formatDuration((long) posSec * 1000)
                    + " / " + OperationLog.formatDuration(videoView.getDuration())
                    + " \u00b7 " + epName
                    + " \u00b7 " + typeLabel
                    + " \u00b7 " + videoView.getSpeed() + "x"
                    + " \u00b7 片 " + demandId);
        } catch (Throwable ignored) {
            // 记录失败不影响主流程
        }
    }

    public void onVideoSizeChanged() {
        fitVideoLayout();
    }

    // 切换到指定剧集并重新发起心跳请求
    private void playEpisode(int index) {
        // Invalid indexes and a null list are ignored silently.
        if (episodes != null && index >= 0 && index < episodes.size()) {
            // Setting completed here makes checkEndOfEpisode's calls into onRelease return early
            // until onBuffer or onHalt clear it for the new source.
            completed = true;
            // Reset so onEnd reads the new source's tracks again and shows the track tip.
            trackInfoLoaded = false;
            audioTrackIndex = 0;
            epIndex = index;
            demandId = episodes.get(epIndex).getDemandId();
            sourceId = episodes.get(epIndex).getId();
            url = episodes.get(epIndex).getSourceUrl();
            // A zero resume point skips onEnd's resume seek and lets onBuffer and onHalt seek to
            // the start.
            lastTime = 0L;
            refreshMemoryKey();
            subtitleController.loadSubtitles(getSubtitleUrl(epIndex));
            videoView.setAudioTrackLabels(getAudioTrackLabels(epIndex));
            OperationLog.logEnter(getPageTitle());
            XLog.info("trace", "PlayActivity demandId: " + demandId + ",url:" + url + ",epIndex:" + epIndex + ",sourceId:" + sourceId);
            // The old heartbeat timer is stopped before the new source's first report, so reports
            // for the old and new source do not overlap.
            if (demandTimer != null) {
                demandTimer.dispose();
                demandTimer = null;
            }
            // Playback is not started here. The next successful heartbeat answer sees sourceState
            // 1 and calls setVideoUrl with the new URL in showLoading.
            sourceState = 1;
            // The position sent is read from the player before the new URL is loaded.
            presenter.requestHeartBeat(demandId, (int) (videoView.getCurrentPosition() / 1000L), url, sourceState, sourceId);
            if (demandTimer == null) {
                // FairyApplication.port is used as the period in seconds. This timer leaves
                // sourceState alone, and showLoading sets it to 0 after the first success.
                demandTimer = Observable
                        .interval(FairyApplication.port, TimeUnit.SECONDS)
                        .observeOn(Schedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long it) throws Exception {
                                XLog.info(TAG, "accept PlayActivity demandId: " + demandId + ",url:" + url + ",epIndex:" + epIndex + ",sourceId:" + sourceId);
                                long currentPosition = videoView.getCurrentPosition();
                                presenter.requestHeartBeat(demandId, (int) (currentPosition / 1000), url, sourceState, sourceId);
                            }
                        });
            }
            titleText.setText(title + "  " + episodes.get(epIndex).getSelectionName());
            loadingLayout.setVisibility(View.VISIBLE);
            controlOverlay.setTitle(title);
            controlOverlay.setSubtitle(getSeriesLabel());
            controlOverlay.refreshIfShown();
            updateLoadingInfo();
        }
    }

    // 剧集自带字幕地址优先, 没有则用默认字幕
    private String getSubtitleUrl(int index) {
        // A null source, or a subtitle URL that is blank or only whitespace, falls through to
        // defaultSubtitle.
        if (episodes != null && index >= 0 && index < episodes.size()) {
            MovieSource source = episodes.get(index);
            String subtitleUrl = source == null ? null : source.getSubtitles();
            if (subtitleUrl != null && subtitleUrl.trim().length() > 0) {
                return subtitleUrl;
            }
        }
        return defaultSubtitle;
    }

    private void updateLoadingInfo() {
        // loader is null until initViews has run.
        if (loader == null) return;
        String epName = "";
        // The episode name is shown only when the list has more than one episode.
        if (episodes != null && episodes.size() > 1
                && epIndex >= 0 && epIndex < episodes.size()) {
            String n = episodes.get(epIndex).getSelectionName();
            epName = n == null ? "" : n.trim();
        }
        // 有续播进度时把续看时间拼在集名后面
        long resume = lastTime;
        String extra = epName;
        // Seconds come from integer division. For example, lastTime 90500 with episode "E3" gives
        // "E3 · " followed by the resume text for 90 seconds.
        if (resume > 0) {
            String resumeText = getString(R.string.buffer_resume, ImageViewUtils.formatDuration((int) (resume / 1000)));
            extra = !epName.isEmpty() ? epName + " · " + resumeText : resumeText;
        }
        String poster = getIntent().getStringExtra(EXTRA_POSTER);
        loader.setData(0, title, extra, poster, null);
    }

    @Override
    public boolean hasNext() {
        // False for a null list or on the last index.
        return episodes != null && epIndex < episodes.size() - 1;
    }

    @Override
    public void next() {
        if (hasNext()) playEpisode(epIndex + 1);
    }

    @Override
    public boolean hasPrevious() {
        // True for any index above 0 when a list exists.
        return episodes != null && epIndex > 0 && epIndex - 1 < episodes.size();
    }

    @Override
    public void previous() {
        if (hasPrevious()) playEpisode(epIndex - 1);
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void requestNext() {
        next();
    }

    @Override
    public void requestPrevious() {
        previous();
    }

    @Override
    public void onMemoryChanged() {
    }

    @Override
    public int[] transform(int[] tags) {
        return tags;
    }

    @Override
    protected void onDestroy() {
        // Controllers are released and all three timers disposed before the video view is torn
        // down.
        if (subtitleController != null) subtitleController.release();
        if (controlOverlay != null) controlOverlay.detach();
        if (screenLock != null) screenLock.release();
        if (demandTimer != null)
            demandTimer.dispose();
        if (heartBeatTimer != null)
            heartBeatTimer.dispose();
        if (trackTipTimer != null)
            trackTipTimer.dispose();
        videoView.release();
        videoView.stop();
        // Pairs with ForceTV.register in onCreate.
        ForceTV.unregister(this);
        super.onDestroy();

    }

    @Override
    protected String getPageTitle() {
        // Includes the current episode name, so when playEpisode calls OperationLog.logEnter after
        // changing epIndex, the new episode is recorded.
        return "播放页 · 点播 · " + (title == null ? "" : title) + " " + getCurrentEpisodeName();
    }

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy.
        ForceTV.register(this);
        setContentView(R.layout.activity_play);
        // The presenter is injected here and must exist before attachView.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        videoView = (ShortVideoView) findViewById(R.id.vv);
        videoView.setHqVideoViewListener(this);
        videoView.setShortVideoViewListener(this);
        // initViews creates subtitleController and controlOverlay, which the code below relies on
        // before episodes are parsed.
        initViews();
        Type type = new TypeToken<List<MovieSource>>() {
        }.getType();
        // Gson returns null for a missing extra. demandId and sourceId then stay 0 and url stays
        // null.
        this.episodes = new Gson().fromJson(getIntent().getStringExtra("source"), type);
        // Defaults to the first episode. The index is used below without a bounds check.
        epIndex = getIntent().getIntExtra("epIndex", 0);
        if (episodes != null) {
            demandId = episodes.get(epIndex).getDemandId();
            sourceId = episodes.get(epIndex).getId();
            url = episodes.get(epIndex).getSourceUrl();
        }
        // Runs only after demandId has been taken from the starting episode.
        refreshMemoryKey();
        videoView.setAudioTrackLabels(getAudioTrackLabels(epIndex));

        // 每集都没有字幕时使用的默认字幕地址
        defaultSubtitle = getIntent().getStringExtra(EXTRA_SUBTITLES_DEFAULT);
        // Only a missing extra falls back to the episode's own subtitle URL; an empty string is
        // passed through as it is.
        String initUrl = getIntent().getStringExtra(EXTRA_SUBTITLES);
        if (initUrl == null) initUrl = getSubtitleUrl(epIndex);
        subtitleController.loadSubtitles(initUrl);

        // Resume point in milliseconds, matching how onEnd compares it with the duration.
        lastTime = getIntent().getLongExtra("lasttime", 0);
        XLog.info("trace","bbbbbbbbbbbblastimttttte:"+lastTime+",epIndex:"+epIndex);

        XLog.info(TAG, " demandId: " + demandId+",url:"+url+",epIndex:"+epIndex+",sourceId:"+sourceId);
        // Makes the answer to the request below start playback in showLoading.
        sourceState = 1;
        //心跳检测
        if(demandTimer != null){
            demandTimer.dispose();
            demandTimer=null;
        }
        long currentPosition = videoView.getCurrentPosition();
        presenter.requestHeartBeat(demandId, (int)(currentPosition /1000), url, sourceState, sourceId);
        XLog.info(TAG, "accept PlayActivity demandId: " + demandId+",url:"+url+",epIndex:"+epIndex+",sourceId:"+sourceId);

        // The first emission arrives after one full period. Each report here sets sourceState to
        // 0, so interval reports never count as a start.
        demandTimer = Observable
                .interval(FairyApplication.port, TimeUnit.SECONDS)
                .observeOn(Schedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long it) throws Exception {
                        XLog.info(TAG, "accept PlayActivity demandId: " + demandId+",url:"+url+",epIndex:"+epIndex+",sourceId:"+sourceId);
                        long currentPosition = videoView.getCurrentPosition();
                        presenter.requestHeartBeat(demandId, (int)(currentPosition /1000), url, sourceState, sourceId);
                        sourceState = 0;
                    }
                });

        // Every second, the position in seconds and the episode index are saved under keys
        // suffixed with demandId.
        heartBeatTimer = Observable
                .interval(1, TimeUnit.SECONDS)
                .observeOn(Schedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long it) throws Exception {
                        final int pos = (int) (videoView.getCurrentPosition() / 1000);
                        // Skipped at position 0 and during a seek, so a zero or in-flight position
                        // is not written as the resume point.
                        if (pos > 0 && !videoView.isSeeking()) {
                            SpUtils.getInstance().putInt("requestHeartBeat" + demandId, (int) (videoView.getCurrentPosition() / 1000));
                            SpUtils.getInstance().putInt("requestHeartBeatEpIndex" + demandId, epIndex);
                            reportProgress(pos);
                        }
                    }
                });


        // The title is only read here, after the heartbeat request. Until this line, getPageTitle
        // and onPlaying would see it as null.
        title = getIntent().getStringExtra("title");
        titleText.setText(title + "  " + getCurrentEpisodeName());
        controlOverlay.setTitle(title);
        controlOverlay.setSubtitle(getSeriesLabel());
        controlOverlay.refreshIfShown();
        updateLoadingInfo();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // With paused set, errorRetry, p2pTimeout, the P2P listener and showPlayError all return
        // without acting.
        paused = true;
        P2pManager.removeCallback(p2pListener);
        // Removes both pending runnables. P2P wait state is then cleared so a later resume does
        // not act as if a wait were still running.
        mainHandler.removeCallbacksAndMessages(null);
        p2pResumePos = -1;
        pendingError = null;
        if (sleepGuard != null) sleepGuard.stop();
        if (subtitleController != null) subtitleController.disable();
        // Resets the player on every pause.
        videoView.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // 控制层未显示且正在播放时才允许显示
        if (sleepGuard == null) {
            // Its condition allows the banner only while the controls are hidden and the player is
            // in one of the playing states.
            sleepGuard = new NoticeBanner(this, new NoticeBanner.ShowCondition() {
                @Override
                public boolean canShow() {
                    return (controlOverlay == null || !controlOverlay.isShowing())
                            && isPlayingState(videoView.getPlayerState());
                }
            });
        }
        sleepGuard.start();
        if (subtitleController != null) subtitleController.enable();
        // If the player is in the paused state, the current URL is set as the data source again.
        if (videoView.getPlayerState() == PlayerState.PLAYER_STATE_PAUSED) {
            videoView.setDataSource(url);
        }
        // Added on every resume and removed on every pause, so P2P callbacks only arrive while the
        // page is in the foreground.
        P2pManager.addCallback(p2pListener);

    }

    /**
     * Only the two playing states count, whether the controls are shown or clear.
     */
    private static boolean isPlayingState(PlayerState s) {
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR
                || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    /**
     * 播放完成: 最后一集则退出, 否则播放下一集
     */
    @Override
    public void onRelease() {
        // Runs once per episode. The flag is cleared in onBuffer and onHalt when the next source
        // starts preparing.
        if (completed) {
            return;
        }
        completed = true;
        XLog.info(TAG, "onVideoCompleted");


        // Closes the page on the last episode, or on any index beyond it.
        if (epIndex >= episodes.size() - 1) {
            finish();
            return;
        }
        // 由 playEpisode 负责推进索引.
        playEpisode(epIndex + 1);
    }

    @Override
    public void onReset() {
        XLog.info(TAG, "onVideoStopped");
    }

    @Override
    public void onBuffer() {
        // A new source is preparing, so end detection is re-armed and track state is reset for it.
        completed = false;
        trackInfoLoaded = false;
        audioTrackIndex = 0;
        XLog.info(TAG, "onVideoPreparing:" + lastTime);
        // With no resume point and no seek in progress, playback is placed at the start.
        if (lastTime <= 0 && !videoView.isSeeking()) {
            videoView.seekTo(0);
        }
    }

    @Override
    public void onHalt() {
        completed = false;
        XLog.info(TAG, "onVideoPrepared:" + lastTime);
        // Same check as onBuffer, but it seeks to position 1.
        if (lastTime <= 0 && !videoView.isSeeking()) {
            videoView.seekTo(1);
        }
    }

    /**
     * 开始播放
     */
    @Override
    public void onEnd() {
        // Marks playback as started and tells the overlay the video is ready before any resume or
        // replay handling.
        playing = true;
        controlOverlay.onVideoReady();
        // 单集且上次进度距片尾 5 秒内: 弹重播选项
        if (Math.abs(videoView.getDuration() - lastTime) <= 5000 && episodes.size() == 1 && !replayShown) {
            seekedToLast = true;
            replayShown = true;
            // Exit seeks to 0 and then pauses. Continue and cancel only pause.
            if (replayDialog == null) {
                replayDialog = new ReplayDialog(this);
                replayDialog.setListener(
                        new ReplayDialog.ReplayListener() {
                            @Override
                            public void onExit() {
                                videoView.seekTo(0);
                                videoView.pause();
                            }

                            @Override
                            public void onContinue() {
                                videoView.pause();
                            }
                        }
                );
                replayDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        videoView.pause();
                    }
                });
            }
            // The player is reset before the dialog appears.
            videoView.reset();
            replayDialog.show();
        } else {
            XLog.info(TAG, "onVideoPlaying");
            //进度恢复
            if (!seekedToLast) {
                // The resume seek happens at most once per page, because seekedToLast is never
                // cleared. Later episodes also have lastTime set to 0.
                seekedToLast = true;
                if (lastTime > 0) {
                    // A resume point within 5 seconds of the end is ignored. For example, lastTime
                    // 597000 with duration 600000 in a multi-episode list plays from the start.
                    if (Math.abs(videoView.getDuration() - lastTime) >= 5000) {
                        videoView.seekTo(lastTime);
                    }
                }
            }
        }
        // 只在首次播放时提示音轨
        if (trackInfoLoaded) {
            return;
        }
        // Set before reading the tracks, so the tip appears once per source. playEpisode and
        // onBuffer clear this flag.
        trackInfoLoaded = true;
        videoView.getTrackInfo();

        //更新多音轨信息
        if (videoView.trackInfo.size() <= 1) {
            // With one track or none there is nothing to switch, so the tip stays hidden.
            trackTipLayout.setVisibility(View.INVISIBLE);
        } else {
            trackTipLayout.setVisibility(View.VISIBLE);
            // Clamps an index carried over from an overlay selection into the current track range.
            if (audioTrackIndex < 0 || audioTrackIndex > videoView.trackInfo.size() - 1) {
                audioTrackIndex = 0;
            }
            // Phones get the touch wording, and other devices get the key wording.
            trackInfoText.setText(getString(
                    FairyApplication.isPhone()
                            ? R.string.activity_play_change_track_touch
                            : R.string.activity_play_change_track));

            trackNumText.setText(getTrackLabel(audioTrackIndex));
            scheduleHideTrackTip();
        }

    }

    @Override
    public boolean isReady() {
        // Always reports ready.
        return true;
    }

    @Override
    public void onTrackSelected(int index) {
        // Keeps the overlay's choice so key and swipe cycling continue from the selected track.
        audioTrackIndex = index;
    }

    @Override
    public void onVerticalSwipe(boolean up) {
        // Swiping up matches DPAD up and moves to the previous track; swiping down moves to the
        // next one.
        if (up) {
            previousAudioTrack();
        } else {
            nextAudioTrack();
        }
    }
}
