package com.zenvaria.fairy.ui.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.drarilin.android.ForceTV;
import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ChannelPageInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.dal.entity.PreviewEntity;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiImageView;
import com.zenvaria.fairy.control.view.ZuiMarqueeTextView;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.control.view.ZuiView;
import com.zenvaria.fairy.p2p.P2pManager;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.feedback.FeedbackDialog;
import com.zenvaria.fairy.ui.feedback.FeedbackTarget;
import com.zenvaria.fairy.ui.live.dialog.channel.ChannelDialog;
import com.zenvaria.fairy.ui.live.video.ZuiVideoView;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.ui.player.PlayMemory;
import com.zenvaria.fairy.ui.player.PlayerDecoderSettings;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;
import com.zenvaria.fairy.ui.topic.TopicRepository;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
import com.zenvaria.fairy.ui.widget.ScreenLockController;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.fairy.util.DeviceModeUtil;
import com.zenvaria.fairy.util.FastClickUtil;
import com.zenvaria.fairy.util.LineIpMonitor;
import com.zenvaria.fairy.util.LiveStartupHelper;
import com.zenvaria.fairy.util.NetProbe;
import com.zenvaria.fairy.util.NetworkSpeedMonitor;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.request.net.RouterProxy;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.rxbus.SubscriptionTracker;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.xlog.XLog;
import com.zenvaria.xplayer.audio.AudioSettings;
import com.zenvaria.xplayer.controller.BaseHqVideoView;
import com.zenvaria.xplayer.subtitle.SubtitleConfig;
import com.newsunshine.turbo.R;
import com.umeng.analytics.MobclickAgent;

import app.callback.PlayerCallback;
import app.callback.PlayerCallbacks;
import com.zenvaria.support.request.observer.SimpleObserver;
import app.player.PlayerState;
import app.schedule.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * 直播播放页面
 */
public class LiveActivity extends BaseActivity implements LiveContract.LiveView, ChannelDialog.ChannelDialogListener,
        ZuiVideoView.ChannelListener, PlayerCallback, View.OnClickListener {

    public static final String DEFAULT_VIDEO_URL =
            "http://n6-pl-agv.autohome.com.cn/video-19/0A33363922E51BDE/2018-02-01/D29195B7AFB304DD-300.mp4";

    private static final String TAG = "LiveActivity";

    /**
     * Boolean intent extra read by isJumpFromMain; when true, startup initializes
     * LiveStartupHelper and waits one second before loading the schedule, and leaving the screen
     * starts MainActivity again.
     */
    public static final String EXTRA_JUMP_LIVE = "is_jump_live";

    /** 频道面板在没人操作时自动收起的时间（毫秒）。 */
    private static final long CHANNEL_DIALOG_TIMEOUT_MS = 10000L;

    /**
     * Boolean intent extra; when set outside TV mode, restoreLastChannel opens the channel panel
     * once, 600 ms after the first channel is chosen.
     */
    public static final String EXTRA_SHOW_CHANNELS = "show_channels";

    /** 播放设置提示最多提示次数。 */
    private static final int MAX_SETTINGS_TIP_COUNT = 3;

    /** P2P 域名解析失败时的恢复原因。 */
    private static final String P2P_DNS_ERROR = "p2pDns";

    /** 后台刷新频道地址的间隔（毫秒）。 */
    private static final long URL_REFRESH_MS = 1800000L;

    /** 同一频道自动恢复的时间窗口。 */
    private static final long RECOVERY_WINDOW_MS = 60000L;

    /** 播放进度检查间隔。 */
    private static final long MONITOR_INTERVAL_MS = 2000L;

    /**
     * Starting delay for sourceRetryRunnable once recovery has stopped; retryBackoffMs doubles it
     * for each recorded automatic attempt.
     */
    private static final long BACKOFF_BASE_MS = 60000L;

    /**
     * Upper bound for retryBackoffMs, reached from the fourth automatic attempt onward.
     */
    private static final long BACKOFF_MAX_MS = 600000L;

    /** 准备阶段超时。 */
    private static final long PREPARE_TIMEOUT_MS = 10000L;

    /** 两次自动恢复之间的最短间隔。 */
    private static final long RECOVERY_MIN_INTERVAL_MS = 2000L;

    /** 进度回跳超过多少毫秒算往回跳。 */
    private static final long BACK_JUMP_THRESHOLD_MS = 3000L;

    /** 回跳后原地重开的冷却时间。 */
    private static final long REOPEN_COOLDOWN_MS = 30000L;

    /** 加载遮罩至少显示的时间。 */
    private static final long LOADING_MIN_MS = 1000L;

    /** 设置提示已展示次数的持久化键名。 */
    private static final String PREF_SETTINGS_TIP_COUNT = "liveSettingsTipCount";

    /** 比赛线路起播超时。 */
    private static final long SPORTS_LINE_TIMEOUT_MS = 15000L;

    /** 比赛失败后自动回到普通频道的倒计时（秒）。 */
    private static final int FAIL_COUNTDOWN_SECONDS = 3;

    /**
     * Pending auto-hide timer from hideChannelNameDelayed; a new timer disposes the previous one,
     * and onBuffer cancels it.
     */
    Disposable channelNameDisposable;

    /**
     * Settings and controls overlay, created by a post from initViews after the first layout; many
     * paths null-check it because input can arrive before that post runs.
     */
    private PlayerControlOverlay playerOverlay;

    /**
     * Injected in onCreate before attachView; it loads the channel list, saves the last column and
     * channel, and fetches program lists through setLineIndex.
     */
    @Inject
    LiveChannelPresenter presenter;

    /**
     * One-second startup delay used when launched from the main screen; onDestroy disposes it so
     * the schedule load cannot fire after teardown.
     */
    Disposable startupDisposable;

    /**
     * Program list from the last accepted showSchedule; it is only valid for programChannelId, so
     * every reader compares that id with the current channel first.
     */
    private List<PreviewEntity> currentPrograms;

    /**
     * Shows "line x/y" with the channel name, set in onSourceCount; hidden again when buffering
     * starts and when playback begins.
     */
    ZuiMarqueeTextView channelSourceView;

    /**
     * RxBus registration for VisibilityEvent made in onCreate; the same object goes to
     * HideInfoSubscriber and is unregistered in onDestroy.
     */
    SubscriptionTracker<VisibilityEvent> channelEventSubscription;

    /**
     * Player view from the layout; it receives channel changes, source lists and track choices,
     * and reports back through this activity's PlayerCallback and ChannelListener methods.
     */
    ZuiVideoView videoView;

    /**
     * Gesture layer whose touch listener turns taps, long presses and swipes into panel, menu,
     * channel and audio-track actions.
     */
    ZuiView gestureView;

    /**
     * TV-mode info bar, attached on first use by showInfoOverlay, showing the channel title, logo
     * and program texts.
     */
    private LiveSubtitleBar infoBar;

    /**
     * Wall-clock time of the last accepted schedule; bars and menus request a new one when it is
     * older than 60 s.
     */
    private long lastProgramFetchTime;

    /**
     * Bar for channel and program info or sports match info, created on first show; the INFO and
     * BACK key handling checks whether it is showing.
     */
    private LiveInfoBar bottomBar;

    ChannelDialog channelDialog;

    /**
     * Created in the first onResume, started there and stopped in onPause.
     */
    private NoticeBanner noticeBanner;
    /**
     * Started in initDataLoad with uiHandler; its messages with what == 100 carry the speed text
     * that uiHandler stores in currentSpeed.
     */
    private NetworkSpeedMonitor speedMonitor;

    /**
     * HTTP lines of the current match. Non-null together with a sports item on currentChannel
     * means sports mode; resetSportsState sets it back to null.
     */
    private List<String> sportsLines;

    /**
     * Id of the channel that sportsLines belong to; sportsHandler uses it to tell a repeat request
     * for the same match from a new match.
     */
    private int sportsChannelId;

    Disposable hideInfoDisposable;

    /**
     * Animation view from the layout; initViews cancels it and removes it, and the BufferingView
     * takes its place.
     */
    LottieAnimationView loadingAnimation;

    /**
     * Guards updateVideoLayout so the size-change listener is added only once, although the method
     * runs again after every aspect change.
     */
    private boolean layoutListenerAdded;

    /**
     * Position within sportsPlan, not a line number; currentLineIndex maps it to the line, and
     * moving past the end means every attempt failed.
     */
    private int sportsLineIndex;

    /**
     * Hidden in initViews, but uiHandler still writes the loading label and speed into it.
     */
    ZuiTextView loadingText;

    /**
     * Counts reopen attempts for "p2p source error"; after 3 such errors, further ones are ignored
     * until playback starts, the channel changes or the user retries.
     */
    private int p2pErrorRetries;

    /**
     * True once the current sports line reached onEnd; the line timeout then does nothing, and
     * onPlaybackProblem retries the same line before moving on.
     */
    private boolean sportsLinePlaying;

    private long lineSwitchTime;

    /**
     * True while a requestChannelSources call is outstanding; recoverSource and
     * onSourceInvalidated do nothing until onChannelSources clears it.
     */
    private boolean sourceFetching;

    /**
     * Lets each sports line attempt report only one problem, so a burst of errors from one attempt
     * cannot skip several lines; tryCurrentLine clears it.
     */
    private boolean lineProblemReported;

    /**
     * Same-line retries inside the current one-minute window, counted only for a line that had
     * already played.
     */
    private int sportsRetryCount;

    BufferingView loadingOverlay;

    /**
     * Uptime at which the current one-minute same-line retry window opened; 0 forces a new window
     * on the first problem.
     */
    private long sportsRetryWindowStart;

    /**
     * Elapsed-realtime at which recovery began for lastShownChannelId; after RECOVERY_WINDOW_MS,
     * recovery stops and the no-signal message is shown.
     */
    private long recoveryWindowStart;

    /**
     * Seconds left on the sports failure overlay before goBackToStableChannel runs.
     */
    private int failCountdown;

    /**
     * Time of the last recovery step for the channel; 0 means none yet, so the first step is never
     * throttled.
     */
    private long lastRecoveryAttempt;

    /**
     * Last non-sports channel played before entering a match and the fallback of the failure
     * overlay; when it is null, the overlay offers no countdown.
     */
    private ChannelInfo lastStableChannel;

    /**
     * Stage of recoverSource once the lines are used up. 0: ask the backend for fresh sources. 1:
     * compare the address and possibly probe for no signal. 2: try another decoder.
     */
    private int recoveryStage;

    /**
     * Created on the first sports failure and reused afterwards; while it shows, its key handling
     * comes before the other handlers in dispatchKeyEvent.
     */
    private LiveErrorOverlay sportsFailDialog;

    /**
     * Source URL captured when fresh sources were requested; stage 1 compares against it to see
     * whether the backend supplied a different address.
     */
    private String recoverySourceUrl;

    /**
     * True when the pending source request came from a heartbeat (onSourceInvalidated) rather than
     * from recovery. onChannelSources then reopens only if the address changed or playback is
     * unhealthy.
     */
    private boolean sourceRefreshPending;

    /** 自动恢复已停止，等用户手动重试。 */
    private boolean recoveryStopped;

    /** 服务器上这个台没有数据。 */
    private boolean noSignal;

    ZuiImageView fullscreenStatusIcon;

    /**
     * Prevents a second probe thread while one is running; cleared on the main thread in
     * onNoSignalChecked.
     */
    private boolean noSignalCheckRunning;

    View channelNameContainer;

    /**
     * Automatic retries made after recovery stopped; retryBackoffMs reads it, and resetSourceState
     * sets it back to 0.
     */
    private int recoveryAttempts;

    /**
     * Lets playbackMonitorRunnable check progress; set in onEnd, cleared while buffering and while
     * a stall or back-jump recovery runs.
     */
    private boolean playbackMonitorActive;

    /**
     * True once the position has moved forward since the last buffering; stall and back-jump
     * checks wait for it, so a slow first frame is not taken for a stall.
     */
    private boolean playbackAdvanced;

    /**
     * Uptime at which the position last changed; the same position 10 s later counts as a stall.
     */
    private long stallCheckTime;

    /**
     * Uptime of the last in-place reopen after a backward jump; within REOPEN_COOLDOWN_MS, a new
     * jump is only logged.
     */
    private long lastBackJumpTime;

    /**
     * Collects digits typed on the remote; cleared after submitNumberInput and when the channel
     * panel opens.
     */
    GonTextView channelNumberView;

    /**
     * Timer armed in onBuffer; if it completes before onEnd disposes it, recovery runs with the
     * reason "prepareTimeout".
     */
    Disposable prepareTimeoutDisposable;

    /**
     * Channel columns delivered by showLines; null until loaded, and most channel actions return
     * early while it is null.
     */
    List<ColumnEntity> channelGroups;

    /**
     * Uptime at which the loading overlay appeared for a channel change; onEnd keeps the overlay
     * up until LOADING_MIN_MS has passed from this time, and 0 lets it hide at once.
     */
    private long loadingShownTime;

    /**
     * Channel being played or requested; delayed callbacks capture it and compare it with this
     * field afterwards, which drops stale work after a channel change.
     */
    ChannelInfo currentChannel;

    LiveSource currentSource;

    /**
     * Number of source lines (or sports lines) for the current channel; recoverSource moves to the
     * next line while currentLineNo is below it.
     */
    int lineCount;

    /**
     * Two-second timer after the last digit; each new digit restarts it, and when it completes,
     * submitNumberInput runs.
     */
    Disposable numberInputDisposable;

    ZuiMarqueeTextView channelNameView;

    /**
     * Set by a long press of OK or ENTER, so that the release does not also open the channel
     * panel; dispatchKeyEvent swallows these keys until the release arrives.
     */
    private boolean centerKeyHeld;

    /**
     * Last speed text from the speed monitor; formatSpeed turns it into a tag for the info bars.
     */
    String currentSpeed;

    private ExitDialog exitDialog;

    /**
     * Makes the EXTRA_SHOW_CHANNELS auto-open happen only once, although restoreLastChannel runs
     * on every channel list load.
     */
    private boolean channelListShownOnStart;

    ZuiTextView trackInfoView;

    /**
     * Uptime of the last audio-track switch; for 3 s after it, clampAudioTrack trusts
     * pendingAudioTrack over the track the player reports.
     */
    private long trackChangeTime;

    private LiveBadgeView trackSubtitleHelper;

    /**
     * Lets the subtitle toast show once per playback start; onBuffer clears it.
     */
    private boolean subtitleHintShown;

    GonTextView trackTipView;

    private AlertDialog subtitleDialog;

    ZuiTextView audioHintView;

    private TextView settingsButton;

    private ScreenLockController screenLockController;

    private TextView settingsHintView;

    Disposable trackInfoDisposable;

    /**
     * Limits showSettingsTipIfNeeded to one call per activity instance; a persisted counter limits
     * it across launches.
     */
    private boolean settingsTipShown;

    /**
     * Loading labels filled in onCreate: [0] empty, [1] "switching channel", [2] "switching line",
     * which onSourceCount follows with x/y.
     */
    String[] streamLabels = new String[3];

    /**
     * Label written into loadingText together with the speed; onChannelPlay and decoder changes
     * set the channel label, and onSourceCount sets the line label.
     */
    String currentTrackLabel = streamLabels[0];

    /**
     * 1-based current source line; reset to 1 on channel change, manual retry and every newly
     * applied source list.
     */
    int currentLineNo = 1;

    /**
     * 0-based audio track as this activity sees it; clampAudioTrack keeps it inside the player's
     * track list.
     */
    int currentAudioTrack = 0;

    /**
     * True once the first onEnd of a playback has set up track info; onBuffer and onRelease clear
     * it, so the next start repeats the setup.
     */
    boolean channelInfoShown = false;

    long lastActionTime = 0L;

    /**
     * Main-thread handler that runs every delayed Runnable of this activity and receives the speed
     * messages; onStop clears all of its work when the activity is finishing.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 100 is the speed report, and its obj is the display text; the loading text
            // only changes while a label is set.
            if (message.what == 100) {
                currentSpeed = message.obj.toString();
                if (!TextUtils.isEmpty(currentTrackLabel)) {
                    loadingText.setText(currentTrackLabel + "(" + currentSpeed + ")");
                }
            }
            super.handleMessage(message);
        }
    };

    /**
     * Channel for which onEnd last scheduled the bottom bar, so buffering again on the same
     * channel does not pop the bar up again.
     */
    private int lastBarChannelId = -1;

    /**
     * Posted by onEnd after the loading overlay hides; it does nothing while the channel panel or
     * the overlay is showing, so the bars never stack.
     */
    private final Runnable showBottomBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                if ((channelDialog == null || !channelDialog.isShowing())
                        && (playerOverlay == null || !playerOverlay.isShowing())) {
                    showBottomBar();
                }
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause; when the P2P process is started again, the
     * current channel is reopened, but only for a p2p source.
     */
    private final P2pManager.P2pCallback p2pStateListener = new P2pManager.P2pCallback() {
        @Override
        public void onP2pBack() {
            if (isFinishing() || currentChannel == null || videoView == null) {
                return;
            }
            String sourceUrl = videoView.getSourceUrl();
            if (sourceUrl != null && sourceUrl.startsWith("p2p")) {
                XLog.warn(TAG, "[P2P] 进程重新拉起，重新打开当前频道 " + currentChannel.getId());
                // Clearing the recovery state first makes the reopen start a new recovery window
                // instead of continuing the old failure count.
                resetSourceState();
                videoView.onChannelChanged(currentChannel);
            }
        }
    };

    /**
     * Reopens the current channel. Posted 2 s after a "p2p source error"; channel changes and
     * manual retries cancel it.
     */
    private final Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentChannel != null && !isFinishing()) {
                videoView.onChannelChanged(currentChannel);
            }
        }
    };

    /**
     * Every URL_REFRESH_MS (30 min), asks the presenter for fresh channel URLs and patches them
     * into the loaded groups. It reschedules itself; showLines restarts it and onDestroy removes
     * it.
     */
    private final Runnable p2pRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            // Registering the callback triggers the fetch; an empty result leaves the URLs
            // unchanged.
            presenter.setProgramCallback(new LiveContract.ProgramCallback() {
                @Override
                public void onEmpty() {
                }

                @Override
                public void onLoaded(Map<Integer, String> freshUrls) {
                    updateChannelUrls(freshUrls);
                }
            });
            uiHandler.postDelayed(this, URL_REFRESH_MS);
        }
    };

    /**
     * Channel that the recovery state belongs to. -1 after resetSourceState, so the next
     * recoverSource opens a new window; onKeyUp checks it before offering a manual retry.
     */
    private int lastShownChannelId = -1;

    private final Runnable sourceRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (recoveryStopped && currentChannel != null && !isFinishing()) {
                recoveryAttempts++;
                XLog.info(TAG, "[源恢复] 自动重试（第 " + recoveryAttempts + " 次）: channel=" + currentChannel.getId());
                currentLineNo = 1;
                switchSource(currentChannel);
            }
        }
    };

    /**
     * Last position seen by the monitor; -1 means no sample yet, so the next tick only records a
     * position.
     */
    private long lastPlayPosition = -1L;

    /**
     * Position at which a stall was detected; onChannelSources uses it to see whether playback
     * resumed while fresh sources were fetched. -1 when no stall is pending.
     */
    private long pendingResumePosition = -1L;

    /** 定时检查播放进度：卡住换源，往回跳原地重开。 */
    private final Runnable playbackMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            long uptimeMillis = SystemClock.uptimeMillis();
            if (playbackMonitorActive && videoView != null && currentChannel != null) {
                long currentPosition = videoView.getCurrentPosition();
                // Backward jump: the last sample was 120000 ms and the current one is 115000 ms, a
                // 5000 ms drop, more than 3000. Sports channels are left out because line handling
                // covers them.
                if (playbackAdvanced && lastPlayPosition >= 0L && currentPosition >= 0L
                        && lastPlayPosition - currentPosition > BACK_JUMP_THRESHOLD_MS && !inSportsMode()) {
                    onBackJump(lastPlayPosition, currentPosition);
                    // Monitoring goes on after a back jump; onBackJump cleared lastPlayPosition,
                    // so the next tick samples again from scratch.
                    uiHandler.postDelayed(this, MONITOR_INTERVAL_MS);
                    return;
                }
                // With a 2 s tick, about five equal samples after the last change are needed, and
                // only once playback has advanced since buffering.
                if (lastPlayPosition >= 0L && currentPosition == lastPlayPosition) {
                    if (playbackAdvanced && uptimeMillis - stallCheckTime >= 10000L) {
                        XLog.warn(TAG, "[源恢复] 播放中卡住 " + (uptimeMillis - stallCheckTime)
                                + "ms，换源: channel=" + currentChannel.getId());
                        // The clock restarts, monitoring pauses and the frozen position is kept,
                        // so onChannelSources can tell whether playback moved on meanwhile.
                        stallCheckTime = uptimeMillis;
                        playbackMonitorActive = false;
                        pendingResumePosition = currentPosition;
                        recoverSource("stall");
                    }
                } else {
                    // A forward move marks playbackAdvanced; a backward move of up to 3 s simply
                    // becomes the new reference.
                    if (lastPlayPosition >= 0L && currentPosition > lastPlayPosition) {
                        playbackAdvanced = true;
                    }
                    lastPlayPosition = currentPosition;
                    stallCheckTime = uptimeMillis;
                }
            }
            // Reschedules itself on every path, even while inactive, until onPause removes it.
            uiHandler.postDelayed(this, MONITOR_INTERVAL_MS);
        }
    };

    /**
     * Last channel saved as the feedback target, so onEnd does not save the same channel again on
     * every start.
     */
    private int lastShownPlayer = Integer.MIN_VALUE;

    /**
     * Hides the loading overlay, either at once or after the minimum display time computed in
     * onEnd.
     */
    private final Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.hide();
            }
        }
    };

    /**
     * Column the channel panel highlights; restored from the presenter, or 0 for the default
     * first-column pick and for number entry.
     */
    int currentColumnId = -1;

    /**
     * Channel id the panel highlights, kept next to currentChannel for
     * ChannelDialog.setChannelCode.
     */
    int currentChannelId2 = -1;

    /**
     * Track just requested from the player, or -1; it guards against the player briefly reporting
     * the previous track.
     */
    private int pendingAudioTrack = -1;

    /**
     * Hides the settings hint 8 s after it appears, unless the channel panel is open.
     */
    private final Runnable hideSettingsHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (settingsHintView != null && (channelDialog == null || !channelDialog.isShowing())) {
                settingsHintView.setVisibility(View.GONE);
            }
        }
    };

    /** currentPrograms 对应的频道 id。 */
    private int programChannelId = -1;

    /**
     * Channel whose schedule was last requested; showSchedule drops results that arrive after the
     * user switched away.
     */
    private int requestedChannelId = -1;

    /**
     * Decoder types already tried for decoderChannelValue; tryNextDecoder picks the first
     * PLAYER_TYPES entry not listed here.
     */
    private final List<Integer> triedDecoders = new ArrayList<>();

    /**
     * Channel that triedDecoders belongs to; any other channel clears the list.
     */
    private int decoderChannelValue = -1;

    /**
     * Refreshes sports data when the screen resumes and every 5 minutes afterwards. It first
     * removes its own pending copy, so posts never stack; when a refresh finishes with the panel
     * open, the panel's focus is applied again.
     */
    private final Runnable scheduleRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.removeCallbacks(this);
            if (isFinishing()) {
                return;
            }
            LiveSportsHelper.refresh(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && channelDialog != null && channelDialog.isShowing()) {
                        channelDialog.postFocusTask();
                    }
                }
            });
            uiHandler.postDelayed(this, 300000L);
        }
    };

    /** 比赛线路尝试计划：[线路下标, 临时解码器（-1 表示不改）]。 */
    private final List<int[]> sportsPlan = new ArrayList<>();

    /**
     * Called by the video view for sports channels. If the same match is asked for again with
     * lines already loaded, it restarts from the current line; otherwise it loads the lines of the
     * channel. Any throwable ends in the failure overlay.
     */
    private final ZuiVideoView.SportHandler sportsHandler = new ZuiVideoView.SportHandler() {
        @Override
        public void handleChannel(ChannelInfo channel) {
            try {
                // The identity check against currentChannel means that a new entity for the same
                // id still reloads its lines.
                if (sportsLines != null && channel != null && channel.getId() == sportsChannelId
                        && channel == currentChannel) {
                    cancelSportsCountdown();
                    buildSportsPlan(currentLineIndex());
                    tryCurrentLine();
                    return;
                }
                openSportsChannel(channel);
            } catch (Throwable t) {
                LiveSportsHelper.reportError("play", t);
                showPlayFailure();
            }
        }
    };

    /**
     * Posted with a short delay by line switching and same-line retries, so the previous attempt
     * can wind down first.
     */
    private final Runnable sportsNextLineRunnable = new Runnable() {
        @Override
        public void run() {
            tryCurrentLine();
        }
    };

    /**
     * Fires SPORTS_LINE_TIMEOUT_MS after a line starts; a line that has not reached onEnd by then
     * counts as failed.
     */
    private final Runnable sportsTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (inSportsMode() && !sportsLinePlaying) {
                switchToNextLineOrFail("timeout");
            }
        }
    };

    /**
     * Ticks once per second while the failure overlay shows: 3, 2, 1, then back to the stable
     * channel. Leaving sports mode stops it.
     */
    private final Runnable sportsCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (sportsFailDialog != null && sportsFailDialog.isShowing() && !isFinishing()) {
                if (!inSportsMode()) {
                    cancelSportsCountdown();
                    return;
                }
                failCountdown--;
                if (failCountdown <= 0) {
                    goBackToStableChannel();
                    return;
                }
                sportsFailDialog.setMessage(buildSportsFailMessage(
                        sportsLines == null ? 0 : sportsLines.size(), true));
                uiHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Falls back to the video view's id while no channel entity is set.
     */
    private int currentChannelId() {
        if (currentChannel != null) {
            return currentChannel.getId();
        }
        return videoView.getCurrentChannelId();
    }

    /**
     * Opens the settings overlay after closing the channel panel and bottom bar, and re-requests
     * the program list when it belongs to another channel or is over 60 s old. Does nothing until
     * the overlay exists.
     */
    private void toggleChannelMenu() {
        if (playerOverlay == null) {
            return;
        }
        cancelHideChannelDialog();
        if (channelDialog != null && channelDialog.isShowing()) {
            channelDialog.dismiss();
        }
        showTrackBadge();
        channelNameContainer.setVisibility(View.GONE);
        refreshOverlayInfo();
        playerOverlay.showSettingsControls();
        int channelId = currentChannelId();
        if (currentChannel != null && channelId >= 0
                && (channelId != programChannelId || System.currentTimeMillis() - lastProgramFetchTime > 60000L)) {
            requestedChannelId = channelId;
            presenter.setLineIndex(channelId);
        }
    }

    private int currentLineIndex() {
        return sportsLineIndex >= 0 && sportsLineIndex < sportsPlan.size() ? sportsPlan.get(sportsLineIndex)[0] : 0;
    }

    /**
     * Skipped on phones and in TV mode. Otherwise it shows the first-run tip up to
     * MAX_SETTINGS_TIP_COUNT times across launches, increasing the stored count before showing.
     */
    private void showSettingsTipIfNeeded() {
        if (FairyApplication.isPhone() || isTvMode()) {
            return;
        }
        int shown = SpUtils.getInstance().getIntOr(PREF_SETTINGS_TIP_COUNT, 0);
        if (shown >= MAX_SETTINGS_TIP_COUNT) {
            return;
        }
        // updateSettingsHint sets the generic hint text, so the tip's own text has to be set after
        // this call.
        SpUtils.getInstance().putInt(PREF_SETTINGS_TIP_COUNT, shown + 1);
        updateSettingsHint(true);
        settingsHintView.setText(R.string.live_settings_tip_first);
        uiHandler.postDelayed(hideSettingsHintRunnable, 8000L);
    }

    /**
     * PLAYER_TYPES[0] is labelled hardware, [1] software, and any other value system.
     */
    private String decoderLabel(int type) {
        int[] types = LivePlayerSettings.PLAYER_TYPES;
        return getString(type == types[0] ? R.string.dialog_player_type_hard
                : (type == types[1] ? R.string.dialog_player_type_soft
                : R.string.dialog_player_type_system)).trim();
    }

    /**
     * Keeps the loading overlay up with a message: a detected router proxy comes before no signal,
     * which comes before "source unavailable". The toast is shown only when report is true, and
     * the automatic retry is always rescheduled with the current back-off.
     */
    private void showNoSignal(boolean report) {
        uiHandler.removeCallbacks(hideLoadingRunnable);
        loadingOverlay.setVisibility(View.VISIBLE);
        boolean tv = DeviceModeUtil.isTv(this);
        boolean detected = RouterProxy.detected();
        loadingOverlay.setSlowMessage(getString(detected ? R.string.live_router_proxy
                : noSignal
                ? (tv ? R.string.live_no_signal_tv : R.string.live_no_signal_phone)
                : (tv ? R.string.live_source_unavailable_retry_tv : R.string.live_source_unavailable_retry_phone)));
        if (report) {
            ToastCompat.makeToast(getApplicationContext(),
                    detected ? R.string.live_router_proxy_long
                            : noSignal ? R.string.live_no_signal : R.string.live_source_unavailable,
                    Toast.LENGTH_LONG).show();
        }
        uiHandler.removeCallbacks(sourceRetryRunnable);
        uiHandler.postDelayed(sourceRetryRunnable, retryBackoffMs());
    }

    /**
     * Moves to stage 2. If no untried decoder is left, or auto decode is off, fresh sources are
     * requested again, which puts the stage back to 1.
     */
    private void tryUnusedStageDecoder(ChannelInfo channel) {
        recoveryStage = 2;
        if (!tryNextDecoder()) {
            switchSource(channel);
        }
    }

    /**
     * Ends a sports attempt: it cancels the line timers, stops the player and the prepare timeout,
     * and hides loading and the channel panel before showing the overlay. A countdown back to
     * lastStableChannel starts only when such a channel exists.
     */
    private void showPlayFailure() {
        uiHandler.removeCallbacks(sportsTimeoutRunnable);
        uiHandler.removeCallbacks(sportsNextLineRunnable);
        uiHandler.removeCallbacks(sportsCountdownRunnable);
        // Throwables from stopping are ignored, so the overlay still appears.
        try {
            videoView.stop();
        } catch (Throwable ignored) {
        }
        if (prepareTimeoutDisposable != null) {
            prepareTimeoutDisposable.dispose();
            prepareTimeoutDisposable = null;
        }
        uiHandler.removeCallbacks(hideLoadingRunnable);
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
        cancelHideChannelDialog();
        if (channelDialog != null && channelDialog.isShowing()) {
            channelDialog.dismiss();
        }
        if (sportsFailDialog == null) {
            sportsFailDialog = LiveErrorOverlay.show(this, new LiveErrorOverlay.ErrorActionListener() {
                @Override
                public void onBack() {
                    goBackToStableChannel();
                }

                @Override
                public void onRetry() {
                    // Retry opens the same match again from its first line, with fresh lines and
                    // retry counters.
                    cancelSportsCountdown();
                    if (inSportsMode()) {
                        ChannelInfo again = currentChannel;
                        sportsLines = null;
                        openSportsChannel(again);
                    }
                }
            });
        }
        // Without a stable channel, the overlay is shown without a fallback and no countdown
        // starts.
        boolean fallback = lastStableChannel != null;
        int total = sportsLines != null ? sportsLines.size() : 0;
        failCountdown = FAIL_COUNTDOWN_SECONDS;
        sportsFailDialog.present(getString(R.string.live_sports_fail_title),
                buildSportsFailMessage(total, fallback), fallback);
        if (fallback) {
            uiHandler.postDelayed(sportsCountdownRunnable, 1000L);
        }
    }

    private static void disposeQuietly(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Builds the match bar: league, titles, minutes since kick-off (left empty when negative), the
     * next match, and tags with the line label first. Throwables are reported, not rethrown, so a
     * bad match entry cannot break the playback callbacks.
     */
    private void updateSportsBar() {
        try {
            LiveSportsHelper.SportsItem sports = LiveSportsHelper.extractItem(currentChannel);
            if (sports == null) {
                return;
            }
            if (bottomBar == null) {
                bottomBar = LiveInfoBar.show(this);
            }
            TopicRepository.LiveMatch now = sports.topic;
            int min = LiveSportsHelper.minutesSinceStart(now);
            TopicRepository.LiveMatch next = LiveSportsHelper.findNextTopic(now);
            String nextText = next == null ? null : getString(R.string.live_sports_next,
                    LiveSportsHelper.formatTime(next.startTime), LiveSportsHelper.matchTitle(next));
            List<String> tags = new ArrayList<>();
            if (sportsLines != null && !sportsLines.isEmpty()) {
                tags.add(buildLineLabel());
            }
            tags.addAll(buildInfoTags());
            bottomBar.showSportsMatch(now.league, now.getTitle(),
                    LiveSportsHelper.matchTitle(now),
                    min >= 0 ? getString(R.string.live_sports_elapsed, min) : "",
                    nextText, tags);
        } catch (Throwable t) {
            LiveSportsHelper.reportError("bar", t);
        }
    }

    /**
     * TV-mode up/down. Ordinary columns (type 0, code not SP) are flattened into one list,
     * dropping ids ≤ 0 and duplicates (the first column wins), sorted with ChannelInfo as
     * comparator, then stepped with wrap-around.
     */
    private void switchChannelByStep(int delta) {
        if (channelGroups == null) {
            return;
        }
        List<ChannelInfo> all = new ArrayList<>();
        Map<Integer, Integer> columnIdOf = new HashMap<>();
        for (ColumnEntity group : channelGroups) {
            if (group == null || group.getType() != 0) {
                continue;
            }
            if ("SP".equalsIgnoreCase(group.getCode()) || group.getTreeList() == null) {
                continue;
            }
            for (ChannelInfo c : group.getTreeList()) {
                if (c == null || c.getId() <= 0) {
                    continue;
                }
                // A channel listed in several columns is kept once, under the first column that
                // has it.
                if (columnIdOf.containsKey(c.getId())) {
                    continue;
                }
                columnIdOf.put(c.getId(), group.getId());
                all.add(c);
            }
        }
        int size = all.size();
        if (size == 0) {
            return;
        }
        // ChannelInfo itself serves as the Comparator that orders the flattened list.
        Collections.sort(all, new ChannelInfo());
        int currentId = currentChannelId();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (all.get(i).getId() == currentId) {
                index = i;
                break;
            }
        }
        int targetIndex;
        // Example: current sort 15, list sorts 10, 12, 20. Delta +1 picks 20; delta -1 keeps the
        // last lower entry in list order, 12. Without a match it wraps to the first or last entry.
        if (index < 0) {
            // 当前频道不在列表里时，按频道号找相邻的频道。
            int currentSort = currentChannel == null ? 0 : currentChannel.getSort();
            targetIndex = (delta > 0) ? 0 : size - 1;
            for (int i = 0; i < size; i++) {
                int sort = all.get(i).getSort();
                if (delta > 0 && sort > currentSort) {
                    targetIndex = i;
                    break;
                }
                if (delta < 0 && sort < currentSort) {
                    targetIndex = i;
                }
            }
        } else {
            // Double modulo keeps the index non-negative: index 0, delta -1, size 10 gives (-1 %
            // 10 + 10) % 10 = 9.
            targetIndex = ((index + delta) % size + size) % size;
        }
        ChannelInfo next = all.get(targetIndex);
        // Saving the column of the target channel lets the panel and later restores find it in
        // that column.
        Integer column = columnIdOf.get(next.getId());
        if (column != null) {
            presenter.saveColumn(column);
        }
        onChannelPlay(next, false);
    }

    private void showSubtitleHint() {
        List<String> names = videoView.getSubtitleTrackNames();
        if (names.isEmpty()) {
            return;
        }
        int selected = videoView.getSelectedSubtitleTrack();
        String how = getString(FairyApplication.isPhone() ? R.string.live_subtitle_how_phone
                : R.string.live_subtitle_how_tv);
        // The selected index is -1 when subtitles are off, which selects the "off" wording.
        String hint = selected >= 0 && selected < names.size()
                ? getString(R.string.live_subtitle_hint_on, names.get(selected), how)
                : getString(R.string.live_subtitle_hint_off, how);
        ToastCompat.makeToast(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the panel on first use and cycles it through show and dismiss once, so callers can
     * move its selection without the panel staying on screen.
     */
    private void ensureChannelDialog() {
        if (channelDialog == null) {
            channelDialog = createChannelDialog();
            channelDialog.show();
            channelDialog.dismiss();
        }
    }

    private void showSubtitleMenu() {
        List<String> names = videoView.getSubtitleTrackNames();
        if (names.isEmpty()) {
            ToastCompat.makeToast(getApplicationContext(), R.string.live_subtitle_none, Toast.LENGTH_SHORT).show();
            return;
        }
        if (subtitleDialog != null && subtitleDialog.isShowing()) {
            return;
        }
        // Entry 0 is "off", so list positions are track index + 1: a selection of -1 maps to 0,
        // and onSubtitleSelected subtracts 1 again.
        String[] items = new String[names.size() + 1];
        items[0] = getString(R.string.live_subtitle_off);
        for (int i = 0; i < names.size(); i++) {
            items[i + 1] = names.get(i);
        }
        int checked = videoView.getSelectedSubtitleTrack() + 1;
        subtitleDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle(R.string.live_subtitle_title)
                .setSingleChoiceItems(items, checked, this::onSubtitleSelected)
                .create();
        subtitleDialog.show();
    }

    /**
     * Shown at either end of the track list; the label stays on the current track and hides after
     * 3 s.
     */
    private void showTrackEdgeTip(int stringRes) {
        trackInfoView.setVisibility(View.VISIBLE);
        trackInfoView.setText(audioTrackLabel(currentAudioTrack));
        trackTipView.setText(getString(stringRes));
        closeTrackInfoView();
    }

    /**
     * Chooses the starting channel: the saved column and channel pair; else the saved id in any
     * ordinary column; else the first channel of the first group, which is then saved. Returns
     * without playing when there are no groups or that first list is empty.
     */
    private void restoreLastChannel() {
        if (channelGroups == null || channelGroups.size() == 0) {
            return;
        }
        currentColumnId = presenter.getColumnId();
        currentChannelId2 = presenter.getChannelId();
        XLog.info("xrequest", "getLastChannel requestGetLastColunmId:" + currentColumnId + "，requestGetLastChannelId:" + currentChannelId2);
        currentChannel = null;
        if (currentColumnId >= 0) {
            ChannelInfo found = null;
            for (int i = 0; channelGroups.size() > i; i++) {
                if (channelGroups.get(i).getId() == currentColumnId && channelGroups.get(i).getTreeList() != null) {
                    List<ChannelInfo> childlist = channelGroups.get(i).getTreeList();
                    for (int j = 0; childlist.size() > j; j++) {
                        if (childlist.get(j).getId() == currentChannelId2) {
                            currentChannel = childlist.get(j);
                            found = currentChannel;
                            break;
                        }
                    }
                }
                if (found != null) {
                    break;
                }
            }
        }
        // Also updates currentColumnId, so the panel highlights the column where the channel was
        // actually found.
        if (currentChannel == null && currentChannelId2 > 0) {
            // 记录的栏目里没找到，按频道 id 在所有普通栏目里找。
            for (ColumnEntity group : channelGroups) {
                if (group == null || group.getTreeList() == null || group.getType() != 0) {
                    continue;
                }
                for (ChannelInfo chan : group.getTreeList()) {
                    if (chan != null && chan.getId() == currentChannelId2) {
                        currentChannel = chan;
                        currentColumnId = group.getId();
                        break;
                    }
                }
                if (currentChannel != null) {
                    break;
                }
            }
            XLog.info("xrequest", "getLastChannel fallback found:" + (currentChannel != null) + " column:" + currentColumnId);
        }
        // Only reached when the saved id is ≤ 0 or missing from every ordinary column.
        if (currentChannel == null) {
            // default select the first channel
            List<ChannelInfo> childlist = channelGroups.get(0).getTreeList();
            if (childlist == null || childlist.size() == 0) {
                return;
            }
            currentColumnId = 0;
            currentChannel = childlist.get(0);
            currentChannelId2 = currentChannel.getId();
            presenter.saveChannel(currentChannel.getId());
            XLog.info("LiveDebug", "onRequestChannelList  ChannelEntity:" + currentChannel);
        }
        videoView.onChannelChanged(currentChannel);
        // Virtual channels are kept out of the recent list.
        if (!currentChannel.virtual) {
            RecentChannels.addRecentChannel(currentChannel.getId());
        }
        // 启动参数要求时，首次自动弹出频道列表。
        if (!channelListShownOnStart && getIntent() != null && !isTvMode()
                && getIntent().getBooleanExtra(EXTRA_SHOW_CHANNELS, false)) {
            channelListShownOnStart = true;
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && (channelDialog == null || !channelDialog.isShowing())) {
                        showChannelDialogTimed(CHANNEL_DIALOG_TIMEOUT_MS);
                    }
                }
            }, 600L);
        }
    }

    /**
     * A single-track stream leaves the label as it is.
     */
    private void refreshTrackInfo() {
        if (videoView.trackInfo.size() > 1) {
            trackInfoView.setText(audioTrackLabel(currentAudioTrack));
            trackInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The larger axis decides. Vertical beyond the threshold moves the panel selection (up =
     * next); horizontal switches audio (left = next). Example with a 120 px threshold: dx 30, dy
     * -200 selects the next channel.
     */
    private void handleSwipe(float dx, float dy, float threshold) {
        if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > threshold) {
            if (channelGroups == null) {
                return;
            }
            ensureChannelDialog();
            if (dy < 0) {
                channelDialog.selectNextChannel();
            } else {
                channelDialog.selectPreviousChannel();
            }
        } else if (Math.abs(dx) > threshold) {
            if (!hasMultipleAudioTracks()) {
                showToast(getString(R.string.track_single_tip));
                return;
            }
            if (dx < 0) {
                nextAudioTrack();
            } else {
                prevAudioTrack();
            }
        }
    }

    /**
     * Reads the first number of the monitor text as KB/s: "850 KB/s" gives "850 KB/s", and "2048"
     * gives "2.0 MB/s". Empty, non-positive or unparseable text gives null, so no tag is added.
     */
    private static String formatSpeed(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            float value = Float.parseFloat(raw.trim().split("\\s+")[0]);
            if (value <= 0f) {
                return null;
            }
            if (value >= 1024f) {
                return String.format(Locale.US, "%.1f MB/s", value / 1024f);
            }
            return String.format(Locale.US, "%d KB/s", (int) value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Fetches the track list first when it is still empty; two or more tracks count as multiple.
     */
    private boolean hasMultipleAudioTracks() {
        if (videoView == null) {
            return false;
        }
        if (videoView.trackInfo.size() == 0) {
            videoView.getTrackInfo();
        }
        return videoView.trackInfo.size() >= 2;
    }

    /**
     * Counts below 1 are shown as 1 in both messages.
     */
    private String buildSportsFailMessage(int total, boolean fallback) {
        return fallback
                ? getString(R.string.live_sports_fail_msg,
                Math.max(1, total), Math.max(1, failCountdown))
                : getString(R.string.live_sports_fail_msg_stay, Math.max(1, total));
    }

    /**
     * Cancels the pending bottom-bar pop-up and hides the bar if it exists; the panel itself is
     * left alone.
     */
    private void cancelHideChannelDialog() {
        uiHandler.removeCallbacks(showBottomBarRunnable);
        if (bottomBar != null) {
            bottomBar.hide(false);
        }
    }

    /**
     * Sports-only failure handling. "prepareTimeout" is left to sportsTimeoutRunnable, and once
     * the overlay shows, or this attempt has already reported, later reports are dropped.
     */
    private void onPlaybackProblem(String reason) {
        if ("prepareTimeout".equals(reason) || isFinishing()) {
            return;
        }
        if (sportsFailDialog != null && sportsFailDialog.isShowing()) {
            return;
        }
        if (lineProblemReported) {
            return;
        }
        lineProblemReported = true;
        XLog.warn(TAG, "[比赛] 出问题 " + reason + " 线路 " + (currentLineIndex() + 1));
        long now = SystemClock.uptimeMillis();
        boolean playing = sportsLinePlaying;
        // Example: a line that had played fails at 0 s and again at 30 s, giving two same-line
        // retries; a third failure within the minute moves to the next line. After a minute
        // without failures the count starts over.
        if (playing && now - sportsRetryWindowStart > 60000L) {
            sportsRetryWindowStart = now;
            sportsRetryCount = 0;
        }
        // 已经播起来过的线路，一分钟内先原线路重试两次。
        if (playing && ++sportsRetryCount <= 2) {
            // Rebuilding the plan from the current line retries it 800 ms later and keeps the
            // remaining lines as fallbacks.
            buildSportsPlan(currentLineIndex());
            lineSwitchTime = SystemClock.uptimeMillis();
            uiHandler.removeCallbacks(sportsNextLineRunnable);
            uiHandler.postDelayed(sportsNextLineRunnable, 800L);
            return;
        }
        switchToNextLineOrFail(reason);
    }

    private void cancelSportsCountdown() {
        uiHandler.removeCallbacks(sportsCountdownRunnable);
        if (sportsFailDialog != null) {
            sportsFailDialog.hide();
        }
    }

    /**
     * Only acts in sports mode. The panel may return its own entry for the saved channel,
     * otherwise lastStableChannel is used; a sports channel is never chosen as the target.
     */
    private void goBackToStableChannel() {
        cancelSportsCountdown();
        if (!inSportsMode()) {
            return;
        }
        ChannelInfo back = null;
        try {
            if (channelDialog != null) {
                back = channelDialog.restoreSavedChannel(lastStableChannel);
            }
        } catch (Throwable t) {
            LiveSportsHelper.reportError("goBack", t);
        }
        if (back == null) {
            back = lastStableChannel;
        }
        if (back != null && !LiveSportsHelper.hasItem(back)) {
            XLog.info(TAG, "[比赛] 放不了，回到 " + back.getLocalizedName());
            onChannelPlay(back, false);
        }
    }

    /**
     * Tags for the info bars: resolution class, decoder, speed, multiple audio tracks and
     * favourite, in that order.
     */
    private List<String> buildInfoTags() {
        List<String> tags = new ArrayList<>();
        // 分辨率取短边。
        try {
            int vw = videoView.getVideoWidth();
            int vh = videoView.getVideoHeight();
            // The shorter side decides: 1920x1080 gives 1080, so "1080P"; 3840x2160 gives "4K".
            // When one side is 0 the other is used, so 0x576 gives "576P".
            int tall = Math.min(vw, vh) > 0 ? Math.min(vw, vh) : Math.max(vw, vh);
            if (tall >= 2000) {
                tags.add("4K");
            } else if (tall >= 1400) {
                tags.add("2K");
            } else if (tall >= 1000) {
                tags.add("1080P");
            } else if (tall >= 700) {
                tags.add("720P");
            } else if (tall > 0) {
                tags.add(tall + "P");
            }
        } catch (Throwable ignored) {
        }
        int p = LivePlayerSettings.getPlayerType(currentChannelId());
        int[] types = LivePlayerSettings.PLAYER_TYPES;
        tags.add(getString(p == types[0] ? R.string.livebar_hard
                : (p == types[1] ? R.string.livebar_soft : R.string.livebar_system)));
        String speed = formatSpeed(currentSpeed);
        if (speed != null) {
            tags.add(speed);
        }
        if (hasMultipleAudioTracks()) {
            tags.add(getString(R.string.livebar_multi_audio));
        }
        if (currentChannel != null && LocalFavorites.isFavorite(currentChannel.getId())) {
            tags.add(getString(R.string.livebar_fav));
        }
        return tags;
    }

    /**
     * "line x/y" while a match has lines, otherwise the generic live label.
     */
    private String buildLineLabel() {
        int total = sportsLines == null ? 0 : sportsLines.size();
        if (total > 0) {
            return getString(R.string.live_sports_line_tag, currentLineIndex() + 1, total);
        }
        return getString(R.string.buffer_live);
    }

    /**
     * Starts the speed monitor and loads the schedule. When launched from the main screen, startup
     * helpers are initialized first and the load waits one second.
     */
    private void initDataLoad() {
        (speedMonitor = new NetworkSpeedMonitor(this, uiHandler)).start();
        if (isJumpFromMain()) {
            LiveStartupHelper.initialize(this);
            io.reactivex.Observable.timer(1L, TimeUnit.SECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    startupDisposable = d;
                }

                @Override
                public void onComplete() {
                    presenter.loadSchedule(LiveActivity.this);
                }
            });
        } else {
            presenter.loadSchedule(this);
        }
    }

    /**
     * Moves on through the plan. A toast appears only when the line really changes; the final
     * software-decode entry repeats the start line. The next attempt starts after 300 ms; past the
     * end, the failure overlay shows.
     */
    private void switchToNextLineOrFail(String reason) {
        uiHandler.removeCallbacks(sportsTimeoutRunnable);
        lineProblemReported = true;
        int from = currentLineIndex();
        if (++sportsLineIndex < sportsPlan.size()) {
            int toLine = sportsPlan.get(sportsLineIndex)[0];
            if (toLine != from) {
                ToastCompat.makeToast(getApplicationContext(),
                        getString(R.string.live_sports_try_next, from + 1, toLine + 1),
                        Toast.LENGTH_SHORT).show();
            }
            lineSwitchTime = SystemClock.uptimeMillis();
            uiHandler.removeCallbacks(sportsNextLineRunnable);
            uiHandler.postDelayed(sportsNextLineRunnable, 300L);
        } else {
            showPlayFailure();
        }
    }

    /**
     * Adds the overlay to the video's parent and wires it: the controls listener (vertical swipe
     * moves the panel selection, no next or previous for live), the live settings delegate, the
     * screen lock, feedback and subtitle settings.
     */
    private void initPlayerOverlay() {
        playerOverlay = new PlayerControlOverlay(this);
        ((ViewGroup) findViewById(R.id.vv).getParent()).addView(playerOverlay,
                new RelativeLayout.LayoutParams(-1, -1));
        playerOverlay.bind(videoView, new PlayerControlOverlay.ControlListener() {
            @Override
            public boolean isReady() {
                return !isFinishing() && (channelDialog == null || !channelDialog.isShowing());
            }

            @Override
            public void onVerticalSwipe(boolean next) {
                if (channelGroups == null) {
                    return;
                }
                playerOverlay.hideControls();
                ensureChannelDialog();
                if (next) {
                    channelDialog.selectNextChannel();
                } else {
                    channelDialog.selectPreviousChannel();
                }
            }

            @Override
            public void next() {
            }

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public boolean hasPrevious() {
                return false;
            }

            @Override
            public void onBack() {
                playerOverlay.hideControls();
                finish();
            }

            @Override
            public void previous() {
            }

            @Override
            public void onTrackSelected(int index) {
            }

            @Override
            public void onMemoryChanged() {
            }
        });
        playerOverlay.setLiveDelegate(new PlayerControlOverlay.LiveDelegate() {
            @Override
            public int getAspectIndex() {
                return LivePlayerSettings.getChannelPlayerSize(currentChannelId());
            }

            @Override
            public boolean isHardDecodeSupported() {
                return LiveActivity.this.isHardwareDecoder();
            }

            @Override
            public boolean isVolumeLevelerOn() {
                return SpUtils.getInstance().getBooleanOr("volumeLeveler", true);
            }

            @Override
            public void setTrackIndex(int index) {
                // Indices outside the track list, or equal to the current track, are ignored.
                if (index >= 0 && index < videoView.trackInfo.size() && index != currentAudioTrack) {
                    currentAudioTrack = index;
                    applyAudioTrack();
                }
            }

            @Override
            public int getDecoderType() {
                return LivePlayerSettings.getPlayerType(currentChannelId());
            }

            @Override
            public void setVolumeLeveler(boolean enabled) {
                SpUtils.getInstance().putBoolean("volumeLeveler", enabled);
                AudioSettings.setEnabled(enabled);
            }

            @Override
            public boolean isDecoderLocked() {
                int ch = currentChannelId();
                // Counts as locked when a trial decoder is cached or a decoder was remembered for
                // the channel.
                return LivePlayerSettings.getCachedDecoder(ch) >= 0
                        || LivePlayerSettings.getChannelDecoder(ch) >= 0;
            }

            @Override
            public void setAspectIndex(int mode) {
                int ch = currentChannelId();
                // Channels with a memory key get their own size; otherwise the global default
                // changes.
                String key = PlayMemory.buildLiveKey(ch);
                if (key != null) {
                    PlayMemory.saveSize(key, mode);
                } else {
                    LivePlayerSettings.setDefaultSize(mode);
                }
                updateVideoLayout();
                videoView.relayoutAll();
            }

            @Override
            public void setDecoderType(int type) {
                int ch = currentChannelId();
                String key = PlayMemory.buildLiveKey(ch);
                if (key != null) {
                    PlayMemory.saveType(key, type);
                } else {
                    LivePlayerSettings.setDefaultPlayerType(type);
                }
                // A manual decoder choice discards the remembered per-channel decoder, the trial
                // cache and the tried list, then reopens the channel with the new choice.
                LivePlayerSettings.saveChannelDecoder(ch, -1);
                LivePlayerSettings.clearCache();
                triedDecoders.clear();
                if (currentChannel != null) {
                    currentTrackLabel = streamLabels[1];
                    videoView.onChannelChanged(currentChannel);
                }
            }
        });
        screenLockController = ScreenLockController.attachOnSide(this, new ScreenLockController.ScreenLockListener() {
            @Override
            public void onLockChanged(boolean locked) {
                if (locked) {
                    playerOverlay.hideControls();
                    if (channelDialog != null && channelDialog.isShowing()) {
                        channelDialog.dismiss();
                    }
                    updateSettingsButton(false);
                }
            }
        }, true);
        playerOverlay.setScreenLock(screenLockController);
        // If the panel is already open when the overlay is created, the lock button is forced
        // visible, as updateSettingsButton(true) would have done.
        if (screenLockController != null && channelDialog != null && channelDialog.isShowing()) {
            screenLockController.setForceShow(true);
        }
        playerOverlay.setFeedbackListener(new Runnable() {
            @Override
            public void run() {
                // Feedback context: a note that the channel list is missing, a sports match name,
                // or the channel number, name, id and line x/y.
                String pos = currentChannel == null ? "播放页 · 直播 ·（频道列表没取到）"
                        : (LiveSportsHelper.hasItem(currentChannel)
                        ? ("播放页 · 直播 · 体育比赛 " + currentChannel.getLocalizedName())
                        : ("播放页 · 直播 · " + currentChannel.getSort() + " " + currentChannel.getLocalizedName()
                        + " · 频道 id " + currentChannel.getId() + " · 线路 " + currentLineNo + "/" + lineCount));
                FeedbackDialog.show(LiveActivity.this, pos, true);
            }
        });
        playerOverlay.setSubtitleProvider(new PlayerControlOverlay.SubtitleProvider() {
            @Override
            public long getSyncMs() {
                // Live subtitles have no sync offset; setSyncMs ignores its value.
                return 0L;
            }

            @Override
            public void setBackgroundIndex(int index) {
                LiveSubtitleSettingsKt.setBackground(index);
                videoView.invalidateSubtitle();
            }

            @Override
            public int getSizeIndex() {
                return LiveSubtitleSettingsKt.getSize();
            }

            @Override
            public void setSizeIndex(int size) {
                LiveSubtitleSettingsKt.setSize(size);
                videoView.invalidateSubtitle();
            }

            @Override
            public int getBackgroundIndex() {
                return LiveSubtitleSettingsKt.getBackground();
            }

            @Override
            public List<String> getTrackLabels() {
                return videoView.getSubtitleTrackNames();
            }

            @Override
            public void setSyncMs(long ms) {
            }

            @Override
            public void setPositionIndex(int position) {
                LiveSubtitleSettingsKt.setPosition(position);
                videoView.invalidateSubtitle();
            }

            @Override
            public int getPositionIndex() {
                return LiveSubtitleSettingsKt.getPosition();
            }

            @Override
            public void selectTrack(int track) {
                applySubtitleTrack(track);
            }

            @Override
            public int getSelectedTrack() {
                return videoView.getSelectedSubtitleTrack();
            }
        });
    }

    private void openSportsChannel(ChannelInfo channel) {
        cancelSportsCountdown();
        uiHandler.removeCallbacks(sportsTimeoutRunnable);
        uiHandler.removeCallbacks(sportsNextLineRunnable);
        LiveSportsHelper.SportsItem info = LiveSportsHelper.extractItem(channel);
        sportsChannelId = channel == null ? 0 : channel.getId();
        sportsLines = info == null ? new ArrayList<>() : info.getHttpLines();
        sportsRetryCount = 0;
        sportsRetryWindowStart = 0L;
        XLog.info(TAG, "[比赛] 打开 " + (channel == null ? "" : channel.getLocalizedName())
                + " 线路 " + sportsLines.size());
        if (sportsLines.isEmpty()) {
            videoView.startMatch(sportsChannelId);
            showPlayFailure();
            return;
        }
        buildSportsPlan(0);
        tryCurrentLine();
    }

    private void setupTouchGesture() {
        // The swipe threshold is 60 dp, for example 180 px at density 3. The one-element arrays
        // hold the down point and the moved flag for the touch lambda.
        float distanceThreshold = getResources().getDisplayMetrics().density * 60.0F;
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        float[] downXY = new float[2];
        boolean[] moved = new boolean[1];
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                toggleChannelMenu();
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (channelGroups != null) {
                    showChannelDialogTimed(CHANNEL_DIALOG_TIMEOUT_MS);
                }
                return true;
            }
        });
        // The view's own click and focus handling is switched off, so only the touch listener
        // reacts.
        gestureView.setOnClickListener(null);
        gestureView.setOnLongClickListener(null);
        gestureView.setClickable(false);
        gestureView.setLongClickable(false);
        gestureView.setFocusable(false);
        gestureView.setFocusableInTouchMode(false);
        gestureView.setOnTouchListener((v, event) -> handleTouch(detector, downXY, moved, touchSlop, distanceThreshold, v, event));
    }

    /**
     * Starts the plan entry at sportsLineIndex: it sets or clears the forced decoder, resets the
     * per-attempt flags, plays the line and arms the 15 s timeout.
     */
    private void tryCurrentLine() {
        uiHandler.removeCallbacks(sportsTimeoutRunnable);
        uiHandler.removeCallbacks(sportsNextLineRunnable);
        if (!inSportsMode() || isFinishing()) {
            return;
        }
        if (sportsLineIndex >= sportsPlan.size()) {
            showPlayFailure();
            return;
        }
        try {
            int[] plan = sportsPlan.get(sportsLineIndex);
            // plan[1] ≥ 0 forces that decoder for this attempt only; -1 clears any decoder forced
            // earlier.
            if (plan[1] >= 0) {
                LivePlayerSettings.cacheChannel(currentChannel.getId(), plan[1]);
            } else {
                LivePlayerSettings.clearCache();
            }
            lineCount = sportsLines.size();
            currentLineNo = plan[0] + 1;
            sportsLinePlaying = false;
            lineProblemReported = false;
            lineSwitchTime = SystemClock.uptimeMillis();
            XLog.info(TAG, "[比赛] 线路 " + (plan[0] + 1) + "/" + sportsLines.size()
                    + (plan[1] >= 0 ? " 软解" : ""));
            videoView.startMatchWithUrl(currentChannel.getId(), sportsLines.get(plan[0]));
            uiHandler.postDelayed(sportsTimeoutRunnable, SPORTS_LINE_TIMEOUT_MS);
        } catch (Throwable t) {
            LiveSportsHelper.reportError("attempt", t);
            showPlayFailure();
        }
    }

    /**
     * Replaces the layout's animation loader with a BufferingView placed just above the video,
     * posts overlay creation to after layout, scales the track label, and hooks up the gesture
     * layer and the video callbacks.
     */
    private void initViews() {
        channelNameView = (ZuiMarqueeTextView) findViewById(R.id.activity_main_channel_name_tv);
        loadingAnimation = (LottieAnimationView) findViewById(R.id.loading);
        loadingText = (ZuiTextView) findViewById(R.id.loading_tv);
        loadingAnimation.cancelAnimation();
        ((ViewGroup) loadingAnimation.getParent()).removeView(loadingAnimation);
        loadingText.setVisibility(View.GONE);
        loadingOverlay = new BufferingView(this);
        View view = findViewById(R.id.vv);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Index + 1 puts the overlay directly above the video, so later children of the parent
        // still draw on top.
        parent.addView(loadingOverlay, parent.indexOfChild(view) + 1, new RelativeLayout.LayoutParams(-1, -1));
        // Runs after the current layout pass; the checks cover an activity that has already
        // finished or an overlay that already exists.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && playerOverlay == null) {
                    initPlayerOverlay();
                }
            }
        });
        channelSourceView = (ZuiMarqueeTextView) findViewById(R.id.activity_main_channel_tv);
        channelNameContainer = findViewById(R.id.activity_main_channel_name_rl);
        channelNumberView = (GonTextView) findViewById(R.id.num_tv);
        trackTipView = (GonTextView) findViewById(R.id.tv_track_tip);
        trackInfoView = (ZuiTextView) findViewById(R.id.tv_track_info);
        audioHintView = (ZuiTextView) findViewById(R.id.tv_lr_hint);
        trackSubtitleHelper = new LiveBadgeView(this);
        try {
            // Layout parameters that are not margin parameters leave the default placement
            // unchanged.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) trackInfoView.getLayoutParams();
            layoutParams.topMargin = ScreenScaler.scaleHeight(218);
            layoutParams.rightMargin = ScreenScaler.scaleWidth(64);
            trackInfoView.setLayoutParams(layoutParams);
            trackInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenScaler.scaleHeight(34));
            trackInfoView.setShadowLayer(4.0F, 0.0F, 1.0F, 0xCC000000);
        } catch (Exception ignored) {
        }
        gestureView = (ZuiView) findViewById(R.id.lv);
        setupTouchGesture();
        videoView = (ZuiVideoView) findViewById(R.id.vv);
        videoView.setHqVideoViewListener(this);
        videoView.setOnChannelListener(this);
        videoView.setSportHandler(sportsHandler);
        channelNameView.setSelected(true);
        channelNameView.setHorizontallyScrolling(true);
        fullscreenStatusIcon = (ZuiImageView) findViewById(R.id.view_fullscreen_video_play_status_iv);
        updateVideoLayout();
    }

    /**
     * Stops automatic recovery and marks no signal, so the messages switch to that wording. It
     * logs a diagnostic keyed per channel and shows the message together with a toast.
     */
    private void reportNoSignal(ChannelInfo channel, String reason) {
        recoveryStopped = true;
        noSignal = true;
        String title = channelTitle(channel);
        XLog.warn(TAG, "[源恢复] 服务器上这个台没有数据（" + reason
                + "），不换解码，提示换台: channel=" + channel.getId());
        DiagLog.reportError("warn", "live_no_signal",
                "这个台服务器上没有数据：" + channel.getId() + " " + title + "（" + reason + "）", null,
                DiagLog.mapOf("channel", channel.getId(), "name", title, "check", reason,
                        "server", String.valueOf(P2pHelper.lastServer)),
                "no_signal_" + channel.getId());
        showNoSignal(true);
    }

    /**
     * Needs both a TV device and elder mode; key handling, bars and gestures change behaviour on
     * this.
     */
    private boolean isTvMode() {
        return DeviceModeUtil.isTv(this) && LiveElderModeKt.isElderMode();
    }

    /**
     * Stops recovery without trying decoders and shows the "unavailable" message with back-off
     * retry.
     */
    private void reportP2pDnsFailure(ChannelInfo channel) {
        recoveryStopped = true;
        XLog.warn(TAG, "[源恢复] P2P 服务器域名解析失败，要过新线路还是不行，停止（不换解码）: channel="
                + channel.getId());
        DiagLog.log("live", "P2P 服务器域名解析失败，不换解码，提示直播源暂时不可用: channel=" + channel.getId());
        showNoSignal(true);
    }

    private boolean isHardwareDecoder() {
        return LivePlayerSettings.getPlayerType(currentChannelId()) == LivePlayerSettings.PLAYER_TYPES[0];
    }

    /**
     * Clears every sports timer, line and plan; used when leaving a match for an ordinary channel.
     */
    private void resetSportsState() {
        uiHandler.removeCallbacks(sportsTimeoutRunnable);
        uiHandler.removeCallbacks(sportsNextLineRunnable);
        cancelSportsCountdown();
        sportsLines = null;
        sportsPlan.clear();
        sportsLinePlaying = false;
    }

    /**
     * Selects the track, logs it and stores it for the channel. It is marked pending for 3 s so
     * the label does not flip back, and the label then shows for 3 s.
     */
    private void applyAudioTrack() {
        videoView.selectAudioTrack(currentAudioTrack);
        OperationLog.logTapDetail("换音轨", audioTrackLabel(currentAudioTrack));
        PlayMemory.saveTrackIndex(PlayMemory.buildLiveKey(currentChannelId()), videoView.trackInfo, currentAudioTrack);
        pendingAudioTrack = currentAudioTrack;
        trackChangeTime = SystemClock.uptimeMillis();
        trackInfoView.setVisibility(View.VISIBLE);
        trackInfoView.setText(audioTrackLabel(currentAudioTrack));
        trackTipView.setText(getString(R.string.activity_live_change_track));
        closeTrackInfoView();
    }

    /** 正在播放且没有加载遮罩。 */
    private boolean isPlaybackHealthy() {
        if (videoView == null) {
            return false;
        }
        PlayerState state = videoView.getPlayerState();
        boolean playing = state == PlayerState.PLAYER_STATE_PLAYING_CLEAR
                || state == PlayerState.PLAYER_STATE_PLAYING_SHOW;
        return playing && (loadingOverlay == null || loadingOverlay.getVisibility() != View.VISIBLE);
    }

    private void switchSportsLine(int step) {
        int lines = sportsLines == null ? 0 : sportsLines.size();
        if (lines <= 1) {
            ToastCompat.makeToast(getApplicationContext(), R.string.live_sports_one_line, Toast.LENGTH_SHORT).show();
            return;
        }
        cancelSportsCountdown();
        int target = ((currentLineIndex() + step) % lines + lines) % lines;
        buildSportsPlan(target);
        ToastCompat.makeToast(getApplicationContext(),
                getString(R.string.live_sports_switch_line, target + 1, lines), Toast.LENGTH_SHORT).show();
        tryCurrentLine();
    }

    private static boolean isPlayingState(PlayerState state) {
        return state == PlayerState.PLAYER_STATE_PLAYING_CLEAR
                || state == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    /**
     * Reconciles currentAudioTrack with the player. A recent pending choice wins for 3 s;
     * otherwise a valid reported track; otherwise an out-of-range value falls back to 0.
     */
    private void clampAudioTrack() {
        int count = videoView.trackInfo.size();
        int reported = videoView.getSelectedAudioTrack();
        // 音轨刚切换期间，播放器可能短暂返回旧音轨。
        if (pendingAudioTrack >= 0) {
            if (reported != pendingAudioTrack && pendingAudioTrack < count
                    && SystemClock.uptimeMillis() - trackChangeTime <= 3000L) {
                currentAudioTrack = pendingAudioTrack;
                return;
            }
            pendingAudioTrack = -1;
        }
        if (reported >= 0 && reported < count) {
            currentAudioTrack = reported;
        } else if (currentAudioTrack < 0 || currentAudioTrack > count - 1) {
            currentAudioTrack = 0;
        }
    }

    /**
     * Menu, settings and info keys; onKeyDown handles INFO first, so it only opens settings while
     * the bottom bar is showing.
     */
    static boolean isMediaKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS
                || keyCode == KeyEvent.KEYCODE_INFO;
    }

    /**
     * Toggles the panel. An open panel closes; otherwise it opens, shows the settings button and
     * track info, abandons any digit entry, and restarts the auto-hide timer, each timer disposing
     * the previous one.
     */
    private void showChannelDialogTimed(long autoHideDelayMs) {
        if (channelGroups == null) {
            return;
        }
        if (channelDialog == null) {
            channelDialog = createChannelDialog();
        }
        if (channelDialog.isShowing()) {
            channelDialog.dismiss();
            trackInfoView.setVisibility(View.INVISIBLE);
        } else {
            cancelHideChannelDialog();
            channelDialog.show();
            updateSettingsButton(true);
            refreshTrackInfo();
            showTrackBadge();
            if (numberInputDisposable != null) {
                numberInputDisposable.dispose();
                channelNumberView.setText("");
            }
            io.reactivex.Observable.timer(autoHideDelayMs, TimeUnit.MILLISECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    if (hideInfoDisposable != null) {
                        hideInfoDisposable.dispose();
                    }
                    hideInfoDisposable = d;
                }

                @Override
                public void onComplete() {
                    if (channelDialog != null && channelDialog.isShowing()) {
                        channelDialog.dismiss();
                    }
                    trackInfoView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Both conditions are needed: lines loaded and a sports item on the current channel.
     */
    private boolean inSportsMode() {
        return sportsLines != null && LiveSportsHelper.hasItem(currentChannel);
    }

    /**
     * Example: index 1 of 3 named "English" gives prefix + "2/3 English"; a default name from
     * formatTrackLabel is dropped, giving prefix + "2/3". An out-of-range index gives the prefix
     * alone.
     */
    private String audioTrackLabel(int index) {
        int total = videoView.trackInfo.size();
        if (index >= 0 && index < total) {
            // 播放器默认生成的音轨名不显示。
            String name = videoView.trackInfo.get(index);
            String shown = name.equals(BaseHqVideoView.formatTrackLabel(index)) ? "" : name;
            return (getString(R.string.change_track_info) + (index + 1) + "/" + total + " " + shown).trim();
        }
        return getString(R.string.change_track_info);
    }

    /**
     * Main-thread result of the probe; ignored if the channel changed or recovery stopped
     * meanwhile. A non-null result means no data on the server, and null moves on to decoders.
     */
    private void onNoSignalChecked(ChannelInfo channel, String result) {
        noSignalCheckRunning = false;
        if (!isFinishing() && channel == currentChannel && !recoveryStopped) {
            if (result != null) {
                reportNoSignal(channel, result);
            } else {
                tryUnusedStageDecoder(channel);
            }
        }
    }

    /**
     * Returns true when another decoder was scheduled: the current type is marked tried, and the
     * first untried PLAYER_TYPES entry is cached for the channel, which reopens 300 ms later. When
     * all are tried, the cache and list are cleared and false is returned.
     */
    private boolean tryNextDecoder() {
        int channelId = currentChannelId();
        if (channelId >= 0 && currentChannel != null && !isFinishing()) {
            if (!PlayerDecoderSettings.isLiveAutoDecodeEnabled()) {
                return false;
            }
            if (decoderChannelValue != channelId) {
                decoderChannelValue = channelId;
                triedDecoders.clear();
            }
            int current = LivePlayerSettings.getPlayerType(channelId);
            if (!triedDecoders.contains(current)) {
                triedDecoders.add(current);
            }
            for (int type : LivePlayerSettings.PLAYER_TYPES) {
                if (!triedDecoders.contains(type)) {
                    LivePlayerSettings.cacheChannel(channelId, type);
                    ToastCompat.makeToast(getApplicationContext(),
                            getString(R.string.live_settings_decoder_trying, decoderLabel(type)), Toast.LENGTH_SHORT).show();
                    ChannelInfo channel = currentChannel;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped if the user changed channel during the 300 ms.
                            if (!isFinishing() && channel == currentChannel) {
                                videoView.onChannelChanged(channel);
                            }
                        }
                    }, 300L);
                    return true;
                }
            }
            // 所有解码器都试过了。
            LivePlayerSettings.clearCache();
            triedDecoders.clear();
            ToastCompat.makeToast(getApplicationContext(),
                    R.string.live_settings_decoder_failed, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Runs on the probe thread. A throwable counts as no finding, and the result goes back to the
     * main thread.
     */
    private void checkNoSignal(String host, ChannelInfo channel) {
        String result = null;
        try {
            result = NetProbe.describeChannelCheck(host);
        } catch (Throwable ignored) {
        }
        String checked = result;
        uiHandler.post(() -> onNoSignalChecked(channel, checked));
    }

    private void updateAudioHint() {
        if (audioHintView == null) {
            return;
        }
        if (videoView.trackInfo.size() >= 2) {
            audioHintView.setText(R.string.activity_live_change_audio);
            audioHintView.setVisibility(View.VISIBLE);
        } else {
            audioHintView.setVisibility(View.INVISIBLE);
        }
    }

    private void onChannelDialogDismiss(DialogInterface dialog) {
        updateSettingsButton(false);
    }

    /**
     * Fills the overlay title, program line and the note that subtitles need hardware decoding,
     * then redraws it if it is showing.
     */
    private void refreshOverlayInfo() {
        if (playerOverlay == null) {
            return;
        }
        playerOverlay.setTitle(currentChannel == null ? "" : channelTitle(currentChannel));
        // Program text only appears when currentPrograms belongs to the channel on screen.
        String foot = (programChannelId == currentChannelId())
                ? LiveScheduleKt.buildBarLine(this, currentPrograms) : null;
        playerOverlay.setSubtitle(foot != null ? foot : "");
        playerOverlay.setSubtitleUnavailableText(!isHardwareDecoder()
                ? getString(R.string.live_settings_sub_need_hard) : null);
        playerOverlay.refreshIfShown();
    }

    /**
     * Returns to MainActivity when launched from there, then finishes.
     */
    private void exitAfterConfirm(ExitDialog dialog) {
        dialog.dismiss();
        if (isJumpFromMain()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * The detector sees every event, for taps and long presses. A move beyond touch slop marks a
     * swipe, and on release the whole displacement goes to handleSwipe. Returns true so the layer
     * consumes the stream.
     */
    private boolean handleTouch(GestureDetector detector, float[] downXY, boolean[] moved,
            int touchSlop, float distanceThreshold, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downXY[0] = event.getX();
                downXY[1] = event.getY();
                moved[0] = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downXY[0]) > touchSlop
                        || Math.abs(event.getY() - downXY[1]) > touchSlop) {
                    moved[0] = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved[0]) {
                    handleSwipe(event.getX() - downXY[0], event.getY() - downXY[1], distanceThreshold);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void onSettingsButtonClick(View v) {
        toggleChannelMenu();
    }

    /**
     * Undoes the +1 shift of the list, so "off" becomes -1.
     */
    private void onSubtitleSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        applySubtitleTrack(which - 1);
    }

    /**
     * At the last track it shows an edge tip instead of wrapping.
     */
    private void nextAudioTrack() {
        int count = videoView.trackInfo.size();
        if (count < 2) {
            return;
        }
        if (currentAudioTrack < 0 || currentAudioTrack > count - 1) {
            clampAudioTrack();
        }
        if (currentAudioTrack >= count - 1) {
            currentAudioTrack = count - 1;
            showTrackEdgeTip(R.string.track_last_tip);
            return;
        }
        currentAudioTrack++;
        applyAudioTrack();
    }

    /**
     * Reopens in place at most once per 30 s, and falls back to recovery if the view cannot
     * reopen. Example: from 95000 to 80000 ms is logged as 15 s back.
     */
    private void onBackJump(long from, long to) {
        lastPlayPosition = -1L;
        long now = SystemClock.uptimeMillis();
        String desc = "进度往回跳 " + (from - to) / 1000L + " 秒（" + from + " → " + to + "）";
        if (lastBackJumpTime > 0L && now - lastBackJumpTime < REOPEN_COOLDOWN_MS) {
            XLog.warn(TAG, "[源恢复] " + desc + "，30 秒内重开过，这次不重开");
            return;
        }
        lastBackJumpTime = now;
        XLog.warn(TAG, "[源恢复] " + desc + "，原地重开: channel="
                + (currentChannel == null ? -1 : currentChannel.getId()));
        DiagLog.log("live", desc + "，原地重开");
        playbackMonitorActive = false;
        pendingResumePosition = -1L;
        if (!videoView.reopenCurrent()) {
            recoverSource("backJump");
        }
    }

    /** 直播出问题后按阶段恢复：换线路、要新地址、查无信号、换解码器。 */
    private void recoverSource(String reason) {
        if (AuthState.isBlocked()) {
            return;
        }
        if (inSportsMode()) {
            onPlaybackProblem(reason);
            return;
        }
        ChannelInfo channel = currentChannel;
        if (channel == null || isFinishing()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Another channel opens a new window and resets stage, throttle and no-signal state.
        if (lastShownChannelId != channel.getId()) {
            lastShownChannelId = channel.getId();
            recoveryWindowStart = now;
            lastRecoveryAttempt = 0L;
            recoveryStage = 0;
            recoveryStopped = false;
            noSignal = false;
        }
        // While a source request is outstanding, its answer in onChannelSources drives the next
        // step.
        if (sourceFetching) {
            return;
        }
        if (recoveryStopped) {
            showNoSignal(false);
            return;
        }
        // Example: the window opened at 100 s, and a failure at 165 s (65 s later) stops recovery
        // and shows the no-signal message with its backed-off retry.
        if (now - recoveryWindowStart > RECOVERY_WINDOW_MS) {
            recoveryStopped = true;
            XLog.warn(TAG, "[源恢复] 超过恢复窗口，停止: channel=" + channel.getId());
            showNoSignal(true);
            return;
        }
        // Failures within 2 s of the last step count as one, for instance an error and a prepare
        // timeout close together.
        if (lastRecoveryAttempt > 0L && now - lastRecoveryAttempt < RECOVERY_MIN_INTERVAL_MS) {
            return;
        }
        lastRecoveryAttempt = now;
        XLog.warn(TAG, "[源恢复] reason=" + reason + ", stage=" + recoveryStage
                + ", line=" + currentLineNo + "/" + lineCount);
        if (lineCount > 1 && currentLineNo < lineCount) {
            currentLineNo++;
            videoView.selectSourceLine(currentLineNo);
            return;
        }
        if (recoveryStage == 0) {
            switchSource(channel);
        } else if (P2P_DNS_ERROR.equals(reason)) {
            reportP2pDnsFailure(channel);
        } else if (recoveryStage == 1) {
            String sourceUrl = videoView.getSourceUrl();
            // A new address since the request gets one more fresh fetch; the same address leads to
            // the no-signal check.
            if (sourceUrl != null && !sourceUrl.equals(recoverySourceUrl)) {
                switchSource(channel);
            } else {
                checkNoSignalOrFallback(channel);
            }
        } else if (!tryNextDecoder()) {
            switchSource(channel);
        }
    }

    private void prevAudioTrack() {
        int count = videoView.trackInfo.size();
        if (count < 2) {
            return;
        }
        if (currentAudioTrack < 0 || currentAudioTrack > count - 1) {
            clampAudioTrack();
        }
        if (currentAudioTrack <= 0) {
            currentAudioTrack = 0;
            showTrackEdgeTip(R.string.track_first_tip);
            return;
        }
        currentAudioTrack--;
        applyAudioTrack();
    }

    /**
     * Asks the backend for fresh sources: sets stage 1, marks the fetch outstanding and keeps the
     * current URL for comparison. onChannelSources receives the answer.
     */
    private void switchSource(ChannelInfo channel) {
        if (AuthState.isBlocked()) {
            return;
        }
        // 依频道 id 请求后台刷新的线路列表。
        recoveryStage = 1;
        sourceRefreshPending = false;
        sourceFetching = true;
        recoverySourceUrl = videoView.getSourceUrl();
        XLog.warn(TAG, "[源恢复] 向后台要最新线路: channel=" + channel.getId());
        videoView.requestChannelSources(channel.getId());
    }

    /**
     * Called when an ordinary channel starts playing. A trial decoder that worked is stored for
     * the channel, or the stored one is cleared when it equals the default. With no trial cached,
     * nothing is saved.
     */
    private void rememberDecoderChoice() {
        int channelId = currentChannelId();
        int chosen = LivePlayerSettings.getCachedDecoder(channelId);
        triedDecoders.clear();
        if (chosen < 0) {
            return;
        }
        // 播起来后，把这次试成的解码器记到本频道。
        LivePlayerSettings.clearCache();
        if (chosen == LivePlayerSettings.getDefaultPlayerType()) {
            LivePlayerSettings.saveChannelDecoder(channelId, -1);
        } else {
            LivePlayerSettings.saveChannelDecoder(channelId, chosen);
            ToastCompat.makeToast(getApplicationContext(),
                    getString(R.string.live_settings_decoder_remembered, decoderLabel(chosen)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns recovery to its initial state and cancels the scheduled automatic retry; used
     * whenever playback starts or a channel is opened anew.
     */
    private void resetSourceState() {
        uiHandler.removeCallbacks(sourceRetryRunnable);
        sourceFetching = false;
        sourceRefreshPending = false;
        lastShownChannelId = -1;
        recoveryStopped = false;
        recoveryStage = 0;
        noSignal = false;
        recoveryAttempts = 0;
    }

    /**
     * Applies the remembered track for this channel after clamping, and marks it pending so
     * clampAudioTrack keeps it while the player catches up. Failures are only logged.
     */
    private void restoreAudioTrack() {
        try {
            int remembered = PlayMemory.getSavedTrackIndex(PlayMemory.buildLiveKey(currentChannelId()), videoView.trackInfo);
            if (remembered < 0 || remembered == currentAudioTrack) {
                return;
            }
            currentAudioTrack = remembered;
            videoView.selectAudioTrack(remembered);
            pendingAudioTrack = remembered;
            trackChangeTime = SystemClock.uptimeMillis();
            XLog.info(TAG, "播放记忆：恢复音轨 " + (remembered + 1));
        } catch (Throwable t) {
            XLog.warn(TAG, "播放记忆：恢复音轨失败 " + t);
        }
    }

    private void manualRetry() {
        if (currentChannel == null) {
            return;
        }
        XLog.info(TAG, "[源恢复] 手动重试: channel=" + currentChannel.getId());
        resetSourceState();
        currentLineNo = 1;
        p2pErrorRetries = 0;
        uiHandler.removeCallbacks(epgRefreshRunnable);
        ToastCompat.makeToast(getApplicationContext(), R.string.live_source_retrying, Toast.LENGTH_SHORT).show();
        switchSource(currentChannel);
    }

    private void hideChannelNameDelayed(long hideDelayMs) {
        io.reactivex.Observable.timer(hideDelayMs, TimeUnit.MILLISECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (channelNameDisposable != null) {
                    channelNameDisposable.dispose();
                }
                channelNameDisposable = d;
            }

            @Override
            public void onComplete() {
                channelNameContainer.setVisibility(View.GONE);
                trackInfoView.setVisibility(View.INVISIBLE);
                trackTipView.setText("");
            }
        });
    }

    /**
     * Hides the track label and tip 3 s after the last call; each call disposes the previous
     * timer, so the delay restarts.
     */
    private void closeTrackInfoView() {
        io.reactivex.Observable.timer(3000L, TimeUnit.MILLISECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (trackInfoDisposable != null) {
                    trackInfoDisposable.dispose();
                }
                trackInfoDisposable = d;
            }

            @Override
            public void onComplete() {
                trackTipView.setText("");
                trackInfoView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Matches the typed number against the sort numbers of the first group only. A match plays
     * that channel, saves it and moves the panel to it; otherwise a toast shows. The typed digits
     * are cleared either way.
     */
    private void submitNumberInput() {
        boolean found = false;
        List<ChannelInfo> channels = channelGroups == null || channelGroups.isEmpty()
                ? null : channelGroups.get(0).getTreeList();
        for (int i = 0; channels != null && channels.size() > i; i++) {
            if (("" + channels.get(i).getSort()).trim().equals(channelNumberView.getText().toString().trim())) {
                currentColumnId = 0;
                // Leaving a match by number also clears sports state and any forced decoder.
                if (LiveSportsHelper.hasItem(currentChannel)) {
                    resetSportsState();
                    LivePlayerSettings.clearCache();
                }
                currentChannel = channels.get(i);
                currentChannelId2 = currentChannel.getId();
                presenter.saveChannel(currentChannel.getId());
                videoView.onChannelChanged(currentChannel);
                if (channelDialog == null) {
                    channelDialog = createChannelDialog();
                }
                channelDialog.loadColumnChannels();
                channelDialog.setChannelIndex(i);
                channelDialog.postFocusTask();
                if (channelDialog != null) {
                    channelDialog.setColumnCode(currentColumnId);
                    channelDialog.setChannelCode(currentChannelId2);
                }
                found = true;
                break;
            }
        }
        if (!found) {
            showToast(getString(R.string.noavailable));
        }
        channelNumberView.setText("");
    }

    /**
     * Each digit restarts the 2 s timer, so typing 1 and then 2 within 2 s submits "12".
     */
    private void appendNumberDigit(String digit) {
        channelNumberView.setText(channelNumberView.getText() + digit);
        io.reactivex.Observable.timer(2000L, TimeUnit.MILLISECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (numberInputDisposable != null) {
                    numberInputDisposable.dispose();
                }
                numberInputDisposable = d;
            }

            @Override
            public void onComplete() {
                submitNumberInput();
            }
        });
    }

    /**
     * Selects the track (-1 turns subtitles off), then stores whether embedded subtitles are on
     * and their language, as SubtitleConfig reports them.
     */
    private void applySubtitleTrack(int index) {
        videoView.selectSubtitleTrack(index);
        OperationLog.logTapDetail("换字幕", index < 0 ? "关闭" : "第 " + (index + 1) + " 条");
        SpUtils.getInstance().putBoolean("embeddedSubtitleEnabled", SubtitleConfig.isEnabled());
        String language = SubtitleConfig.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            SpUtils.getInstance().putString("embeddedSubtitleLanguage", language);
        }
    }

    /**
     * Writes fresh URLs into every matching channel entity in the groups and into currentChannel,
     * which may be a separate object. Empty values are skipped.
     */
    private void updateChannelUrls(Map<Integer, String> freshUrls) {
        if (freshUrls == null || freshUrls.isEmpty()) {
            return;
        }
        if (channelGroups != null) {
            for (ColumnEntity group : channelGroups) {
                if (group == null || group.getTreeList() == null) {
                    continue;
                }
                for (ChannelInfo chan : group.getTreeList()) {
                    if (chan == null) {
                        continue;
                    }
                    String fresh = freshUrls.get(chan.getId());
                    if (!TextUtils.isEmpty(fresh) && !fresh.equals(chan.getSourceUrl())) {
                        chan.setSourceUrl(fresh);
                    }
                }
            }
        }
        if (currentChannel != null) {
            String fresh = freshUrls.get(currentChannel.getId());
            if (!TextUtils.isEmpty(fresh)) {
                currentChannel.setSourceUrl(fresh);
            }
        }
    }

    /**
     * Floating settings button on phones only, created the first time it is shown; on other
     * devices the TV hint is hidden instead. The lock button is forced visible only while
     * unlocked.
     */
    private void updateSettingsButton(boolean visible) {
        if (screenLockController != null) {
            screenLockController.setForceShow(visible && !screenLockController.isLocked());
        }
        if (!FairyApplication.isPhone()) {
            updateSettingsHint(false);
            return;
        }
        if (settingsButton == null) {
            if (!visible) {
                return;
            }
            settingsButton = new TextView(this);
            settingsButton.setText(R.string.live_settings_button);
            settingsButton.setTextColor(Color.WHITE);
            settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenScaler.scaleHeight(32));
            settingsButton.setGravity(Gravity.CENTER);
            int horizontal = ScreenScaler.scaleWidth(40);
            int vertical = ScreenScaler.scaleHeight(20);
            settingsButton.setPadding(horizontal, vertical, horizontal, vertical);
            settingsButton.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xCC1C222B, 100));
            settingsButton.setOnClickListener(this::onSettingsButtonClick);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            params.rightMargin = ScreenScaler.scaleWidth(48);
            params.bottomMargin = ScreenScaler.scaleHeight(48);
            ((ViewGroup) findViewById(android.R.id.content)).addView(settingsButton, params);
        }
        settingsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            settingsButton.bringToFront();
        }
    }

    /**
     * The shift is capped at 4: 0 attempts give 60 s, 1 gives 120 s, 2 gives 240 s, 3 gives 480 s,
     * and 4 or more give 960 s, cut to 600 s.
     */
    private long retryBackoffMs() {
        return Math.min(BACKOFF_BASE_MS << Math.min(recoveryAttempts, 4), BACKOFF_MAX_MS);
    }

    /**
     * Creates the hint on first use; every call resets its text to the TV hint and cancels the
     * pending hide.
     */
    private void updateSettingsHint(boolean show) {
        if (settingsHintView == null) {
            if (!show) {
                return;
            }
            settingsHintView = new TextView(this);
            settingsHintView.setTextColor(0xE6FFFFFF);
            settingsHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenScaler.scaleHeight(26));
            settingsHintView.setGravity(Gravity.CENTER);
            settingsHintView.setFocusable(false);
            settingsHintView.setClickable(false);
            settingsHintView.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xCC1C222B, 200));
            int horizontal = ScreenScaler.scaleWidth(30);
            int vertical = ScreenScaler.scaleHeight(14);
            settingsHintView.setPadding(horizontal, vertical, horizontal, vertical);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            params.rightMargin = ScreenScaler.scaleWidth(48);
            params.bottomMargin = ScreenScaler.scaleHeight(48);
            ((ViewGroup) findViewById(android.R.id.content)).addView(settingsHintView, params);
        }
        uiHandler.removeCallbacks(hideSettingsHintRunnable);
        settingsHintView.setText(R.string.live_settings_hint_tv);
        settingsHintView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            settingsHintView.bringToFront();
        }
    }

    /**
     * Rotates through all lines starting at startIndex, brought into range first (-1 of 3 gives
     * 2). With auto decode on and hardware as default, it then adds a software retry of the start
     * line, and finally resets the position and playing flag.
     */
    private void buildSportsPlan(int startIndex) {
        sportsPlan.clear();
        int count = sportsLines == null ? 0 : sportsLines.size();
        if (count == 0) {
            return;
        }
        int base = ((startIndex % count) + count) % count;
        for (int i = 0; i < count; i++) {
            sportsPlan.add(new int[]{(base + i) % count, -1});
        }
        // 默认硬解时，最后再用软解试一次起始线路。
        if (PlayerDecoderSettings.isLiveAutoDecodeEnabled()) {
            int[] types = LivePlayerSettings.PLAYER_TYPES;
            if (LivePlayerSettings.getDefaultPlayerType() == types[0]) {
                sportsPlan.add(new int[]{base, types[1]});
            }
        }
        sportsLineIndex = 0;
        sportsLinePlaying = false;
    }

    /**
     * Shown only after playback setup ran and when more than one audio track exists.
     */
    private void showTrackBadge() {
        if (trackSubtitleHelper != null && channelInfoShown && hasMultipleAudioTracks()) {
            trackSubtitleHelper.show();
        }
    }

    /**
     * Sports channels show only their name; others show "number  name".
     */
    private static String channelTitle(ChannelInfo channel) {
        if (channel == null) {
            return "";
        }
        if (LiveSportsHelper.hasItem(channel)) {
            return channel.getLocalizedName();
        }
        return channel.getSort() + "  " + channel.getLocalizedName();
    }

    /**
     * TV-mode info overlay with title, logo and program texts; programs are left out when
     * currentPrograms belongs to another channel, and old or foreign lists are requested again.
     */
    private void showInfoOverlay() {
        if (currentChannel == null) {
            return;
        }
        if (infoBar == null) {
            infoBar = LiveSubtitleBar.attachTo(this);
        }
        int id = currentChannelId();
        String[] programs = programChannelId == id
                ? LiveScheduleKt.buildBarTexts(this, currentPrograms) : null;
        infoBar.show(channelTitle(currentChannel), currentChannel.getLogoUrl(), currentChannel.getLocalizedName(), programs);
        channelNameContainer.setVisibility(View.GONE);
        showTrackBadge();
        if (id >= 0 && (id != programChannelId
                || System.currentTimeMillis() - lastProgramFetchTime > 60000L)) {
            requestedChannelId = id;
            presenter.setLineIndex(id);
        }
    }

    private void checkNoSignalOrFallback(ChannelInfo channel) {
        String sourceUrl = videoView.getSourceUrl();
        String host = P2pHelper.lastChannelId;
        if (!noSignalCheckRunning && sourceUrl != null && sourceUrl.startsWith("p2p://") && host != null) {
            noSignalCheckRunning = true;
            new Thread(() -> checkNoSignal(host, channel), "live-no-signal").start();
            return;
        }
        tryUnusedStageDecoder(channel);
    }

    /**
     * Sports channels get the match bar. Others get the channel bar, with a timeline from
     * currentPrograms when they belong to this channel, otherwise from LiveScheduleCache; old or
     * foreign lists are requested again.
     */
    private void showBottomBar() {
        if (currentChannel == null) {
            return;
        }
        if (LiveSportsHelper.hasItem(currentChannel)) {
            updateSportsBar();
            return;
        }
        if (bottomBar == null) {
            bottomBar = LiveInfoBar.show(this);
        }
        int id = currentChannelId();
        LiveScheduleKt.ProgramTimeline schedule = programChannelId == id
                ? LiveScheduleKt.buildTimeline(currentPrograms)
                : LiveScheduleCache.getInstance().getTimeline(id);
        bottomBar.showChannel(currentChannel.getSort(), currentChannel.getLocalizedName(), currentChannel.getLogoUrl(),
                schedule, buildInfoTags());
        if (id >= 0 && (id != programChannelId || System.currentTimeMillis() - lastProgramFetchTime > 60000L)) {
            requestedChannelId = id;
            presenter.setLineIndex(id);
        }
    }

    /**
     * On phones the panel window is not touch-modal, so touches outside it reach the activity.
     */
    private ChannelDialog createChannelDialog() {
        ChannelDialog dialog = new ChannelDialog(this, this, channelGroups);
        dialog.setColumnCode(currentColumnId);
        dialog.setChannelCode(currentChannelId2);
        if (FairyApplication.isPhone() && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        dialog.setOnDismissListener(this::onChannelDialogDismiss);
        return dialog;
    }

    /**
     * On a channel change it fills the overlay with title and logo (line label for sports) and
     * restarts the minimum-display clock. Otherwise it only sets the subtitle, and a hidden
     * overlay gets the clock at 0 so it can hide at once.
     */
    private void showLoading(boolean channelChange) {
        String label = getString(R.string.buffer_live);
        if (channelChange && currentChannel != null) {
            String subtitle = inSportsMode() ? buildLineLabel() : label;
            loadingOverlay.setData(1, channelTitle(currentChannel), subtitle,
                    currentChannel.getLogoUrl(), currentChannel.getLocalizedName());
        } else {
            loadingOverlay.setSubtitle(label);
        }
        uiHandler.removeCallbacks(hideLoadingRunnable);
        if (channelChange) {
            loadingShownTime = SystemClock.uptimeMillis();
        } else if (loadingOverlay.getVisibility() != View.VISIBLE) {
            loadingShownTime = 0L;
        }
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPlayState(int channelId, boolean favorite) {
    }

    @Override
    public void showChannel(ChannelPageInfo pageInfo) {
    }

    /**
     * Playback has started. Resets recovery and starts progress monitoring, marks a sports line as
     * playing or keeps a trial decoder, hides loading after at least 1 s, schedules the bottom bar
     * once per channel, and once per start sets up audio tracks and hints.
     */
    @Override
    public void onEnd() {
        ChannelInfo channel = currentChannel;
        // The feedback target is saved once per ordinary, non-virtual channel.
        if (channel != null && !channel.virtual && !LiveSportsHelper.hasItem(channel)
                && channel.getId() != lastShownPlayer) {
            lastShownPlayer = channel.getId();
            FeedbackTarget.saveLast(this, channel.getId(), channel.getSort(), channel.getLocalizedName());
        }
        p2pErrorRetries = 0;
        playbackMonitorActive = true;
        lastPlayPosition = -1L;
        resetSourceState();
        if (inSportsMode()) {
            uiHandler.removeCallbacks(sportsTimeoutRunnable);
            sportsLinePlaying = true;
            cancelSportsCountdown();
        } else {
            rememberDecoderChoice();
        }
        if (playerOverlay != null && playerOverlay.isShowing()) {
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playerOverlay != null && playerOverlay.isShowing()) {
                        refreshOverlayInfo();
                    }
                }
            }, 1500L);
        }
        if (prepareTimeoutDisposable != null) {
            prepareTimeoutDisposable.dispose();
        }
        // Example: overlay shown 400 ms ago means it hides in 600 ms and the bar comes at 600 +
        // 400 = 1000 ms. With a shown time of 0, the difference is large and both happen at once
        // or after 400 ms.
        long visibleMs = SystemClock.uptimeMillis() - loadingShownTime;
        uiHandler.removeCallbacks(hideLoadingRunnable);
        if (visibleMs < LOADING_MIN_MS) {
            uiHandler.postDelayed(hideLoadingRunnable, LOADING_MIN_MS - visibleMs);
        } else {
            hideLoadingRunnable.run();
        }
        channelSourceView.setVisibility(View.GONE);
        int channelId = currentChannelId();
        if (!isTvMode() && (channelId >= 0 || inSportsMode()) && channelId != lastBarChannelId) {
            lastBarChannelId = channelId;
            uiHandler.removeCallbacks(showBottomBarRunnable);
            uiHandler.postDelayed(showBottomBarRunnable, Math.max(0L, LOADING_MIN_MS - visibleMs) + 400L);
        }
        XLog.info(TAG, "onVideoPlaying :" + videoView.getVideoUrl());
        if (!subtitleHintShown) {
            subtitleHintShown = true;
            showSubtitleHint();
        }
        if (!settingsTipShown) {
            settingsTipShown = true;
            showSettingsTipIfNeeded();
        }
        // What follows runs once per playback start, until onBuffer or onRelease clears the flag.
        if (channelInfoShown) {
            return;
        }
        channelInfoShown = true;
        videoView.getTrackInfo();
        updateAudioHint();
        if (videoView.trackInfo.size() <= 1) {
            trackInfoView.setVisibility(View.INVISIBLE);
            return;
        }
        clampAudioTrack();
        restoreAudioTrack();
        trackInfoView.setVisibility(View.VISIBLE);
        trackInfoView.setText(audioTrackLabel(currentAudioTrack));
        trackTipView.setText(getString(R.string.activity_live_change_track));
        closeTrackInfoView();
        trackSubtitleHelper.show();
    }

    @Override
    public void onMatchStart() {
    }

    /**
     * The first BACK shows the prompt. A BACK while it is showing, including one pressed inside
     * the dialog, dismisses it and finishes, going back to MainActivity when launched from there.
     */
    public void showExitPrompt() {
        if (exitDialog != null && exitDialog.isShowing()) {
            ExitDialog old = exitDialog;
            exitDialog = null;
            try {
                old.dismiss();
            } catch (Throwable ignored) {
            }
            if (isJumpFromMain()) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
            return;
        }
        ExitDialog dialog = new ExitDialog(this);
        dialog.setTexts(R.string.live_exit_title, R.string.live_exit_tip, R.string.live_exit_exit);
        dialog.setOnConfirmListener(() -> exitAfterConfirm(dialog));
        // BACK on the prompt comes back here, so the second BACK exits.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                && (event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(keyCode, event)));
        exitDialog = dialog;
        dialog.show();
    }

    @Override
    public void showCurrentProgram(ChannelPageInfo pageInfo) {
    }

    @Override
    public void onSourceCount(int sourceNum, int sourceIndex) {
        XLog.info("LiveDebug", "onNetChannelDataRefresh sourceIndex:" + sourceIndex + ",sourceNum:" + sourceNum);
        currentLineNo = sourceIndex;
        lineCount = sourceNum;
        currentTrackLabel = streamLabels[2] + sourceIndex + "/" + sourceNum;
        String sourceUrl = videoView == null ? null : videoView.getSourceUrl();
        if (currentChannel != null && !TextUtils.isEmpty(sourceUrl) && sourceIndex == 1
                && !sourceUrl.equals(currentChannel.getSourceUrl())) {
            Map<Integer, String> freshUrls = new HashMap<>();
            freshUrls.put(currentChannel.getId(), sourceUrl);
            updateChannelUrls(freshUrls);
        }
        if (currentChannel != null) {
            channelSourceView.setText(getResources().getString(R.string.activity_live_road)
                    + sourceIndex + "/" + sourceNum + "  " + currentChannel.getLocalizedName());
        }
    }

    @Override
    public int[] transform(int[] size) {
        return PlayerCallbacks.passThroughInts(this, size);
    }

    boolean isJumpFromMain() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_JUMP_LIVE, false);
    }

    /**
     * New channel list: the 30 min URL refresh starts over, and restoring the last channel starts
     * playback.
     */
    @Override
    public void showLines(List<ColumnEntity> groups) {
        uiHandler.removeCallbacks(p2pRetryRunnable);
        uiHandler.postDelayed(p2pRetryRunnable, URL_REFRESH_MS);
        XLog.info(TAG, "onVideoSeeking :" + videoView.getVideoUrl());
        channelGroups = groups;
        restoreLastChannel();
    }

    @Override
    public void onChannelSources(List<LiveSource> liveSources) {
        sourceFetching = false;
        ChannelInfo channel = currentChannel;
        if (channel == null || isFinishing() || inSportsMode()) {
            return;
        }
        boolean requested = sourceRefreshPending;
        sourceRefreshPending = false;
        if (liveSources != null && !liveSources.isEmpty()) {
            String fresh = liveSources.get(0).getSourceUrl();
            String current = videoView.getSourceUrl();
            boolean changed = !TextUtils.isEmpty(fresh) && !fresh.equals(current);
            if (!TextUtils.isEmpty(fresh)) {
                Map<Integer, String> freshUrls = new HashMap<>();
                freshUrls.put(channel.getId(), fresh);
                updateChannelUrls(freshUrls);
            }
            long resumeAt = pendingResumePosition;
            pendingResumePosition = -1L;
            // 地址没变且还在播：进度已经动了就继续监控，否则照样重开。
            if (!requested && !changed && isPlaybackHealthy()) {
                long now = videoView.getCurrentPosition();
                if (resumeAt < 0L || Math.abs(now - resumeAt) >= 1000L) {
                    playbackMonitorActive = true;
                    lastPlayPosition = -1L;
                    return;
                }
                XLog.warn(TAG, "[源恢复] 地址没变、状态在播，但进度还停在 " + now
                        + "，照样重开: channel=" + channel.getId());
            }
            // Heartbeat fetch with the same address: the stream is kept unless it is no longer
            // playing.
            if (requested && !changed) {
                if (!isPlaybackHealthy()) {
                    recoverSource("heartInvalid");
                }
                return;
            }
            if (changed) {
                XLog.info(TAG, "[源恢复] 频道 " + channel.getId() + " 地址已更新: "
                        + current + " -> " + fresh);
                ToastCompat.makeToast(getApplicationContext(), R.string.live_source_updated,
                        Toast.LENGTH_SHORT).show();
                LivePlayerSettings.clearCache();
                triedDecoders.clear();
            }
            currentLineNo = 1;
            videoView.onSourceList(liveSources);
            return;
        }
        // A failed heartbeat fetch is not retried; the next heartbeat or error drives recovery.
        if (!requested) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && channel == currentChannel) {
                        recoverSource("freshFailed");
                    }
                }
            }, 2000L);
        }
    }

    /**
     * Preparing a stream: pauses monitoring, resets per-start track state and hints, arms the 10 s
     * prepare timeout and shows the channel loading overlay.
     */
    @Override
    public void onBuffer() {
        playbackMonitorActive = false;
        playbackAdvanced = false;
        pendingResumePosition = -1L;
        uiHandler.removeCallbacks(showBottomBarRunnable);
        if (bottomBar != null) {
            bottomBar.hide(false);
        }
        channelInfoShown = false;
        subtitleHintShown = false;
        currentAudioTrack = 0;
        pendingAudioTrack = -1;
        trackSubtitleHelper.hide(false);
        disposeQuietly(channelNameDisposable);
        disposeQuietly(trackInfoDisposable);
        trackInfoView.setVisibility(View.INVISIBLE);
        trackTipView.setText("");
        updateAudioHint();
        io.reactivex.Observable.timer(PREPARE_TIMEOUT_MS, TimeUnit.MILLISECONDS).observeOn(Schedulers.mainThread()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (prepareTimeoutDisposable != null) {
                    prepareTimeoutDisposable.dispose();
                    prepareTimeoutDisposable = null;
                }
                prepareTimeoutDisposable = d;
            }

            @Override
            public void onComplete() {
                XLog.info(TAG, "onVideoPreparing next");
                if (videoView != null && !FastClickUtil.isFastClick()) {
                    recoverSource("prepareTimeout");
                }
            }
        });
        showLoading(true);
        if (infoBar != null) {
            infoBar.hide(false);
        }
        channelSourceView.setVisibility(View.GONE);
        channelNameContainer.setVisibility(View.GONE);
        if (currentChannel != null) {
            channelNameView.setText(channelTitle(currentChannel));
        }
        XLog.info(TAG, "onVideoPreparing :" + videoView.getVideoUrl());
    }

    /**
     * Order of handling: screen lock, sports failure overlay, a held OK key, the overlay;
     * everything else reaches onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);
        if (screenLockController != null && screenLockController.handleKeyEvent(event)) {
            return true;
        }
        if (sportsFailDialog != null && sportsFailDialog.isShowing()
                && sportsFailDialog.handleKeyEvent(event)) {
            return true;
        }
        int code = event.getKeyCode();
        // After a long press, every OK event up to the release is consumed, so no click follows.
        if (centerKeyHeld && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                centerKeyHeld = false;
            }
            return true;
        }
        if (playerOverlay != null && playerOverlay.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (screenLockController != null && screenLockController.handleTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A heartbeat reports the address as dead: fresh sources are requested without entering
     * recoverSource, and the pending flag lets onChannelSources keep playback if the address is
     * unchanged and still healthy.
     */
    @Override
    public void onSourceInvalidated() {
        ChannelInfo channel = currentChannel;
        if (channel != null && !sourceFetching && !isFinishing() && !inSportsMode() && !AuthState.isBlocked()) {
            XLog.warn(TAG, "[源恢复] 心跳：地址已不可用，要新线路: channel=" + channel.getId());
            sourceRefreshPending = true;
            sourceFetching = true;
            recoverySourceUrl = videoView.getSourceUrl();
            videoView.requestChannelSources(channel.getId());
        }
    }

    /**
     * Routes errors: sports problems go to line handling; "p2p source error" reopens after 2 s, at
     * most 3 times until playback starts; "p2p dns error" recovers with the DNS reason; anything
     * else uses generic recovery.
     */
    @Override
    public void onError(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        XLog.info(TAG, "onVideoError:" + message);
        if (inSportsMode()) {
            onPlaybackProblem("error");
            return;
        }
        if (message != null && message.contains("p2p source error")) {
            if (p2pErrorRetries < 3 && currentChannel != null) {
                p2pErrorRetries++;
                uiHandler.removeCallbacks(epgRefreshRunnable);
                uiHandler.postDelayed(epgRefreshRunnable, 2000L);
            }
            return;
        }
        if (message != null && message.contains("p2p dns error")) {
            recoverSource(P2P_DNS_ERROR);
            return;
        }
        recoverSource("error");
    }

    @Override
    public void showQualities(List<LiveSource> liveSources) {
    }

    /**
     * Makes the video view fill its parent. A listener added once calls relayoutAll, after layout,
     * whenever the view's size changes.
     */
    public void updateVideoLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(RelativeLayout.RIGHT_OF);
        }
        layoutParams.width = -1;
        layoutParams.height = -1;
        videoView.setLayoutParams(layoutParams);
        videoView.requestLayout();
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;
            videoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    videoView.relayoutAll();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Tapping the gesture layer opens the channel panel once the channel list is loaded.
     */
    @Override
    public void onClick(View v) {
        XLog.info("LiveDebug", "onClick sourceIndex:" + currentLineNo + ",sourceNum:" + lineCount);
        if (v == gestureView) {
            if (channelGroups == null) {
                return;
            }
            showChannelDialogTimed(CHANNEL_DIALOG_TIMEOUT_MS);
        }
    }

    /**
     * The presenter is injected and attached before initViews and initDataLoad use it, and the
     * labels are filled before any player callback reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForceTV.register(this);
        setContentView(R.layout.activity_live);
        LivePlayerSettings.initDefaults();
        LivePlayerSettings.clearCache();
        XLog.info("LiveDebug", "isTV：" + DeviceModeUtil.isTv(this));
        createViewerComponent().inject(this);
        presenter.attachView(this);
        streamLabels[0] = "";
        streamLabels[1] = getString(R.string.activity_live_change_channel_ing);
        streamLabels[2] = getString(R.string.activity_live_change_source_ing);
        initViews();
        initDataLoad();
        LiveSportsHelper.refresh();
        (channelEventSubscription = RxBus.getInstance().register(VisibilityEvent.class)).getProcessor()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new HideInfoSubscriber(this, channelEventSubscription));
    }

    /**
     * Stops timers, monitors, subscriptions and the panel, clears the decoder trial cache and
     * applies the app player preferences again before releasing and stopping the player.
     */
    @Override
    protected void onDestroy() {
        if (screenLockController != null) {
            screenLockController.release();
        }
        uiHandler.removeCallbacks(p2pRetryRunnable);
        uiHandler.removeCallbacks(hideLoadingRunnable);
        uiHandler.removeCallbacks(sourceRetryRunnable);
        if (speedMonitor != null) {
            speedMonitor.stop();
        }
        if (trackSubtitleHelper != null) {
            trackSubtitleHelper.cancelHide();
        }
        RxBus.getInstance().unregister(VisibilityEvent.class, channelEventSubscription);
        if (playerOverlay != null) {
            playerOverlay.detach();
        }
        LivePlayerSettings.clearCache();
        FairyApplication.instance.applyPlayerPrefs();
        uiHandler.removeCallbacks(epgRefreshRunnable);
        videoView.release();
        if (prepareTimeoutDisposable != null) {
            prepareTimeoutDisposable.dispose();
            prepareTimeoutDisposable = null;
        }
        disposeQuietly(numberInputDisposable);
        disposeQuietly(hideInfoDisposable);
        disposeQuietly(trackInfoDisposable);
        disposeQuietly(channelNameDisposable);
        disposeQuietly(startupDisposable);
        if (channelDialog != null) {
            if (channelDialog.isShowing()) {
                channelDialog.dismiss();
            }
            channelDialog.releaseViewer();
        }
        ForceTV.unregister(this);
        videoView.stop();
        super.onDestroy();
    }

    /**
     * INFO shows the bar; menu keys open settings; BACK hides the bar or asks to exit; OK is
     * tracked for long press; left and right switch sports lines or audio tracks; up and down
     * change channel, directly in TV mode and through the panel otherwise; digits build a channel
     * number. One-shot actions ignore key repeats.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        XLog.info("LiveDebug", "onKeyDown sourceIndex:" + currentLineNo + ",sourceNum:" + lineCount);
        if (keyCode == KeyEvent.KEYCODE_INFO && event.getRepeatCount() == 0
                && (bottomBar == null || !bottomBar.isShowing())) {
            showBottomBar();
            return true;
        }
        if (isMediaKeyCode(keyCode)) {
            if (event.getRepeatCount() == 0) {
                toggleChannelMenu();
            }
            return true;
        }
        // 底部信息栏显示时，返回键先收起它。
        if (keyCode == KeyEvent.KEYCODE_BACK && bottomBar != null && bottomBar.isShowing()) {
            if (event.getRepeatCount() == 0) {
                bottomBar.hide(true);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                showExitPrompt();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getRepeatCount() == 0) {
                centerKeyHeld = false;
                // Tracking enables onKeyLongPress and the matching onKeyUp.
                event.startTracking();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && inSportsMode()) {
            if (event.getRepeatCount() == 0) {
                switchSportsLine(-1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && inSportsMode()) {
            if (event.getRepeatCount() == 0) {
                switchSportsLine(1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (hasMultipleAudioTracks()) {
                prevAudioTrack();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (hasMultipleAudioTracks()) {
                nextAudioTrack();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // isFastClick throttles up/down, and channel steps need a loaded list.
            if (!FastClickUtil.isFastClick() && channelGroups != null) {
                if (isTvMode()) {
                    switchChannelByStep(-1);
                } else {
                    ensureChannelDialog();
                    channelDialog.selectPreviousChannel();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !FastClickUtil.isFastClick() && channelGroups != null) {
            if (isTvMode()) {
                switchChannelByStep(1);
            } else {
                ensureChannelDialog();
                channelDialog.selectNextChannel();
            }
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int digit = keyCode - KeyEvent.KEYCODE_0;
            XLog.info("LiveDebug", "KEYCODE：" + digit);
            appendNumberDigit(String.valueOf(digit));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            return super.onKeyLongPress(keyCode, event);
        }
        // Marks the key as held, so its release is swallowed instead of opening the panel.
        centerKeyHeld = true;
        toggleChannelMenu();
        return true;
    }

    /**
     * OK released: after a long press nothing happens; while recovery has stopped on this channel
     * it retries by hand; otherwise TV mode shows the info overlay and other modes the channel
     * panel.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            return super.onKeyUp(keyCode, event);
        }
        if (centerKeyHeld) {
            centerKeyHeld = false;
            return true;
        }
        if (!event.isCanceled()) {
            if (recoveryStopped && currentChannel != null && lastShownChannelId == currentChannel.getId()) {
                manualRetry();
                return true;
            }
            if (isTvMode()) {
                showInfoOverlay();
            } else {
                showChannelDialogTimed(CHANNEL_DIALOG_TIMEOUT_MS);
            }
        }
        return true;
    }

    /**
     * Stops the monitors, the P2P listener and the banner, and resets the player; onResume starts
     * them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(scheduleRefreshRunnable);
        P2pManager.removeCallback(p2pStateListener);
        uiHandler.removeCallbacks(playbackMonitorRunnable);
        if (noticeBanner != null) {
            noticeBanner.stop();
        }
        MobclickAgent.onPause(this);
        if (videoView != null) {
            videoView.reset();
        }
        if (playerOverlay != null) {
            playerOverlay.hideControls();
        }
    }

    /**
     * Restarts sports refresh and the progress monitor, whose first tick only samples, then
     * creates or starts the notice banner, which appears only during playback with no panel open,
     * and applies the subtitle style again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LineIpMonitor.showPendingDialog(this);
        uiHandler.removeCallbacks(scheduleRefreshRunnable);
        uiHandler.post(scheduleRefreshRunnable);
        lastPlayPosition = -1L;
        uiHandler.removeCallbacks(playbackMonitorRunnable);
        uiHandler.postDelayed(playbackMonitorRunnable, MONITOR_INTERVAL_MS);
        if (noticeBanner == null) {
            noticeBanner = new NoticeBanner(this, new NoticeBanner.ShowCondition() {
                @Override
                public boolean canShow() {
                    // 频道面板与播放器菜单都收起、且正在播放时才显示。
                    return (channelDialog == null || !channelDialog.isShowing())
                            && (playerOverlay == null || !playerOverlay.isShowing())
                            && videoView != null
                            && isPlayingState(videoView.getPlayerState());
                }
            });
        }
        noticeBanner.start();
        LiveSubtitleSettingsKt.apply();
        if (videoView != null) {
            videoView.invalidateSubtitle();
        }
        if (videoView != null && videoView.getPlayerState() == PlayerState.PLAYER_STATE_PAUSED) {
            videoView.pause();
        }
        P2pManager.addCallback(p2pStateListener);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On finish, every pending handler task is dropped, so no delayed work runs on a dead
        // activity.
        if (isFinishing()) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPausing() {
        XLog.info(TAG, "onVideoPaused :" + videoView.getVideoUrl());
    }

    /**
     * Programs are accepted only when they come for the channel still playing that requested them;
     * then whichever bars are showing are refreshed.
     */
    @Override
    public void showSchedule(List<PreviewEntity> programs) {
        int wantId = requestedChannelId;
        if (wantId < 0 || wantId != currentChannelId()) {
            return;
        }
        programChannelId = wantId;
        currentPrograms = programs;
        lastProgramFetchTime = System.currentTimeMillis();
        if (playerOverlay != null && playerOverlay.isShowing()) {
            refreshOverlayInfo();
        }
        if (infoBar != null && infoBar.isShowing()) {
            infoBar.setPrograms(LiveScheduleKt.buildBarTexts(this, currentPrograms));
        }
        if (bottomBar != null && bottomBar.isShowing()) {
            bottomBar.setSchedule(LiveScheduleKt.buildTimeline(currentPrograms));
        }
    }

    /**
     * Ignores upcoming matches and the same channel while it plays well. Otherwise it resets
     * recovery, line, decoder trials and sports state, keeping the last ordinary channel when
     * entering a match, saves non-virtual channels and opens the channel.
     */
    @Override
    public void onChannelPlay(ChannelInfo channel, boolean fromDialog) {
        XLog.info("LiveDebug", "channelDialogClick  ChannelEntity:" + channel);
        if (channel == null) {
            return;
        }
        LiveSportsHelper.SportsItem sports = LiveSportsHelper.extractItem(channel);
        if (sports != null && sports.upcoming) {
            return;
        }
        if (currentChannel != null && currentChannel.getId() == channel.getId() && isPlaybackHealthy()) {
            // The new entity replaces the old one for the same id without reopening.
            currentChannel = channel;
            return;
        }
        currentTrackLabel = streamLabels[1];
        currentLineNo = 1;
        p2pErrorRetries = 0;
        resetSourceState();
        LivePlayerSettings.clearCache();
        uiHandler.removeCallbacks(epgRefreshRunnable);
        if (sports != null) {
            // 进比赛前记住最后一个普通频道，比赛放不了时回去。
            if (!LiveSportsHelper.hasItem(currentChannel)) {
                lastStableChannel = currentChannel;
            }
        } else {
            resetSportsState();
        }
        currentChannel = channel;
        if (!channel.virtual) {
            presenter.saveChannel(channel.getId());
        }
        videoView.onChannelChanged(currentChannel);
    }

    /**
     * Shows the loading overlay without channel details or a restarted minimum display time.
     */
    @Override
    public void onHalt() {
        showLoading(false);
        XLog.info(TAG, "onVideoPrepared :" + videoView.getVideoUrl());
    }

    @Override
    public void onReset() {
        XLog.info(TAG, "onVideoStopped :" + videoView.getVideoUrl());
    }

    /**
     * Posted to the video view, so the menu opens after the current input event.
     */
    @Override
    public void onCloseRequest() {
        videoView.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    toggleChannelMenu();
                }
            }
        });
    }

    @Override
    public void onSeekDone() {
        XLog.info(TAG, "onVideoSeeking :" + videoView.getVideoUrl());
    }

    /**
     * Clears the setup flag, so the next playback start sets up tracks and hints again.
     */
    @Override
    public void onRelease() {
        XLog.info(TAG, "onVideoCompleted :" + videoView.getVideoUrl());
        channelInfoShown = false;
    }

    /**
     * Heartbeat or empty-stream failures go through the same staged recovery as errors.
     */
    @Override
    public void onPlaybackError() {
        recoverSource("heartOrEmpty");
    }
}
