/*
 * Hosts an engine video player inside a rounded layout and turns the engine's state changes into
 * subclass hooks and PlayerCallback calls. A source starts through setVideoUrl, which resets the
 * per-source state and calls attachAndPlay. Addresses containing "p2p" first send a switch command
 * to a local service on an IO thread, and the local address is opened only when that command
 * answers 0. Each attempt is tagged with playGeneration so answers to an older request are
 * dropped. When onTypeChanged hands over a player, the render view, the subtitle overlay and a
 * PlaybackHandler are created; the handler drives a 500 ms progress tick and hides the overlay
 * automatically. A delayed runnable reissues a resume seek until the position reaches seekTarget.
 */
package com.zenvaria.xplayer.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.P2pMonitor;
import com.zenvaria.support.util.StatsReporter;
import com.zenvaria.xplayer.PlayerManager;
import com.zenvaria.xplayer.core.VideoPlayer;
import com.zenvaria.xplayer.options.ValueSwitch;
import com.zenvaria.xplayer.render.RenderView;
import com.zenvaria.xplayer.render.SurfaceListener;
import com.zenvaria.xplayer.render.SurfaceRenderView;
import com.zenvaria.xplayer.render.TextureRenderView;
import com.zenvaria.xplayer.round.AspectRatioHelper;
import com.zenvaria.xplayer.round.RoundCornerLayout;
import com.zenvaria.xplayer.subtitle.SubtitleView2;
import app.player.PlayerState;
import app.player.PlayerType;
import app.player.RenderType;
import app.callback.PlayerCallback;
import io.reactivex.annotations.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the UI through updateProgress and the on* hooks, which onStateChanged calls on
 * the main thread for each engine state.
 */
public abstract class BaseHqVideoView extends RoundCornerLayout implements ControllerEventListener, PlayerControl, SurfaceListener {

    public static final String DEFAULT_VIDEO_URL = "http://n6-pl-agv.autohome.com.cn/video-19/0A33363922E51BDE/2018-02-01/D29195B7AFB304DD-300.mp4";
    /**
     * Message codes only need to differ from each other inside PlaybackHandler; MSG_PROGRESS is
     * protected so subclasses can cancel or send the tick themselves.
     */
    protected final static int MSG_PROGRESS = 364;
    private final static int MSG_AUTO_CLEAR = 651;

    /**
     * getRenderViewSize passes one of these modes to AspectRatioHelper, and isAudioTrackSupported
     * branches on RENDER_MODE_FULLSCREEN.
     */
    public static final int RENDER_MODE_DEFAULT = 12;
    public static final int RENDER_MODE_FULLSCREEN = 13;

    /**
     * retrySeekResume reissues a seek at most MAX_SEEK_RETRIES times and waits out unstable states
     * at most MAX_SEEK_WAIT_COUNT times, checking every RESUME_SEEK_DELAY_MS, so the wait can last
     * up to 10 × 1500 ms = 15 s.
     */
    private static final int MAX_SEEK_RETRIES = 3;
    private static final int MAX_SEEK_WAIT_COUNT = 10;
    private static final long RESUME_SEEK_DELAY_MS = 1500L;
    /**
     * Serves two purposes: it is the tolerance below the target that still counts as resumed, and
     * it is the recheck delay after a reissued seek.
     */
    private static final long SEEK_TIMEOUT_MS = 3000L;
    /**
     * For this long after seekTo, recordPlayingPosition ignores the engine's position so that a
     * stale pre-seek position is not stored.
     */
    private static final long RECENT_SEEK_WINDOW_MS = 2000L;

    /**
     * Public and mutable: formatTrackLabel formats it with one int, the 1-based track number, and
     * falls back to the bare number if formatting throws.
     */
    public static String TRACK_LABEL_FORMAT = "%1$d";
    public static final String LOCAL_P2P_URL = "http://127.0.0.1:9906/5fa6a5ce000103cb5a71f9ba39023366.ts";

    /**
     * Caps both the automatic reopens in onError and the P2P switch attempts; retry starts at 1,
     * so at most three commands are sent.
     */
    private static final int MAX_PLAY_RETRIES = 3;
    /**
     * 用于使旧一代播放结果失效
     */
    private int playGeneration;
    /**
     * Cleared only by setVideoUrl, so reopenCurrent and retryPlayback keep counting against the
     * same limit.
     */
    private int errorReopenCount;
    /**
     * markInteraction clears this flag and stamps lastInteractionTime; while it is false, the
     * progress tick chooses its updateProgress value from the time since that stamp.
     */
    private boolean progressEnabled = true;
    private long lastInteractionTime;
    protected int renderMode = RENDER_MODE_DEFAULT;
    protected boolean fullscreenRender = false;
    /**
     * Speed and mute are kept here so applySpeed and applyMute can apply them again when a newly
     * opened engine reaches PREPARING or PREPARED.
     */
    private boolean muted;
    private float speed = 1.0f;
    /**
     * Resume target in ms. A positive value means a resume is pending and makes isSeeking true; -1
     * means none. Only retryPlayback sets it, and resetSeekState clears it.
     */
    private long seekTarget = -1L;
    private int resumeSeekAttempts;
    private int seekWaitCount;

    /**
     * 唯一与播放引擎提供的逻辑接口交互类
     */
    private VideoPlayer player;
    /**
     * 渲染视图
     */
    private RenderView renderView;
    /**
     * 播放信息监听类
     */
    private PlayerCallback listener;
    /**
     * 自主定义的消息
     */
    public PlaybackHandler messageHandler;

    /**
     * 音轨名称
     */
    public final List<String> trackInfo = new ArrayList<>();

    private String sourceUrl;
    /**
     * lastKnownPosition holds the latest positive position seen by the progress tick. seekPosition
     * is the last user seek (-1 when none) and lastSeekTime is when it happened; retryPlayback
     * uses all three as fallbacks.
     */
    private long lastKnownPosition;
    private long seekPosition = -1L;
    private long lastSeekTime;
    private SubtitleView2 subtitleView;
    /**
     * A single shared instance, so removeCallbacks can cancel the one pending check before a new
     * one is posted.
     */
    private final Runnable resumeSeekRunnable = new Runnable() {
        @Override
        public void run() {
            retrySeekResume();
        }
    };
    /**
     * One-shot start position read on PREPARING through getAndReset; only a positive value causes
     * a seek.
     */
    private ValueSwitch<Long> pendingSeekOption;
    private boolean subtitleVisible = true;
    /**
     * 可选字幕轨在播放器轨道列表中的下标
     */
    private final List<Integer> subtitleTrackIndices = new ArrayList<>();
    /**
     * Names parsed by setAudioTrackLabels, matched by index against the engine's audio tracks in
     * getTrackInfo.
     */
    private final List<String> audioTrackLabels = new ArrayList<>();

    public BaseHqVideoView(Context context) {
        this(context, null);
    }

    public BaseHqVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseHqVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void start() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void pause() {
        // Goes through setDataSource with null: with a player this calls player.start(), and
        // without one the empty address makes it do nothing.
        setDataSource(null);
    }

    @Override
    public void reset() {
        // Calls the engine's pause() unless the engine reports STOPPED.
        if (player != null && player.getOptions() != PlayerState.PLAYER_STATE_STOPPED) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        if (player != null && player.getOptions() != PlayerState.PLAYER_STATE_STOPPED) {
            player.stop();
        }
    }

    @Override
    public void release() {
        // 使尚未返回的切台结果失效
        playGeneration++;
        if (player != null) {
            player.release();
        }
    }

// -------------------------SurfaceListener回调接口----------------------------

    @Override
    public void onSurfaceCreated(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }


    @Override
    public void onSurfaceSizeChanged(Surface surface, int i, int i1) {

    }

    @Override
    public void onSurfaceUpdated(Surface surface) {

    }

    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        // The engine's resume() is called before the surface itself is released.
        if (player != null) {
            player.resume();
        }
        surface.release();
        return true;
    }

    /**
     * 设置全屏
     */
    public void setFullscreen(boolean fullscreen) {
        // Replays the current engine state through onStateChanged so the hooks redraw. That also
        // fires the listener callback and the side effects for that state again.
        fullscreenRender = fullscreen;
        if (player != null) {
            onStateChanged(player.getOptions());
        }
    }

    public void setHqVideoViewListener(PlayerCallback listener) {
        this.listener = listener;
    }

    public long getBufferedPosition() {
        return player != null ? player.getBufferedPosition() : 0;
    }

    /**
     * @return 当前播放位置
     */
    @Override
    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * @return 当前视频长度
     */
    @Override
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public PlayerState getPlayerState() {
        // With no player the view reports ERROR, not IDLE.
        return player == null ? PlayerState.PLAYER_STATE_ERROR : player.getOptions();
    }

    @Override
    public PlayerType getPlayerType() {
        return player == null ? PlayerType.UNKNOWN_PLAYER : player.getPlayerType();
    }

    @Override
    public int[] getRenderViewSize() {
        if (player == null) {
            return new int[]{getWidth(), getHeight()};
        }

        // The fullscreen flag overrides renderMode only for sizing; renderMode itself stays
        // unchanged.
        int finalRenderMode = fullscreenRender ? RENDER_MODE_FULLSCREEN : renderMode;
        return AspectRatioHelper.fittedSize(
                player.getVideoWidth(),
                player.getVideoHeight(),
                getWidth(),
                getHeight(),
                finalRenderMode
        );
    }

    /**
     * Returns "0" when the package lookup fails.
     */
    public String getVersionName() {
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);

            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "0";
    }

    /**
     * @return 当前视频高度
     */
    @Override
    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    @Override
    public String getVideoUrl() {
        return player != null ? player.getDataSource() : null;
    }

    /**
     * @return 当前视频宽度
     */
    @Override
    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    /**
     * 设置音量大小
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * 触发重新布局流程，测量和放置所有子View
     */
    public void relayoutAll() {
        if (renderView != null) {
            renderView.requestLayout();
        }
        this.requestLayout();
    }

    /**
     * 直接设置渲染 View 的尺寸
     */
    protected void setRenderSize(int width, int height) {
        if (renderView == null) {
            return;
        }
        // Changes the render view's existing layout params in place, so the view must already have
        // layout params.
        ViewGroup.LayoutParams lp = renderView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        renderView.requestLayout();
    }

    protected abstract void updateProgress(int sec);

    /**
     * Stops the progress loop by removing MSG_PROGRESS; the PLAYING states in onStateChanged start
     * it again.
     */
    protected void markInteraction() {
        progressEnabled = false;
        lastInteractionTime = System.currentTimeMillis();
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_PROGRESS);
        }
    }

    abstract void onPreparing();

    abstract void onPrepared();

    abstract void onPlayingStarted();

    abstract void onPaused();

    abstract void onSeekingShow();

    abstract void onSeekingClear();

    abstract void onPlayingShown();

    public void setSpeed(float speed) {
        // Zero and negative speeds are ignored. If the engine is not prepared yet, the value is
        // only stored and applySpeed applies it later.
        if (speed <= 0f) {
            return;
        }
        this.speed = speed;
        if (player != null && player.isPrepared()) {
            player.setPlaybackSpeed(speed);
        }
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isSpeedSettable() {
        return player != null && player.isPrepared();
    }

    public boolean isSeeking() {
        // True only while a retryPlayback resume target is pending, not during a plain user
        // seekTo.
        return seekTarget > 0L;
    }

    void disableKeepScreenOn() {
        setKeepScreenOn(false);
    }

    @Override
    public void onStateChanged(PlayerState state) {
        // Each state change cancels the pending tick and auto-clear, so only messages sent for the
        // new state run.
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_PROGRESS);
            messageHandler.removeMessages(MSG_AUTO_CLEAR);
        }
        switch (state) {
            case PLAYER_STATE_PREPARING:
                applySpeed();
                applyMute();
                onPreparing();
                if (pendingSeekOption != null) {
                    // Consumed once on PREPARING; a value of 0 or below is treated as "no start
                    // position".
                    long seekTo = pendingSeekOption.getAndReset();
                    if (seekTo > 0) {
                        player.seekTo(seekTo);
                    }
                }
                if (listener != null) {
                    listener.onBuffer();
                }
                break;
            case PLAYER_STATE_PREPARED:
                applySpeed();
                applyMute();
                // The resume target is first applied at PREPARED; resumeSeekRunnable later checks
                // that it took effect.
                if (seekTarget > 0 && player != null) {
                    player.seekTo(seekTarget);
                }
                post(this::layoutRenderView);
                onPrepared();
                // releasePlayer only resets PlayerManager's player type to 0; the engine player
                // stays in use.
                releasePlayer();
                if (listener != null) {
                    listener.onHalt();
                }
                break;
            case PLAYER_STATE_PLAYING_CLEAR:
                onPlayingStarted();
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_PROGRESS);
                }

                if (listener != null) {
                    listener.onEnd();
                }
                post(this::layoutRenderViewLater);

                // 获取音轨信息
                if (trackInfo.size() == 0) {
                    getTrackInfo();
                }

                // The first resume check runs 1500 ms after playback starts and is rescheduled on
                // each PLAYING_CLEAR.
                if (seekTarget > 0) {
                    removeCallbacks(resumeSeekRunnable);
                    postDelayed(resumeSeekRunnable, RESUME_SEEK_DELAY_MS);
                }

                break;
            case PLAYER_STATE_PLAYING_SHOW:
                onPlayingShown();
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(MSG_PROGRESS);
                    // The overlay goes back to CLEAR after 3000 ms unless another state change
                    // cancels MSG_AUTO_CLEAR first.
                    messageHandler.sendEmptyMessageDelayed(MSG_AUTO_CLEAR, 3000);
                }

                if (listener != null) {
                    listener.onEnd();
                }
                break;
            case PLAYER_STATE_PAUSED:
                onPaused();

                if (listener != null) {
                    listener.onPausing();
                }
                break;
            case PLAYER_STATE_SEEKING_SHOW:
                onSeekingShow();

                if (listener != null) {
                    listener.onSeekDone();
                }
                break;
            case PLAYER_STATE_SEEKING_CLEAR:
                onSeekingClear();

                if (listener != null) {
                    listener.onSeekDone();
                }
                break;
            case PLAYER_STATE_STOPPED:
                if (listener != null) {
                    listener.onReset();
                }
                break;
            case PLAYER_STATE_COMPLETED:
                if (listener != null) {
                    listener.onRelease();
                }
                break;
        }
    }

    @Override
    public void onCompletion() {
        // Tears everything down: it unhooks the subtitle overlay, destroys and detaches the render
        // view, and drops the player and handler. A new onTypeChanged is needed before anything
        // draws again. renderView must be non-null here.
        if (player != null) {
            player.setUserData(null);
        }
        resetSubtitle();
        renderView.release();
        renderView.detachFrom(this);
        renderView = null;
        player = null;
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_PROGRESS);
            messageHandler = null;
        }
    }

    /**
     * Resets the manager's player choice and reopens the same source, at most MAX_PLAY_RETRIES
     * times per address given to setVideoUrl (a source may fail just after its first frame), each
     * reopen starting a new generation.
     */
    @Override
    public void onError(Throwable message) {
        PlayerManager.getInstance().setPlayerType(0);
        // Post-increment: with MAX_PLAY_RETRIES = 3, errors 1 to 3 reopen and the fourth does not.
        // The listener hears every error. The reopen uses the address the engine reports, which is
        // the local one after a P2P switch.
        if (errorReopenCount++ < MAX_PLAY_RETRIES) {
            attachAndPlay(player.getDataSource());
        }
        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public void onTypeChanged(VideoPlayer player) {
        // The render type comes from the manager's options; any type other than SURFACE_VIEW gets
        // a TextureRenderView.
        RenderType type = PlayerManager.getInstance().getOptions().getRenderType();

        switch (type) {
            case TEXTURE_VIEW:
                renderView = new TextureRenderView(getContext());
                break;
            case SURFACE_VIEW:
                renderView = new SurfaceRenderView(getContext());
                break;
            default:
                renderView = new TextureRenderView(getContext());
                break;
        }

        renderView.setSurfaceListener(this);
        renderView.attachTo(this);
        // The render view is attached before the overlay so the overlay can anchor to it.
        // attachSubtitleView uses the parameter, so setting this.player afterwards is fine.
        attachSubtitleView(player);

        this.player = player;

        // The handler is created only once and survives player changes until onCompletion drops
        // it.
        if (messageHandler == null) {
            messageHandler = new PlaybackHandler(this);
        }
    }

    private void layoutRenderView() {
        if (renderView != null) {
            renderView.requestLayout();
        }
    }

    private void layoutRenderViewLater() {
        if (renderView != null) {
            renderView.requestLayout();
        }
    }

    /**
     * Example: seekTo at t = 10000; a tick at 11200 returns early (1200 < 2000); a tick at 12100
     * clears seekPosition and records the position. Zero positions never overwrite
     * lastKnownPosition.
     */
    private void recordPlayingPosition() {
        if (player == null) {
            return;
        }
        try {
            if (seekPosition >= 0L) {
                if (SystemClock.uptimeMillis() - lastSeekTime < RECENT_SEEK_WINDOW_MS) {
                    return;
                }
                seekPosition = -1L;
            }
            long current = player.getCurrentPosition();
            if (current > 0) {
                lastKnownPosition = current;
            }
        } catch (Throwable tr) {
            new StringBuilder().append("recordPlayingPosition-->").append(tr);
        }
    }

    private void applyMute() {
        if (muted && player != null) {
            player.setVolume(0f);
        }
    }

    private void applySpeed() {
        // Only a non-default speed is pushed, and only to a prepared engine.
        if (speed != 1.0f && player != null && player.isPrepared()) {
            player.setPlaybackSpeed(speed);
        }
    }

    /**
     * 已有播放器时继续播放，否则使用给定地址开始播放（{@link #setVideoUrl}）
     */
    @Override
    public void setDataSource(String url) {
        // When a player exists, the url argument is ignored.
        if (player != null) {
            player.start();
        } else if (!TextUtils.isEmpty(url)) {
            setVideoUrl(url);
        }
    }

    /**
     * 设置播放地址，并立刻播放
     */
    @Override
    public void setVideoUrl(String videoUrl) {
        // A new source starts at speed 1 with no resume target, no stored positions and a fresh
        // error-reopen count.
        speed = 1.0f;
        resetSeekState();
        sourceUrl = videoUrl;
        errorReopenCount = 0;
        lastKnownPosition = 0L;
        seekPosition = -1L;
        attachAndPlay(videoUrl);
    }

    private void attachAndPlay(String videoUrl) {
        trackInfo.clear();
        if (subtitleView != null) {
            subtitleView.reset();
        }
        new StringBuilder().append("accept PlayActivity attachPlayerAndPlay:").append(videoUrl);
        // The generation is captured before the asynchronous P2P command; release and any later
        // attachAndPlay increment it.
        int generation = ++playGeneration;
        DiagLog.onPlayStart(videoUrl);
        DiagLog.log("play", "打开 " + videoUrl + (videoUrl.contains("p2p") ? "（P2P，本机服务 http://127.0.0.1:9906）" : ""));
        // The check is a case-sensitive substring test. Other addresses open synchronously, and
        // only they reach the log line below.
        if (videoUrl.contains("p2p")) {
            // 先向本机 P2P 服务发送切台命令，成功后再打开本地地址
            startP2pSwitch(videoUrl, generation, 1);
            return;
        } else {
            openSource(videoUrl);
        }
        Log.e("dev", "request videoUrl：" + videoUrl);
    }

    private void attachSubtitleView(VideoPlayer player) {
        if (subtitleView == null) {
            subtitleView = new SubtitleView2(getContext());
        }
        if (subtitleView.getParent() != null) {
            ((ViewGroup) subtitleView.getParent()).removeView(subtitleView);
        }

        // Index 1 puts the overlay directly above the first child; Math.min gives 0 for an empty
        // layout, because addView throws on an index past the child count.
        int insertIndex = Math.min(1, getChildCount());
        addView(subtitleView, insertIndex, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        subtitleView.setAnchor(renderView instanceof View ? (View) renderView : null);
        subtitleView.clear();
        subtitleView.setVisibility(subtitleVisible ? VISIBLE : GONE);
        // Hands the overlay to the engine; onCompletion sets this back to null.
        player.setUserData(subtitleView);
    }

    private void openSource(String videoUrl) {
        try {
            // The field is overwritten even when the manager returns null, which leaves the view
            // with no player.
            player = PlayerManager.getInstance().prepareDataSource(videoUrl, getContext());
            if (player == null) {
                DiagLog.log("play", "没有可用的播放器 " + videoUrl);
                return;
            }
            DiagLog.log("play", "播放器 " + player.getPlayerType() + " 打开 " + videoUrl);
            player.setMediaController(this);

            // IDLE engines just prepare. STOPPED or COMPLETED engines are reset and given the
            // address again. Any other state is set to itself, which replays it.
            switch (player.getOptions()) {
                case PLAYER_STATE_IDLE:
                    player.prepareAsync();

                    break;
                case PLAYER_STATE_STOPPED:
                case PLAYER_STATE_COMPLETED:
                    player.reset();
                    player.setDataSource(videoUrl);
                    player.prepareAsync();
                    break;
                default:
                    player.setOptions(player.getOptions());
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

   private void startP2pSwitch(String videoUrl, int generation, int retry) {
        // The command runs on an IO thread and its answer is handled on the main thread. Both a
        // thrown error and a non-zero answer retry at once with retry + 1. For example, attempts
        // 1, 2 and 3 all fail, then the listener receives onError.
        Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Integer> emitter) throws Exception {
                        List<String> urls = P2pHelper.splitP2pUrl(videoUrl);
                        // splitP2pUrl must return at least two parts. Anything thrown here reaches
                        // onError below, which retries like a failed answer and then informs the listener.
                        Integer flag = P2pHelper.sendCommand(urls.get(0), urls.get(1), "", "switch_chan", "");
                        emitter.onNext(flag);
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e("dev", "attachPlayerAndPlay onError：", e);
                        // An answer from an older generation is dropped before any retry or
                        // callback.
                        if (generation != playGeneration) {
                            return;
                        }
                        if (retry < MAX_PLAY_RETRIES) {
                            startP2pSwitch(videoUrl, generation, retry + 1);
                        } else if (listener != null) {
                            listener.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(@NonNull Integer flag) {
                        if (generation != playGeneration) {
                            new StringBuilder().append("drop stale switch_chan result: ").append(videoUrl);
                            return;
                        }
                        boolean success = (flag != null && flag == 0);
                        // Answer 2 ends the attempt at once, with no retry.
                        if (flag != null && flag == 2) {
                            StatsReporter.increment("p2p_dns_fail");
                            if (listener != null) {
                                listener.onError(new Throwable("p2p dns error"));
                            }
                            return;
                        }
                        if (success) {
                            StatsReporter.increment("p2p_switch_ok");
                            P2pMonitor.startProbe(P2pHelper.lastServer);
                            String localUrl = P2pHelper.toLocalUrl(videoUrl);
                            Log.e("dev", "attachPlayerAndPlay onNext url：" + localUrl);
                            openSource(localUrl);
                        } else if (retry < MAX_PLAY_RETRIES) {
                            startP2pSwitch(videoUrl, generation, retry + 1);
                        } else if (listener != null) {
                            StatsReporter.increment("p2p_switch_fail");
                            DiagLog.reportError("error", "p2p_switch_failed", "P2P 切台命令 3 次都失败", null, DiagLog.mapOf("url", videoUrl), videoUrl);
                            listener.onError(new Throwable("p2p source error"));
                        }
                    }
                });
    }

    private void releasePlayer() {
        if (player != null) {
            PlayerManager.getInstance().setPlayerType(0);
        }
    }

    /**
     * Leaves seekPosition alone; callers that also want the user seek forgotten clear it
     * separately.
     */
    private void resetSeekState() {
        seekTarget = -1L;
        resumeSeekAttempts = 0;
        seekWaitCount = 0;
        removeCallbacks(resumeSeekRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending resume check so it cannot run after the view leaves the window.
        removeCallbacks(resumeSeekRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Example with seekTarget 60000: position 58000 is at least 57000, so it is done. Position
     * 20000 reissues the seek and checks again in 3000 ms; after three reissues it gives up.
     * seekWaitCount adds up across checks for one target, so the eleventh unstable check falls
     * through to the position test.
     */
    private void retrySeekResume() {
        if (seekTarget <= 0 || player == null) {
            return;
        }
        PlayerState state = player.getOptions();
        boolean unstable = state == PlayerState.PLAYER_STATE_SEEKING_SHOW
                || state == PlayerState.PLAYER_STATE_SEEKING_CLEAR
                || state == PlayerState.PLAYER_STATE_PREPARING
                || state == PlayerState.PLAYER_STATE_PREPARED;
        if (unstable) {
            // 播放器尚未稳定时稍后再检查，最多等待 MAX_SEEK_WAIT_COUNT 次
            if (++seekWaitCount <= MAX_SEEK_WAIT_COUNT) {
                removeCallbacks(resumeSeekRunnable);
                postDelayed(resumeSeekRunnable, RESUME_SEEK_DELAY_MS);
                return;
            }
        }

        long pos = player.getCurrentPosition();
        if (pos >= seekTarget - SEEK_TIMEOUT_MS) {
            resetSeekState();
            return;
        }
        if (resumeSeekAttempts >= MAX_SEEK_RETRIES) {
            new StringBuilder().append("resume seek failed, position=").append(pos)
                    .append(", target=").append(seekTarget);
            resetSeekState();
            return;
        }

        resumeSeekAttempts++;
        player.seekTo(seekTarget);
        removeCallbacks(resumeSeekRunnable);
        postDelayed(resumeSeekRunnable, SEEK_TIMEOUT_MS);
    }

    @Override
    public void seekTo(long seekTimeMs) {
        new StringBuilder().append("PlayActivity seekTo :").append(seekTimeMs);
        resetSeekState();
        seekPosition = Math.max(0L, seekTimeMs);
        lastSeekTime = SystemClock.uptimeMillis();

        if (player != null) {
            player.seekTo(seekTimeMs);
        }
    }

    /**
     * 原地重开当前地址（P2P 地址直接打开本地地址，不再发送切台命令）。
     */
    public boolean reopenCurrent() {
        // Does not go through attachAndPlay: P2P addresses open their local form without a switch
        // command, and only release() increments the generation. No resume position is carried
        // over.
        if (TextUtils.isEmpty(sourceUrl)) {
            return false;
        }
        String openUrl = sourceUrl.contains("p2p") ? P2pHelper.toLocalUrl(sourceUrl) : sourceUrl;
        if (TextUtils.isEmpty(openUrl)) {
            return false;
        }
        resetSeekState();
        seekPosition = -1L;
        lastKnownPosition = 0L;
        release();
        trackInfo.clear();
        if (subtitleView != null) {
            subtitleView.reset();
        }
        DiagLog.log("play", "原地重开 " + openUrl);
        openSource(openUrl);
        return true;
    }

    /**
     * 从当前原始播放地址重新播放并续播。
     * 续播位置优先级：待续播目标 > 本次 seek 位置 > 当前位置 > 上次记录的播放位置。
     */
    public boolean retryPlayback() {
        // Example: seekTarget -1, seekPosition -1, current position 0, lastKnownPosition 45000
        // gives target 45000. That becomes seekTarget, is applied at PREPARED and is then checked
        // by the runnable. P2P sources send the switch command again.
        if (TextUtils.isEmpty(sourceUrl)) {
            return false;
        }
        long target = seekTarget;
        if (target <= 0) {
            target = seekPosition;
            if (target < 0) {
                target = getCurrentPosition();
                if (target <= 0) {
                    target = lastKnownPosition;
                }
            }
        }
        seekPosition = -1L;
        resetSeekState();
        seekTarget = target > 0 ? target : -1L;
        PlayerManager.getInstance().setPlayerType(0);
        attachAndPlay(sourceUrl);
        return true;
    }

    /**
     * 设置是否静音。
     */
    public void setMute(boolean mute) {
        // Unmuting sets volume 1, not any earlier setVolume level.
        this.muted = mute;
        if (player != null) {
            player.setVolume(mute ? 0f : 1f);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * 设置准备播放时的跳转位置
     */
    public void setSeekToPos(long pos) {
        // Only the latest position set before PREPARING is used.
        if (pendingSeekOption == null) {
            pendingSeekOption = new ValueSwitch<>(pos, -1L);
        } else {
            pendingSeekOption.setCurrent(pos);
        }
    }

    /**
     * 获取音轨数据
     */
    public void getTrackInfo() {
        // Example: engine tracks ["", "eng"] with labels ["Main"] become ["Main", "eng"]; engine
        // ["", ""] with no labels becomes ["1", "2"] under the default format.
        trackInfo.clear();

        if (player != null && isAudioTrackSupported()) {
            trackInfo.addAll(player.getAudioTracks());
            // 使用设置的音轨名称覆盖
            for (int i = 0; i < trackInfo.size() && i < audioTrackLabels.size(); i++) {
                String label = audioTrackLabels.get(i);
                if (!TextUtils.isEmpty(label)) {
                    trackInfo.set(i, label);
                }
            }
            // 没有名称的音轨使用序号
            for (int i = 0; i < trackInfo.size(); i++) {
                if (TextUtils.isEmpty(trackInfo.get(i))) {
                    trackInfo.set(i, formatTrackLabel(i));
                }
            }
        }
    }

    /**
     * 判断当前渲染模式是否支持多音轨
     */
    public boolean isAudioTrackSupported() {
        // Outside the fullscreen render mode, only an EXO_PLAYER engine qualifies; in that mode
        // the engine's isInitialized decides. Any exception gives false.
        if (player == null) {
            return false;
        }
        try {
            if (renderMode != RENDER_MODE_FULLSCREEN) {
                return player.getPlayerType() == PlayerType.EXO_PLAYER;
            } else {
                return player.isInitialized();
            }
        } catch (Throwable tr) {
            Log.e("BaseHqVideoView", "isAudioTrackSupported-->", tr);
        }

        return false;
    }

    public static String formatTrackLabel(int index) {
        try {
            return String.format(TRACK_LABEL_FORMAT, index + 1);
        } catch (Exception ex) {
            return String.valueOf(index + 1);
        }
    }

    /**
     * The flag is stored so a subtitle view created later by attachSubtitleView starts with the
     * same visibility.
     */
    public void setEmbeddedSubtitleVisible(boolean visible) {
        if (subtitleView != null) {
            subtitleView.setVisibility(visible ? VISIBLE : GONE);
        }
        subtitleVisible = visible;
    }

    public void selectAudioTrack(int trackId) {
        // The index is checked against trackInfo and then passed to the engine's setDisplayMode.
        if (player != null && trackId >= 0 && trackId <= trackInfo.size() - 1) {
            player.setDisplayMode(trackId);
        }
    }

    public void setAudioTrackLabels(String labelsText) {
        audioTrackLabels.clear();
        if (TextUtils.isEmpty(labelsText)) {
            return;
        }
        // Separators are runs of CR, LF, "|" and ";". For "|Dub" the result is ["", "Dub"], so
        // track 0 keeps its engine name; trailing separators add no entries.
        String[] labels = labelsText.split("[\\r\\n|;]+");
        for (String label : labels) {
            audioTrackLabels.add(label == null ? "" : label.trim());
        }
    }

    public int getSelectedAudioTrack() {
        if (player == null || trackInfo.isEmpty()) {
            return -1;
        }
        // The engine's getBufferedPercent is read as the selected track index; a value outside
        // trackInfo gives -1.
        int selected = player.getBufferedPercent();
        return selected >= 0 && selected < trackInfo.size() ? selected : -1;
    }

    /**
     * Rebuilds subtitleTrackIndices, which maps list positions to engine track indices. Example:
     * ["eng", "CC1", "fra"] without text cues gives ["eng", "fra"] with indices [0, 2]. The
     * selection methods call this to refresh that map.
     */
    public List<String> getSubtitleTrackNames() {
        List<String> result = new ArrayList<>();
        subtitleTrackIndices.clear();
        if (player == null) {
            return result;
        }
        List<String> names = player.getTrackNames();
        boolean textCueAvailable = subtitleView != null && subtitleView.hasTextCues();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            boolean ccTrack = name != null && name.startsWith("CC");
            if (ccTrack && !textCueAvailable) {
                continue;
            }
            result.add(name);
            subtitleTrackIndices.add(i);
        }
        return result;
    }

    public int getSelectedSubtitleTrack() {
        if (player == null) {
            return -1;
        }
        getSubtitleTrackNames();
        // The engine's getState is read as the selected engine track index; indexOf gives -1 for a
        // hidden or absent track.
        int decoderType = player.getState();
        return subtitleTrackIndices.indexOf(decoderType);
    }

    public void selectSubtitleTrack(int listPosition) {
        if (player == null) {
            return;
        }
        getSubtitleTrackNames();
        // A position outside the list sends -1 to the engine and clears the overlay.
        int decoderType = listPosition >= 0 && listPosition < subtitleTrackIndices.size()
                ? subtitleTrackIndices.get(listPosition)
                : -1;
        player.setDecoderType(decoderType);
        if (decoderType < 0) {
            resetSubtitle();
        }
    }

    public void invalidateSubtitle() {
        if (subtitleView != null) {
            subtitleView.invalidate();
        }
    }

    private void resetSubtitle() {
        if (subtitleView != null) {
            subtitleView.clear();
        }
    }

    /**
     * Holds the view weakly, so queued messages do not keep a detached view alive; messages for a
     * collected view are dropped.
     */
    protected static class PlaybackHandler extends Handler {

        private final WeakReference<BaseHqVideoView> viewRef;

        /** 包级可见，供 BaseHqVideoView.messageHandler 赋值使用 */
        PlaybackHandler(BaseHqVideoView from) {
            this.viewRef = new WeakReference<>(from);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseHqVideoView player = viewRef.get();
            if (player == null) return;

            switch (msg.what) {
                case MSG_PROGRESS: {
                    // Example: interaction 3 s ago gives 30, 6 s ago gives 60, and progressEnabled
                    // true gives 15. The value is passed to updateProgress, and the tick
                    // reschedules itself every 500 ms until it is removed.
                    int delayTime = 15;
                    if (!player.progressEnabled) {
                        long offset = System.currentTimeMillis() - player.lastInteractionTime;
                        if (offset > 5000) {
                            delayTime = 60;
                        } else if (offset > 2000) {
                            delayTime = 30;
                        }
                    }
                    player.recordPlayingPosition();
                    player.updateProgress(delayTime);
                    sendEmptyMessageDelayed(MSG_PROGRESS, 500);
                    break;
                }
                case MSG_AUTO_CLEAR: {
                    // Hides the overlay only if it is still showing; any other state is left
                    // alone.
                    if (player.player != null && player.player.getOptions() == PlayerState.PLAYER_STATE_PLAYING_SHOW) {
                        player.player.setOptions(PlayerState.PLAYER_STATE_PLAYING_CLEAR);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 切换控制视图状态（Controller Show -> Hide）
     */
    public void toggleOverlay() {
        if (player == null) {
            return;
        }

        PlayerState state = player.getOptions();
        // Swaps SHOW and CLEAR for the playing and seeking states; every other state is left
        // unchanged.
        switch (state) {
            case PLAYER_STATE_PLAYING_CLEAR -> player.setOptions(PlayerState.PLAYER_STATE_PLAYING_SHOW);
            case PLAYER_STATE_PLAYING_SHOW -> player.setOptions(PlayerState.PLAYER_STATE_PLAYING_CLEAR);
            case PLAYER_STATE_SEEKING_CLEAR -> player.setOptions(PlayerState.PLAYER_STATE_SEEKING_SHOW);
            case PLAYER_STATE_SEEKING_SHOW -> player.setOptions(PlayerState.PLAYER_STATE_SEEKING_CLEAR);
        }
    }

    @Override
    public void toggleFullscreen() {
        if (player != null) {
            // Passes the ordinal of the manager's scale type to the engine; fullscreenRender is
            // not changed.
            int scaleType = PlayerManager.getInstance().getOptions().getScaleType().ordinal();
            player.setScaleMode(scaleType);
        }
    }

    /**
     * 获取当前可用缩略图
     */
    public Bitmap captureFrame() {
        // Requires a render view, so it can only run between onTypeChanged and onCompletion.
        return renderView.snapshot();
    }


}
