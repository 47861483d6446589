/*
 * Draws a playback control bar over a video view and drives it from remote keys and touch alike
 * through one shared focus index. bind must come first, because nearly every path returns early
 * while the video view or control listener is null. isControllable further requires the listener
 * to report ready and the screen lock to be unlocked. Keys enter through handleKeyEvent and
 * touches through dispatchTouchEvent, and both end in executeAction or the popup handlers, which
 * change the player, persist choices through PlayMemory or SpUtils, and then refresh the rows.
 * Three posted runnables share state with these paths: a 500 ms progress tick while shown, an
 * auto-hide timer, and a debounced seek commit. setLiveDelegate switches the bar into a live mode
 * that hides progress, time and on-demand controls.
 */
package com.zenvaria.fairy.ui.player.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.player.PlayerState;
import app.player.PlayerType;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.history.ConfirmDialog;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.fairy.ui.player.PlayMemory;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.ScreenLockController;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.xplayer.controller.BaseHqVideoView;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * 播放页控制条:遥控与触摸共用同一套焦点序号(0 进度条,1~12 播控与设置项),设置项点开后以弹窗列出选项。
 */
public class PlayerControlOverlay extends FrameLayout implements View.OnClickListener, PlayerProgressBar.SeekListener {

    /**
     * 进度/状态节拍。
     */
    private static final long PROGRESS_INTERVAL_MS = 500L;
    /**
     * 字幕同步可调范围 ±10s。
     */
    private static final long SYNC_LIMIT_MS = 10000L;
    /**
     * Each left or right press on the sync row shifts subtitle timing by this amount, so reaching
     * the ±10 s limit from zero takes 20 presses.
     */
    private static final long SYNC_STEP_MS = 500L;
    /**
     * scheduleHide uses the shorter delay while focus is below FOCUS_SPEED (progress bar and play
     * buttons) and the longer one for setting rows and later items.
     */
    private static final long AUTO_HIDE_MS = 8000L;
    private static final long AUTO_HIDE_LONG_MS = 15000L;

    /**
     * Quiet time after the last stepped seek before commitSeek runs; every new step removes and
     * reposts the runnable, so a held key keeps pushing the commit back.
     */
    private static final long SEEK_DEBOUNCE_MS = 500L;
    /**
     * After a committed seek, getDisplayPosition keeps showing the local target for up to this
     * long while the player's reading is still more than 2 s away from it.
     */
    private static final long SEEK_SETTLE_MS = 2500L;
    /**
     * Step sizes for seekBySteps: 15 s for the first press when the bar was hidden, then 10 s
     * below 20 key repeats, 30 s below 50, and 60 s beyond that. For example, repeat 25 moves 30
     * s.
     */
    private static final long SEEK_STEP_FIRST_MS = 15000L;
    private static final long SEEK_STEP_SHORT_MS = 10000L;
    private static final long SEEK_STEP_MEDIUM_MS = 30000L;
    private static final long SEEK_STEP_LONG_MS = 60000L;
    /**
     * Jump used by the forward button; it is committed at once rather than debounced.
     */
    private static final long FORWARD_STEP_MS = 30000L;
    private static final int NO_INDEX = -1;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private static final int MUTED_WHITE = 0x99FFFFFF;
    private static final int SELECTED_DIM = 0xA6000000;
    private static final int LIVE_RED = 0xFFFF4D4F;
    /**
     * Touch hit codes returned by hitTest next to focus indices. They sit above FOCUS_COUNT, so
     * handleAction never mistakes them for controls.
     */
    private static final int ACTION_BACK = 100;
    private static final int ACTION_POPUP = 101;
    private static final int ACTION_OUTSIDE = 102;
    /**
     * Vertical drag mode. It is chosen on the first qualifying scroll and cleared when the finger
     * lifts.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_BRIGHTNESS = 1;
    private static final int MODE_VOLUME = 2;
    /**
     * Popup hit codes are a base plus a row: 200 for option rows, 300 for tapping a subtitle
     * tuning row, 400 for its left arrow half and 500 for its right half. handleAction and
     * handleSubtitleAction test the larger bases first, so each range holds at most 100 rows.
     */
    private static final int ACTION_OPTION_BASE = 200;
    private static final int ACTION_SUBTITLE_BASE = 300;
    private static final int ACTION_SUBTITLE_LEFT_BASE = 400;
    private static final int ACTION_SUBTITLE_RIGHT_BASE = 500;
    /**
     * Minimum touch size; hitDistance enlarges smaller views to at least this size when matching
     * taps.
     */
    private static final int TOUCH_TARGET_DP = 48;
    /**
     * Focus value used while the bar is closed, so no control is highlighted.
     */
    private static final int NO_FOCUS = -1;
    /**
     * Focus indices also index focusViews and items. items only has entries from FOCUS_SPEED to
     * FOCUS_SOUND.
     */
    private static final int FOCUS_PROGRESS = 0;
    private static final int FOCUS_PLAY = 1;
    private static final int FOCUS_PREV = 2;
    private static final int FOCUS_NEXT = 3;
    private static final int FOCUS_FORWARD = 4;
    private static final int FOCUS_SPEED = 5;
    private static final int FOCUS_RATIO = 6;
    private static final int FOCUS_DECODER = 7;
    private static final int FOCUS_TRACK = 8;
    private static final int FOCUS_SUBTITLE = 9;
    private static final int FOCUS_SOUND = 10;
    private static final int FOCUS_REPLAY = 11;
    private static final int FOCUS_FEEDBACK = 12;
    private static final int FOCUS_COUNT = 13;
    /**
     * Left-to-right order for DPAD moves. The progress bar is left out because it is reached with
     * UP and left with DOWN.
     */
    private static final int[] FOCUS_ORDER = {
            FOCUS_PLAY, FOCUS_PREV, FOCUS_NEXT, FOCUS_FORWARD,
            FOCUS_SPEED, FOCUS_RATIO, FOCUS_DECODER, FOCUS_TRACK, FOCUS_SUBTITLE, FOCUS_SOUND,
            FOCUS_REPLAY, FOCUS_FEEDBACK};
    /**
     * Parallel to SPEED_LABELS. indexOfSpeed maps a player speed back to an index and falls back
     * to 0 (1.0×) when no value is within 0.01.
     */
    private static final float[] SPEED_VALUES = {1.0f, 1.25f, 1.5f, 2.0f};

    private static final String[] SPEED_LABELS = {"1.0×", "1.25×", "1.5×", "2.0×"};
    /**
     * Decoder choices as PlayerType ordinals, parallel to DECODER_LABEL_RES. IJK_PLAYER_HARD is
     * not listed, so getSavedDecoderIndex maps that type to the last index.
     */
    private static final int[] PLAYER_TYPE_IDS = {
            PlayerType.EXO_PLAYER.ordinal(),
            PlayerType.IJK_PLAYER_SOFT.ordinal(),
            PlayerType.SYSTEM_PLAYER.ordinal()
    };
    private static final int[] DECODER_LABEL_RES = {
            R.string.dialog_player_type_hard,
            R.string.dialog_player_type_soft,
            R.string.dialog_player_type_system
    };
    /**
     * Indexed by the saved aspect index. getSavedAspectIndex replaces any out-of-range value with
     * 3, the last entry.
     */
    private static final int[] ASPECT_LABEL_RES = {
            R.string.dialog_player_size_origin,

            R.string.dialog_player_size_center,
            R.string.dialog_player_size_full,
            R.string.activity_setting_size_auto
    };
    /**
     * Tuning rows of the subtitle popup. The array index is the row kind used by canAdjust,
     * subtitleValueText and adjustSubtitleRow: 0 size, 1 sync, 2 position, 3 background. Live mode
     * skips kind 1.
     */
    private static final int[] SUBTITLE_MENU_RES = {
            R.string.subtitle_size,
            R.string.subtitle_sync,
            R.string.subtitle_position,
            R.string.subtitle_background
    };
    /**
     * Value labels for the indexed tuning kinds; provider indices are clamped into these lengths
     * before display.
     */
    private static final int[] SUBTITLE_SIZE_RES = {
            R.string.subtitle_size_small,
            R.string.subtitle_size_medium,
            R.string.subtitle_size_large,
            R.string.subtitle_size_xlarge
    };
    private static final int[] SUBTITLE_POSITION_RES = {
            R.string.subtitle_position_normal,
            R.string.subtitle_position_raised
    };
    private static final int[] SUBTITLE_BACKGROUND_RES = {
            R.string.subtitle_background_none,
            R.string.subtitle_background_translucent
    };
    /**
     * Highlight colour for checked options, the time text during a seek, and the gesture level
     * bar.
     */
    private static final int ACCENT_COLOR = ImageViewUtils.colorAccent;
    /**
     * Alpha applied in updateFocusVisuals to setting rows whose holder is disabled.
     */
    private static final float DIMMED_ALPHA = 0.4f;
    private BaseHqVideoView videoView;
    private ControlListener controlListener;
    private LiveDelegate liveDelegate;
    /**
     * Cleared only by setLiveDelegate; decides whether the subtitle popup gets a sync row.
     */
    private boolean isVod = true;
    /**
     * When set, the subtitle row stays visible but disabled and shows this text even when there
     * are no tracks.
     */
    private String subtitleUnavailableText;
    private View bottomBar;
    private View barContent;
    private View backButton;
    private PlayerProgressBar progressBar;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView timeText;
    private TextView remainText;
    private View playButton;
    private ImageView playIcon;
    private TextView playText;
    private TextView prevButton;
    private TextView nextButton;
    private TextView forwardButton;
    private View rowDivider;
    private View replayItem;
    private ImageView replayIcon;
    private TextView replayText;
    private View feedbackItem;
    private ImageView feedbackIcon;
    private TextView feedbackText;
    private Runnable feedbackAction;
    private PlayerBarRow barRow;
    private TextView mediaInfoText;
    /**
     * Network speed sampling state for updateInfoText. lastSampleTime 0 means no baseline, and
     * showControls zeroes it so each opening samples afresh.
     */
    private long lastSampleTime;
    private long lastRxBytes;
    private String speedText;
    /**
     * Holders for the setting rows, filled only from FOCUS_SPEED to FOCUS_SOUND. The other slots
     * stay null, and isFocusable treats a null holder as enabled.
     */
    private final ItemHolder[] items = new ItemHolder[FOCUS_COUNT];
    /**
     * View for each focus index, used for hit testing, visibility checks and popup anchoring.
     */
    private final View[] focusViews = new View[FOCUS_COUNT];
    /**
     * Kept even while hidden; updateFocusVisuals draws it only while showing is true.
     */
    private int focusIndex = FOCUS_PLAY;
    /**
     * Last paused state drawn by updatePlayState. null forces the first redraw, and later calls
     * redraw only when the state flips.
     */
    private Boolean lastPaused;
    private boolean showing;
    /**
     * While seeking is true the bar shows seekTarget instead of the player position. commitSeek
     * clears it and issues the seek.
     */
    private boolean seeking;
    private long seekTarget;
    /**
     * Audio track chosen through this bar; -1 defers to the player's selected track. It is cleared
     * after decoder changes and playback errors.
     */
    private int audioIndex = -1;
    /**
     * Key for per-item settings in PlayMemory. When it is null, ratio and decoder choices go to
     * global SpUtils keys instead. It is never set in live mode.
     */
    private String memoryKey;
    /**
     * 记忆音轨本轮是否已还原。
     */
    private boolean trackRestored;
    /**
     * 播放失败对话框显示中。
     */
    private boolean errorDialogShowing;
    /**
     * Handles playback-error retries and reports the player type. onVideoReady releases it; reset
     * and detach reset it only outside live mode.
     */
    private final PlaybackRetryHelper retryHelper;
    /**
     * Setting index whose popup is open, or NO_INDEX. popupMenu, optionViews, subtitleRows and
     * checkedStates belong to the same popup, and dismissPopup clears them together.
     */
    private int activeMenu = NO_INDEX;
    private final List<TextView> optionViews = new ArrayList<>();
    private LinearLayout popupMenu;
    /**
     * Per-row toggles used only by the live sound popup. When non-null they replace the single
     * checkedIndex.
     */
    private boolean[] checkedStates;
    /**
     * checkedIndex marks the active choice and selectedIndex the highlighted row. In the subtitle
     * popup selectedIndex runs past optionViews into subtitleRows.
     */
    private int checkedIndex;
    private int selectedIndex;
    private ScreenLockController screenLock;
    private VisibilityListener visibilityListener;
    private SubtitleProvider subtitleProvider;
    private final List<SubtitleRow> subtitleRows = new ArrayList<>();
    /**
     * Key codes whose DOWN was handled. The matching UP and ACTION_MULTIPLE events are consumed as
     * well, so a key is never half handled.
     */
    private final SparseBooleanArray pressedKeys = new SparseBooleanArray();
    /**
     * Hit result captured at ACTION_DOWN and kept for the whole touch. NO_INDEX routes the events
     * to the gesture detector.
     */
    private int touchTarget = NO_INDEX;
    /**
     * Scratch rects reused by isVisibleIn and hitDistance so no allocation happens per touch. Each
     * call overwrites hitRect, so its contents must be read right away.
     */
    private final Rect hitRect = new Rect();
    private final Rect hitRectInflated = new Rect();
    private GestureDetector gestureDetector;
    /**
     * Label of the slide being logged. Non-null means a logSlideStart is still waiting for its
     * matching end.
     */
    private String seekReason;
    private LinearLayout gestureHint;
    private TextView gestureText;
    private View gestureBar;
    /**
     * Brightness or volume, from 0 to 1, at the moment the drag mode was chosen; handleScroll adds
     * the drag distance to it.
     */
    private float gestureStartValue;
    private int gestureMode = MODE_NONE;
    /**
     * Re-checks canAutoHide when it fires, because a popup, seek or pause may have started after
     * it was posted.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (canAutoHide()) {
                hideControls();
            }
        }
    };
    /**
     * Self-reposting tick that stops once showing is false. showControls removes it before
     * posting, so only one chain runs.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!showing) {
                return;
            }
            updatePlayState();
            updateProgressUi();
            updateInfoText();
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };
    /**
     * Debounced commit posted by seekBySteps and onKeyReleased.
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            commitSeek();
        }
    };
    /**
     * 最近一次提交 seek 的位置。
     */
    private long lastSeekPosition;
    /**
     * 该时刻前若系统读数偏离落点较大,仍以本地目标为准(见 getDisplayPosition)。
     */
    private long seekSettleUntil;
    /**
     * 各视图当前背景的记录,未变化时不重复设置。
     */
    private final WeakHashMap<View, Integer> tintCache = new WeakHashMap<>();
    /**
     * 本轮拖动起点,用于操作日志的"原来 xx"。
     */
    private long seekOriginMs = -1;
    /**
     * Posted 700 ms after a brightness or volume drag ends; showGestureHint removes it while a
     * drag continues.
     */
    private final Runnable hideGestureRunnable = new Runnable() {
        @Override
        public void run() {
            if (gestureHint != null) {
                gestureHint.setVisibility(GONE);
            }
        }
    };

    public PlayerControlOverlay(Context context) {
        this(context, null);
    }

    public PlayerControlOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * retryHelper is created before inflating, and bindViews then looks up every child, so all
     * view fields are set once construction returns.
     */
    public PlayerControlOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        retryHelper = new PlaybackRetryHelper(context);
        View.inflate(context, R.layout.view_player_control_overlay, this);
        bindViews();
    }

    /**
     * Handles every touch itself and returns true once controllable. On DOWN it hit-tests the bar,
     * focuses the control it hits and remembers it. Every later event of that touch goes to the
     * progress bar when that was hit. Other controls act on UP only if the finger is still on
     * them. Touches that miss every control feed the gesture detector, which handles taps, flings
     * and brightness or volume drags.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        /* 直播且控制条未显示时不拦截触摸。 */
        if (liveDelegate != null && !showing && touchTarget == NO_INDEX) {
            return false;
        }
        // If the overlay cannot be controlled, an open bar closes and the touch passes through.
        if (!isControllable()) {
            if (showing) hideControls();
            touchTarget = NO_INDEX;
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Any touch while the bar is shown restarts the auto-hide countdown.
            if (showing) scheduleHide();
            touchTarget = showing ? hitTest(event.getX(), event.getY()) : NO_INDEX;
            // A DOWN outside an open popup closes it and marks the touch ACTION_OUTSIDE. hitTest
            // never returns that code, so the rest of the touch does nothing and skips the gesture
            // detector.
            if (touchTarget == NO_INDEX && popupMenu != null) {
                dismissPopup();
                touchTarget = ACTION_OUTSIDE;
            } else if (touchTarget == FOCUS_PROGRESS) {
                dismissPopup();
            }
            // Only real focus indices move focus; hit codes such as ACTION_BACK or popup rows
            // leave it unchanged.
            if (touchTarget >= 0 && touchTarget < FOCUS_COUNT && isFocusable(touchTarget)) {
                setFocus(touchTarget);
            }
        }
        if (touchTarget != NO_INDEX) {
            if (touchTarget == FOCUS_PROGRESS) {
                forwardTouch(event);
            } else if (action == MotionEvent.ACTION_UP
                    && hitTest(event.getX(), event.getY()) == touchTarget) {
                // The action fires only when UP lands on the same target as DOWN, so sliding off a
                // button cancels it.
                handleAction(touchTarget);
            }
        } else {
            // gestureMode resets on each DOWN so handleScroll picks brightness or volume afresh.
            if (action == MotionEvent.ACTION_DOWN) gestureMode = MODE_NONE;
            gestureDetector.onTouchEvent(event);
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && gestureMode != MODE_NONE) {
                gestureMode = MODE_NONE;
                removeCallbacks(hideGestureRunnable);
                // The gesture hint stays on screen 700 ms after the drag ends.
                postDelayed(hideGestureRunnable, 700L);
            }
        }
        // Cleared here so the next touch always starts with a fresh hit test.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = NO_INDEX;
        }
        return true;
    }

    /**
     * Only a ShortVideoView is handed to the retry helper. refreshAll here fills the rows before
     * the bar is first shown.
     */
    public void bind(BaseHqVideoView videoView, ControlListener controlListener) {
        this.videoView = videoView;
        this.controlListener = controlListener;
        if (videoView instanceof ShortVideoView) {
            retryHelper.setVideoView((ShortVideoView) videoView);
        }
        refreshAll();
    }

    /**
     * Refreshes the bar and an open subtitle popup after outside changes, and does nothing while
     * hidden.
     */
    public void refreshIfShown() {
        if (videoView == null || !showing) {
            return;
        }
        refreshAll();
        if (popupMenu != null && activeMenu == FOCUS_SUBTITLE) {
            refreshSubtitleMenuState();
        }
    }

    /**
     * Cancels all posted work and the popup without logging a close or notifying listeners, unlike
     * hideControls.
     */
    public void detach() {
        removeCallbacks(hideGestureRunnable);
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        removeCallbacks(seekRunnable);
        dismissPopup();
        showing = false;
        if (liveDelegate == null) retryHelper.reset();
        statusIcon.clearAnimation();
    }

    /**
     * The opening steps run only when the bar goes from hidden to shown: network sampling
     * restarts, the content fades in, everything refreshes, the progress tick starts and listeners
     * are notified. Focus and the hide timer are set on every call, so calling this while shown
     * only moves focus.
     */
    public void showControls(int defaultFocus) {
        if (!isControllable()) {
            return;
        }
        if (!showing) {
            showing = true;
            OperationLog.logOpen("控制栏");
            /* 重新显示时网速重新采样。 */
            lastSampleTime = 0;
            speedText = null;
            barContent.setVisibility(VISIBLE);
            mediaInfoText.setVisibility(VISIBLE);
            Animation anim = new AlphaAnimation(0, 1);
            anim.setDuration(150);
            barContent.startAnimation(anim);
            refreshAll();
            removeCallbacks(progressRunnable);
            postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
            notifyVisibility();
        }
        /* 指定焦点不可用则回退到默认焦点。 */
        setFocus(isFocusable(defaultFocus) ? defaultFocus : getDefaultFocus());
        scheduleHide();
    }

    public void showControlsDefault() {
        showControls(getDefaultFocus());
    }

    /**
     * Live mode hides the speed row, so it starts on the ratio row instead.
     */
    public void showSettingsControls() {
        showControls(liveDelegate != null ? FOCUS_RATIO : FOCUS_SPEED);
    }

    /**
     * An unfinished seek is dropped, not committed, and its log is closed as cancelled.
     * updateFocusVisuals runs even when the bar is already hidden, so highlights are always
     * cleared.
     */
    public void hideControls() {
        dismissPopup();
        if (seeking) {
            seeking = false;
            removeCallbacks(seekRunnable);
            if (seekReason != null) {
                OperationLog.logSlideEnd(seekReason, "取消");
                seekReason = null;
            }
        }
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        if (showing) {
            showing = false;
            OperationLog.logClose("控制栏");
            barContent.clearAnimation();
            barContent.setVisibility(GONE);
            mediaInfoText.setVisibility(GONE);
            notifyVisibility();
        }
        updateFocusVisuals();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * For a track chosen outside the bar. It is saved per item only in on-demand mode with a
     * memory key and a bound view.
     */
    public void setAudioIndex(int audioIndex) {
        this.audioIndex = audioIndex;
        if (liveDelegate == null && memoryKey != null && videoView != null) {
            PlayMemory.saveTrackIndex(memoryKey, videoView.trackInfo, audioIndex);
        }
        if (showing) {
            refreshItems();
        }
    }

    /**
     * A null runnable hides the feedback item, which isFocusable then skips.
     */
    public void setFeedbackListener(Runnable runnable) {
        feedbackAction = runnable;
        feedbackItem.setVisibility(runnable == null ? GONE : VISIBLE);
    }

    /**
     * Call once the player is ready. It releases retry state and re-applies a remembered audio
     * track; restoreAudioTrack does that only once per memory key.
     */
    public void onVideoReady() {
        retryHelper.release();
        restoreAudioTrack();
    }

    /**
     * 切节目时重置展示状态与重试状态。
     */
    public void reset() {
        if (liveDelegate == null) retryHelper.reset();
        audioIndex = -1;
        trackRestored = false;
        seeking = false;
        seekReason = null;
        seekSettleUntil = 0;
        removeCallbacks(seekRunnable);
        dismissPopup();
        refreshAll();
        scheduleHide();
    }

    /**
     * Re-applies the stored per-item settings; does nothing in live mode or without a key.
     */
    public void applyMemory() {
        if (liveDelegate != null) return;
        if (memoryKey != null) {
            PlayMemory.applyToPlayer(memoryKey);
        }
    }

    /**
     * Applies the stored settings, then restores speed, using 1× when no positive speed is saved.
     * Clearing trackRestored lets the next onVideoReady restore this item's audio track.
     */
    public void setMemoryKey(String memoryKey) {
        if (liveDelegate != null) return;
        this.memoryKey = memoryKey;
        this.trackRestored = false;
        if (memoryKey == null) {
            return;
        }
        PlayMemory.applyToPlayer(memoryKey);
        if (videoView != null) {
            float speed = PlayMemory.getSavedSpeed(memoryKey);
            videoView.setSpeed(speed > 0 ? speed : 1f);
            videoView.relayoutAll();
        }
        if (controlListener != null) {
            controlListener.onMemoryChanged();
        }
        if (videoView != null) {
            refreshItems();
        }
    }

    /**
     * In on-demand mode visibility is left as the layout sets it; live mode hides the line when
     * the text is empty.
     */
    public void setSubtitle(CharSequence text) {
        subtitleText.setText(text);
        if (liveDelegate != null) {
            subtitleText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * 设置直播代理:隐藏进度、时间与点播播控,状态改为闪烁的直播红点。
     */
    public void setLiveDelegate(LiveDelegate delegate) {
        this.liveDelegate = delegate;
        this.isVod = false;
        progressBar.setVisibility(GONE);
        View timeRow = findViewById(R.id.player_bar_time_row);
        if (timeRow != null) timeRow.setVisibility(GONE);
        playButton.setVisibility(GONE);
        prevButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        forwardButton.setVisibility(GONE);
        rowDivider.setVisibility(GONE);
        replayItem.setVisibility(GONE);

        // With its row gone the speed item fails isFocusable, so DPAD moves skip it.
        items[FOCUS_SPEED].row.setVisibility(GONE);

        TextView topState = (TextView) findViewById(R.id.player_bar_top_state);
        if (topState != null) topState.setText(R.string.live_bar_on_air);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(LIVE_RED);
        statusIcon.clearColorFilter();
        statusIcon.setImageDrawable(dot);
        int dot8 = dpHeight(5);
        statusIcon.setPadding(dot8, dot8, dot8, dot8);
        statusText.setText(R.string.live_bar_live);
        statusText.setTextColor(LIVE_RED);
        Animation blink = new AlphaAnimation(1f, 0.25f);
        blink.setDuration(800);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        statusIcon.startAnimation(blink);
        subtitleText.setVisibility(TextUtils.isEmpty(subtitleText.getText()) ? GONE : VISIBLE);
        // Focus is recomputed because the play button and progress bar have just been hidden.
        focusIndex = getDefaultFocus();
        refreshAll();
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setSubtitleProvider(SubtitleProvider provider) {
        this.subtitleProvider = provider;
        refreshSubtitleMenuState();
    }

    public void setScreenLock(ScreenLockController screenLock) {
        this.screenLock = screenLock;
        // The lock is told the current visibility at once, then again on every change through
        // notifyVisibility.
        if (screenLock != null) screenLock.setForceShow(showing);
    }

    public void setOnVisibilityChangeListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * 当前条实际占用多高(从本视图底向上)。
     */
    public int getControlsInset() {
        // Measures from the top of the bar's first child down to this view's bottom. For example,
        // a 1080 px view whose bar starts at 600 with its first child 100 below gives 1080 - 700 =
        // 380. Before layout, or when the result is not positive, it returns a fixed scaled 430.
        if (bottomBar instanceof ViewGroup && getHeight() > 0 && bottomBar.getHeight() > 0) {
            ViewGroup group = (ViewGroup) bottomBar;
            if (group.getChildCount() > 0) {
                int barBottom = bottomBar.getTop() + group.getChildAt(0).getTop();
                int inset = getHeight() - barBottom;
                if (inset > 0) return inset;
            }
        }
        return dpHeight(430);
    }

    /**
     * Opens the bar automatically when playback is paused while hidden. When shown, it redraws
     * state and restarts the hide timer, which will not post while paused.
     */
    public void refreshPlayState() {
        if (videoView == null) {
            return;
        }
        if (isPaused() && !showing && isControllable()) {
            showControls(FOCUS_PLAY);
        } else if (showing) {
            updatePlayState();
            updateProgressUi();
            scheduleHide();
        }
    }

    /**
     * When the open subtitle popup no longer has one row per provider track plus the off row, it
     * is closed rather than rebuilt, because option rows are fixed when built.
     */
    public void refreshSubtitleMenuState() {
        if (popupMenu != null && activeMenu == FOCUS_SUBTITLE) {
            if (hasSubtitleTracks() && subtitleProvider.getTrackLabels().size() + 1 == optionViews.size()) {
                checkedIndex = subtitleProvider.getSelectedTrack() + 1;
                refreshOptionStates();
            } else {
                dismissPopup();
            }
        }
        if (videoView != null) refreshItems();
    }

    public void setSubtitleUnavailableText(String text) {
        subtitleUnavailableText = text;
        if (videoView != null) refreshItems();
    }

    /**
     * System keys are never consumed. An UP is consumed only if its DOWN was handled or a popup is
     * open, and other non-DOWN actions follow the same rule. Only DOWN events reach handleKeyDown.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                return false;
            default:
                break;
        }
        if (videoView == null || controlListener == null) {
            return false;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_UP) {
            boolean pressed = pressedKeys.get(keyCode, false);
            pressedKeys.delete(keyCode);
            if (pressed) {
                onKeyReleased(keyCode);
                return true;
            }
            return popupMenu != null;
        }
        if (action != KeyEvent.ACTION_DOWN) {
            return popupMenu != null || pressedKeys.get(keyCode, false);
        }
        boolean handled = handleKeyDown(keyCode, event);
        if (handled) {
            pressedKeys.put(keyCode, true);
        }
        return handled;
    }

    /**
     * Returns false only for P2P errors, and only when no dialog is showing and no login is
     * pending. Otherwise the retry helper gets the first chance, and the failure dialog opens only
     * if it declines. While a dialog is up or login is pending, errors are swallowed.
     */
    public boolean onPlayError(Throwable error) {
        if (!errorDialogShowing && !AuthState.isLoginPending()) {
            if (PlaybackRetryHelper.isP2pError(error)) {
                return false;
            }
            if (retryHelper.onPlaybackError(error)) {
                audioIndex = -1;
                refreshItems();
                return true;
            }
            showPlayFailDialog();
        }
        return true;
    }

    /**
     * dispatchTouchEvent never passes touches on to children, so this runs only for clicks
     * triggered in other ways, such as performClick.
     */
    @Override
    public void onClick(View view) {
        if (videoView == null || controlListener == null) {
            return;
        }
        if (view == backButton) {
            controlListener.onBack();
            return;
        }
        for (int i = FOCUS_PLAY; i < FOCUS_COUNT; i++) {
            if (focusViews[i] == view) {
                handleAction(i);
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        removeCallbacks(seekRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Compares with a 0.01 tolerance because speeds are floats; any other speed reads as index 0.
     */
    private static int indexOfSpeed(float speed) {
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (Math.abs(SPEED_VALUES[i] - speed) < 0.01f) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Always removes the pending hide first and reposts only if canAutoHide allows it. Calling
     * this while a popup, seek or pause is active therefore leaves no hide pending.
     */
    private void scheduleHide() {
        removeCallbacks(hideRunnable);
        if (canAutoHide()) {
            postDelayed(hideRunnable, focusIndex >= FOCUS_SPEED ? AUTO_HIDE_LONG_MS : AUTO_HIDE_MS);
        }
    }

    private boolean canAutoHide() {
        return showing && popupMenu == null && !seeking && !isPaused() && !progressBar.isDragging();
    }

    /**
     * updatePrevNext can move focus, so it runs before the highlights are drawn last.
     */
    private void refreshAll() {
        if (videoView == null) {
            return;
        }
        updatePrevNext();
        updatePlayState();
        updateProgressUi();
        refreshItems();
        updateInfoText();
        updateFocusVisuals();
    }

    /**
     * 顶栏信息:分辨率 · 解码器 · 网速。
     * 网速用 TrafficStats 总接收增量采样(距上次 ≥ 900ms 才重算),< 1M 按 Kbps,≥ 1M 按 Mbps。
     */
    private void updateInfoText() {
        if (mediaInfoText == null || videoView == null) return;
        StringBuilder sb = new StringBuilder();
        int w = videoView.getVideoWidth();
        int h = videoView.getVideoHeight();
        if (w > 0 && h > 0) sb.append(w).append('×').append(h);
        PlayerType type = videoView.getPlayerType();
        int decoderRes = 0;
        if (type == PlayerType.EXO_PLAYER || type == PlayerType.IJK_PLAYER_HARD) decoderRes = R.string.dialog_player_type_hard;
        else if (type == PlayerType.IJK_PLAYER_SOFT) decoderRes = R.string.dialog_player_type_soft;
        else if (type == PlayerType.SYSTEM_PLAYER) decoderRes = R.string.dialog_player_type_system;
        if (decoderRes != 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(getContext().getString(decoderRes).trim());
        }
        // Speed is recomputed only when at least 900 ms have passed since the baseline and the
        // counter has not gone backwards. For example, 1,250,000 bytes over 1000 ms gives
        // 10,000,000 bps, shown as 10.0 Mbps, while 50,000 bytes gives 400 Kbps.
        long now = SystemClock.uptimeMillis();
        long rx = TrafficStats.getTotalRxBytes();
        if (rx != TrafficStats.UNSUPPORTED) {
            if (lastSampleTime > 0 && now - lastSampleTime >= 900L && rx >= lastRxBytes) {
                long bps = (rx - lastRxBytes) * 8L * 1000L / (now - lastSampleTime);
                speedText = bps >= 1_000_000L
                        ? String.format(Locale.US, "%.1f Mbps", bps / 1_000_000f)
                        : (bps / 1000L) + " Kbps";
            }
            // The baseline moves only when a sample is taken, so ticks under 900 ms keep measuring
            // from the older point. A counter that went backwards moves the baseline without
            // showing a speed.
            if (lastSampleTime == 0 || now - lastSampleTime >= 900L) {
                lastRxBytes = rx;
                lastSampleTime = now;
            }
        }
        // The last speed text stays on screen between samples.
        if (speedText != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(getContext().getString(R.string.player_media_info_speed, speedText));
        }
        mediaInfoText.setText(sb);
    }

    /**
     * Buttons without a previous or next item are hidden, and isFocusable then skips them.
     */
    private void updatePrevNext() {
        boolean hasPrevious = controlListener != null && controlListener.hasPrevious();
        boolean hasNext = controlListener != null && controlListener.hasNext();
        prevButton.setVisibility(hasPrevious ? VISIBLE : GONE);
        nextButton.setVisibility(hasNext ? VISIBLE : GONE);
        /* 当前焦点不可用时回到默认焦点。 */
        if (!isFocusable(focusIndex) && focusIndex != FOCUS_PROGRESS) {
            focusIndex = getDefaultFocus();
        }
    }

    /**
     * The status icon shows the current state, while the play button shows the opposite action.
     */
    private void updatePlayState() {
        if (liveDelegate != null) return;
        boolean paused = isPaused();
        if (lastPaused != null && lastPaused == paused) {
            return;
        }
        lastPaused = paused;
        statusIcon.setImageResource(paused ? R.drawable.player_bar_ic_pause : R.drawable.player_bar_ic_play);
        statusText.setText(paused ? R.string.player_bar_paused : R.string.player_bar_now_playing);
        playIcon.setImageResource(paused ? R.drawable.player_bar_ic_play : R.drawable.player_bar_ic_pause);
        playText.setText(paused ? R.string.player_bar_resume : R.string.player_bar_pause);
    }

    /**
     * Live mode has no progress, so nothing is drawn there.
     */
    private void updateProgressUi() {
        if (liveDelegate != null) return;
        long duration = Math.max(0, videoView.getDuration());
        long current = getDisplayPosition();
        /* 越过结尾时停在终点,不超出时长。 */
        if (duration > 0 && current > duration) {
            current = duration;
        }
        long buffered = videoView.getBufferedPosition();
        progressBar.updateProgress(duration, current, Math.max(buffered, 0));
        updateTimeText(duration, current);
    }

    /**
     * Example: a seek committed to 600000 ms. For up to 2.5 s a reading of 120000 still returns
     * 600000, while a reading of 599000, within 2 s of the target, ends the window and is
     * returned.
     */
    private long getDisplayPosition() {
        if (seeking) {
            return seekTarget;
        }
        long position = Math.max(0, videoView.getCurrentPosition());
        /* 跳转后到点前,系统读数偏离落点超过 2s 时仍信本地目标;读数已逼近落点或超时即放行。 */
        if (seekSettleUntil > 0) {
            long now = SystemClock.uptimeMillis();
            if (now < seekSettleUntil && Math.abs(position - lastSeekPosition) > 2000) {
                return lastSeekPosition;
            }
            seekSettleUntil = 0;
        }
        return position;
    }

    /**
     * Hours are shown for both values once the duration reaches one hour, so the two halves match.
     * Remaining minutes round up, so 61 s shows 2 min; under a minute whole seconds show, so 59.9
     * s shows 59.
     */
    private void updateTimeText(long duration, long position) {
        if (duration <= 0) {
            timeText.setText("--:-- / --:--");
            remainText.setText("");
            return;
        }
        boolean hour = duration >= 3600 * 1000L;
        timeText.setText(formatTime(position, hour) + " / " + formatTime(duration, hour));
        /* 拖动中时间文字高亮。 */
        timeText.setTextColor(seeking ? ACCENT_COLOR : WHITE);
        long remain = Math.max(0, duration - position);
        if (remain >= 60 * 1000L) {
            remainText.setText(getContext()
                    .getString(R.string.player_bar_remaining_min, (int) ((remain + 59999) / 60000)));
        } else {
            remainText.setText(getContext()
                    .getString(R.string.player_bar_remaining_sec, (int) (remain / 1000)));
        }
    }

    private void updateFocusVisuals() {
        /* 关闭态条内一律无高亮。 */
        int focus = showing ? focusIndex : NO_FOCUS;
        progressBar.setSelectedState(focus == FOCUS_PROGRESS);

        boolean playFocus = focus == FOCUS_PLAY;
        applyFocusBackground(playButton,
                playFocus ? R.drawable.player_bar_focus_pill : R.drawable.player_bar_normal_pill, playFocus, 200);
        tintIcon(playIcon, playFocus ? BLACK : WHITE);
        playText.setTextColor(playFocus ? BLACK : WHITE);

        updateButtonFocus(prevButton, focus == FOCUS_PREV);
        updateButtonFocus(nextButton, focus == FOCUS_NEXT);
        updateButtonFocus(forwardButton, focus == FOCUS_FORWARD);

        // Setting rows are also dimmed when disabled, whatever the focus.
        for (int i = FOCUS_SPEED; i <= FOCUS_SOUND; i++) {
            ItemHolder holder = items[i];
            boolean selected = focus == i;
            applyFocusBackground(holder.row,
                    selected ? R.drawable.player_bar_focus_item : 0, selected, 10);
            tintIcon(holder.icon, selected ? BLACK : WHITE);
            holder.label.setTextColor(selected ? SELECTED_DIM : MUTED_WHITE);
            holder.value.setTextColor(selected ? BLACK : WHITE);
            if (holder.arrow != null) {
                tintIcon(holder.arrow, selected ? BLACK : MUTED_WHITE);
            }
            holder.row.setAlpha(holder.enabled ? 1f : DIMMED_ALPHA);
        }

        boolean replayFocus = focus == FOCUS_REPLAY;
        applyFocusBackground(replayItem,
                replayFocus ? R.drawable.player_bar_focus_item : 0, replayFocus, 10);
        tintIcon(replayIcon, replayFocus ? BLACK : WHITE);
        replayText.setTextColor(replayFocus ? BLACK : WHITE);

        boolean feedbackFocus = focus == FOCUS_FEEDBACK;
        applyFocusBackground(feedbackItem,
                feedbackFocus ? R.drawable.player_bar_focus_item : 0, feedbackFocus, 10);
        tintIcon(feedbackIcon, feedbackFocus ? BLACK : WHITE);
        feedbackText.setTextColor(feedbackFocus ? BLACK : WHITE);
    }

    /**
     * Expects every button to have a start compound drawable, since index 0 of
     * getCompoundDrawablesRelative is tinted directly.
     */
    private void updateButtonFocus(TextView button, boolean selected) {
        applyFocusBackground(button,
                selected ? R.drawable.player_bar_focus_pill : R.drawable.player_bar_normal_btn, selected, 200);
        button.getCompoundDrawablesRelative()[0].setColorFilter(selected ? BLACK : WHITE, PorterDuff.Mode.SRC_IN);
        button.setTextColor(selected ? BLACK : WHITE);
    }

    /**
     * 默认聚焦"播放/暂停";该项不可用则落到首个可用项。
     */
    private int getDefaultFocus() {
        return isFocusable(FOCUS_PLAY) ? FOCUS_PLAY : firstFocusable();
    }

    /**
     * Falls back to the progress bar when nothing in FOCUS_ORDER is visible and enabled.
     */
    private int firstFocusable() {
        for (int index : FOCUS_ORDER) {
            if (isFocusable(index)) {
                return index;
            }
        }
        return FOCUS_PROGRESS;
    }

    /**
     * A control is usable only when it exists, is visible and, for setting rows, is enabled.
     */
    private boolean isFocusable(int index) {
        if (index < FOCUS_PROGRESS || index >= FOCUS_COUNT) {
            return false;
        }
        View view = focusViews[index];
        if (view == null) {
            return false;
        }
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        ItemHolder holder = items[index];
        return holder == null || holder.enabled;
    }

    /**
     * Every key and touch path checks this first; it fails while the screen lock is locked.
     */
    private boolean isControllable() {
        return controlListener != null && videoView != null && controlListener.isReady()
                && (screenLock == null || !screenLock.isLocked());
    }

    private static boolean isOkKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Does not restart the hide timer; callers call scheduleHide themselves.
     */
    private void setFocus(int index) {
        focusIndex = index;
        updateFocusVisuals();
    }

    /**
     * Skips hidden or disabled entries and stops at either end without wrapping. A focus that is
     * not in FOCUS_ORDER, which is the progress bar, jumps to the first usable entry.
     */
    private void moveFocus(int direction) {
        int position = NO_INDEX;
        for (int i = 0; i < FOCUS_ORDER.length; i++) {
            if (FOCUS_ORDER[i] == focusIndex) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            setFocus(firstFocusable());
            return;
        }
        int next = position;
        while (true) {
            next += direction;
            if (next < 0 || next >= FOCUS_ORDER.length) {
                return;
            }
            if (isFocusable(FOCUS_ORDER[next])) {
                setFocus(FOCUS_ORDER[next]);
                return;
            }
        }
    }

    /**
     * 左/右键松开时若仍在快进快退,重新计时防抖提交。
     */
    private void onKeyReleased(int keyCode) {
        // Each step already posted the commit. Reposting on release measures the 500 ms from the
        // release, so a long hold commits half a second after the key is let go.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && seeking) {
            removeCallbacks(seekRunnable);
            postDelayed(seekRunnable, SEEK_DEBOUNCE_MS);
        }
    }

    /**
     * An open popup takes every key, consumed whether or not it acts. While hidden in live mode no
     * key opens the bar from here.
     */
    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (!isControllable()) {
            if (showing) hideControls();
            return false;
        }
        if (popupMenu != null) {
            handleOptionKey(keyCode, event);
            return true;
        }
        if (!showing) {
            if (liveDelegate != null) return false;
            /* 隐藏时:OK 显示控制条,左/右直接快进快退,菜单键聚焦倍速。 */
            if (isOkKey(keyCode)) {
                // Repeats are consumed without reopening, so holding OK does not trigger the play
                // control.
                if (event.getRepeatCount() == 0) showControls(FOCUS_PLAY);
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                // The bar opens on the progress bar, and the first press is a plain 15 s step.
                showControls(FOCUS_PROGRESS);
                seekBySteps(keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1,
                        event.getRepeatCount(), true);
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
                if (event.getRepeatCount() == 0) showControls(FOCUS_SPEED);
                return true;
            }
            return false;
        }
        if (isOkKey(keyCode)) {
            // Held OK acts once, but each repeat still restarts the hide timer.
            if (event.getRepeatCount() == 0) executeAction(focusIndex);
            scheduleHide();
            return true;
        }
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                // The progress bar is hidden in live mode, so UP there keeps the current focus.
                if (focusIndex != FOCUS_PROGRESS && liveDelegate == null) setFocus(FOCUS_PROGRESS);
                scheduleHide();
                return true;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusIndex == FOCUS_PROGRESS) {
                    setFocus(isFocusable(FOCUS_PLAY) ? FOCUS_PLAY : firstFocusable());
                }
                scheduleHide();
                return true;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusIndex == FOCUS_PROGRESS) {
                    seekBySteps(keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1,
                            event.getRepeatCount(), false);
                } else {
                    moveFocus(keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    scheduleHide();
                }
                return true;
            case android.view.KeyEvent.KEYCODE_BACK:
            case android.view.KeyEvent.KEYCODE_MENU:
                // BACK and MENU close the bar and are consumed, repeats included.
                if (event.getRepeatCount() == 0) hideControls();
                return true;
            default:
                return false;
        }
    }

    /**
     * In list popups, LEFT, RIGHT, BACK and MENU close without selecting, and UP and DOWN keep
     * selectedIndex between 0 and the last row.
     */
    private void handleOptionKey(int keyCode, KeyEvent event) {
        if (activeMenu == FOCUS_SUBTITLE) {
            handleSubtitleKey(keyCode, event);
            return;
        }
        if (isOkKey(keyCode)) {
            if (event.getRepeatCount() == 0) {
                selectOption(selectedIndex);
            }
            return;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    refreshOptionStates();
                }
                return;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedIndex < optionViews.size() - 1) {
                    selectedIndex++;
                    refreshOptionStates();
                }
                return;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getRepeatCount() == 0) {
                    dismissPopup();
                }
                return;
            default:
                return;
        }
    }

    /**
     * 左/右键快进快退:按住期间只累加目标,防抖到点统一提交一次 seek。
     * plainSeek 为隐藏态直接快进时首步 15s;其后按长按次数 10s/30s/60s 递进。
     */
    private void seekBySteps(int direction, int repeatCount, boolean plainSeek) {
        long duration = videoView.getDuration();
        if (duration <= 0) {
            return;
        }
        boolean firstStep = plainSeek && repeatCount == 0;
        long step;
        if (firstStep) {
            step = SEEK_STEP_FIRST_MS;
        } else if (repeatCount < 20) {
            step = SEEK_STEP_SHORT_MS;
        } else if (repeatCount < 50) {
            step = SEEK_STEP_MEDIUM_MS;
        } else {
            step = SEEK_STEP_LONG_MS;
        }
        // The first step of a run records the origin for the log and starts from the displayed
        // position, which may still be a settling seek target.
        if (!seeking) {
            seeking = true;
            seekOriginMs = getDisplayPosition();
            seekTarget = seekOriginMs;
            seekReason = "快进快退";
            OperationLog.logSlideStart(seekReason);
        }
        // Example: duration 100 s and a target of 95 s plus 10 s clamps to 97 s, three seconds
        // before the end.
        seekTarget = clampSeek(seekTarget + direction * step, duration);
        // The hide is cancelled and the commit reposted, so the bar stays open and no seek reaches
        // the player until 500 ms pass without a new step.
        cancelPendingUpdates();
        postDelayed(seekRunnable, SEEK_DEBOUNCE_MS);
        updateProgressUi();
    }

    private void cancelPendingUpdates() {
        removeCallbacks(hideRunnable);
        removeCallbacks(seekRunnable);
    }

    /**
     * Moves the event into the progress bar's coordinates and pins y inside its height, so
     * vertical drift during a drag still reaches the bar. The obtained copy is recycled once
     * dispatched.
     */
    private void forwardTouch(MotionEvent event) {
        if (!isVisibleIn(progressBar, hitRect)) return;
        float y = Math.max(hitRect.top, Math.min(event.getY(), hitRect.bottom - 1));
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getX() - hitRect.left, y - hitRect.top);
        progressBar.dispatchTouchEvent(copy);
        copy.recycle();
    }

    /**
     * Handles hit codes in falling ranges: back, subtitle rows (300 and up), option rows (200 and
     * up), then focus indices. ACTION_POPUP and ACTION_OUTSIDE fall through every check and do
     * nothing. Tapping the setting whose popup is open only closes it; any other control closes
     * the popup and then acts.
     */
    private void handleAction(int action) {
        if (videoView == null || controlListener == null) {
            return;
        }
        if (action == ACTION_BACK) {
            controlListener.onBack();
            return;
        }
        if (action >= ACTION_SUBTITLE_BASE) {
            handleSubtitleAction(action);
            return;
        }
        if (action >= ACTION_OPTION_BASE) {
            int index = action - ACTION_OPTION_BASE;
            if (popupMenu != null && index < optionViews.size()) {
                selectOption(index);
            }
            return;
        }
        if (action < FOCUS_PLAY || action >= FOCUS_COUNT || !isFocusable(action)) {
            return;
        }
        boolean execute = true;
        if (popupMenu != null && activeMenu == action) {
            execute = false;
        }
        dismissPopup();
        setFocus(action);
        if (execute) {
            executeAction(action);
        }
        scheduleHide();
    }

    /**
     * Decodes the row and direction from the hit code. For example, 502 is row 2 with +1, 401 is
     * row 1 with -1, and 300 only highlights row 0. The highlight index is offset past the option
     * rows.
     */
    private void handleSubtitleAction(int action) {
        if (popupMenu == null || activeMenu != FOCUS_SUBTITLE) {
            return;
        }
        int row;
        int direction;
        if (action >= ACTION_SUBTITLE_RIGHT_BASE) {
            row = action - ACTION_SUBTITLE_RIGHT_BASE;
            direction = 1;
        } else if (action >= ACTION_SUBTITLE_LEFT_BASE) {
            row = action - ACTION_SUBTITLE_LEFT_BASE;
            direction = -1;
        } else {
            row = action - ACTION_SUBTITLE_BASE;
            direction = 0;
        }
        if (row >= 0 && row < subtitleRows.size()) {
            selectedIndex = optionViews.size() + row;
            if (direction != 0) {
                adjustSubtitleRow(row, direction);
            } else {
                refreshOptionStates();
            }
        }
    }

    private void executeAction(int action) {
        // Logged before acting, so toggle logs describe the action about to happen.
        trackAction(action);
        switch (action) {
            case FOCUS_PROGRESS:
                // OK on the progress bar during a stepped seek commits at once instead of waiting
                // for the debounce.
                if (seeking) {
                    removeCallbacks(seekRunnable);
                    commitSeek();
                } else {
                    togglePlayPause();
                }
                break;
            case FOCUS_PLAY:
                togglePlayPause();
                break;
            case FOCUS_PREV:
                if (controlListener.hasPrevious()) {
                    controlListener.previous();
                }
                break;
            case FOCUS_NEXT:
                if (controlListener.hasNext()) {
                    controlListener.next();
                }
                break;
            case FOCUS_FORWARD:
                seekForward30();
                break;
            case FOCUS_SPEED:
            case FOCUS_RATIO:
            case FOCUS_DECODER:
            case FOCUS_TRACK:
            case FOCUS_SUBTITLE:
                showOptions(action);
                break;
            case FOCUS_SOUND:
                // In live mode the sound item opens a two-toggle popup; in on-demand mode it flips
                // mute directly.
                if (liveDelegate != null) {
                    showOptions(FOCUS_SOUND);
                } else {
                    videoView.setMute(!videoView.isMuted());
                    refreshItems();
                    updateFocusVisuals();
                }
                break;
            case FOCUS_REPLAY:
                restartPlayback();
                break;
            case FOCUS_FEEDBACK:
                if (feedbackAction != null) {
                    // The bar closes before the feedback action runs.
                    hideControls();
                    feedbackAction.run();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logging failures are swallowed so they cannot block the action.
     */
    private void trackAction(int action) {
        try {
            switch (action) {
                case FOCUS_PROGRESS:
                    if (!seeking) {
                        OperationLog.logTap(!isPaused() ? "暂停" : "继续");
                    }
                    break;
                case FOCUS_PLAY:
                    OperationLog.logTap(!isPaused() ? "暂停" : "继续");
                    break;
                case FOCUS_PREV:
                    OperationLog.logTap("上一集");
                    break;
                case FOCUS_NEXT:
                    OperationLog.logTap("下一集");
                    break;
                case FOCUS_FORWARD:
                    OperationLog.logTap("快进");
                    break;
                case FOCUS_SOUND:
                    if (liveDelegate == null) {
                        OperationLog.logTap(videoView.isMuted() ? "打开声音" : "静音");
                    }
                    break;
                case FOCUS_REPLAY:
                    OperationLog.logTap("重新播放");
                    break;
                case FOCUS_FEEDBACK:
                    OperationLog.logTap("导出日志");
                    break;
                default:
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Log labels for popup menus; unknown actions log their number.
     */
    private static String menuTitle(int action) {
        switch (action) {
            case FOCUS_SPEED:
                return "倍速";
            case FOCUS_RATIO:
                return "画面比例";
            case FOCUS_DECODER:
                return "解码方式";
            case FOCUS_TRACK:
                return "音轨";
            case FOCUS_SUBTITLE:
                return "字幕";
            case FOCUS_SOUND:
                return "声音";
            default:
                return String.valueOf(action);
        }
    }

    /**
     * Builds the option list for one setting and returns without a popup when speed or audio
     * tracks are unsupported. It then places the popup above the setting's row and cancels
     * auto-hide until the popup closes.
     */
    private void showOptions(int action) {
        dismissPopup();
        OperationLog.logOpenDetail("控制栏", menuTitle(action));
        if (action == FOCUS_SUBTITLE) {
            showSubtitleMenu();
            return;
        }
        List<String> items = new ArrayList<>();
        int checked;
        switch (action) {
            case FOCUS_SPEED:
                if (!videoView.isSpeedSettable()) {
                    return;
                }
                for (String s : SPEED_LABELS) {
                    items.add(s);
                }
                checked = indexOfSpeed(videoView.getSpeed());
                break;
            case FOCUS_RATIO:
                for (int res : ASPECT_LABEL_RES) {
                    items.add(getContext().getString(res).trim());
                }
                checked = getSavedAspectIndex();
                break;
            case FOCUS_DECODER:
                for (int res : DECODER_LABEL_RES) {
                    items.add(getContext().getString(res).trim());
                }
                checked = getSavedDecoderIndex();
                break;
            case FOCUS_TRACK:
                if (!videoView.isAudioTrackSupported()) {
                    return;
                }
                // The track list is fetched on demand when empty.
                if (videoView.trackInfo.isEmpty()) {
                    videoView.getTrackInfo();
                }
                List<String> tracks = videoView.trackInfo;
                // With one or no track a single default row appears. Choosing it changes nothing,
                // because selectOption needs more than one track.
                if (tracks.size() > 1) {
                    for (int i = 0; i < tracks.size(); i++) {
                        String track = tracks.get(i);
                        // Unnamed or numeric labels are replaced by the view's own formatted
                        // label, and named ones get a 1-based prefix.
                        items.add(isNamedTrack(track, i) ? (i + 1) + "  " + track : BaseHqVideoView.formatTrackLabel(i));
                    }
                    checked = getCurrentTrackIndex();
                } else {
                    items.add(getContext().getString(R.string.player_bar_track_default));
                    checked = 0;
                }
                break;
            case FOCUS_SOUND:
                if (liveDelegate == null) {
                    return;
                }
                // The leveler row gets a suffix when the delegate reports no hardware decoding.
                String note = liveDelegate.isHardDecodeSupported()
                        ? ""
                        : getContext().getString(R.string.live_bar_need_hard_suffix);
                items.add(getContext().getString(R.string.live_bar_mute));
                items.add(getContext().getString(R.string.live_bar_volume_leveler) + note);
                checked = 0;
                break;
            default:
                return;
        }

        LinearLayout menu = createPopupLayout();
        optionViews.clear();
        for (int i = 0; i < items.size(); i++) {
            addOptionRow(menu, items.get(i), i, dpHeight(62));
        }

        popupMenu = menu;
        activeMenu = action;
        checkedIndex = checked;
        selectedIndex = checked;
        // The live sound popup has two independent toggles, so checkedIndex is cleared and
        // checkedStates draws the check marks; selectedIndex stays at 0.
        checkedStates = action == FOCUS_SOUND
                ? new boolean[]{videoView.isMuted(), liveDelegate.isVolumeLevelerOn()} : null;
        if (action == FOCUS_SOUND) checkedIndex = -1;
        removeCallbacks(hideRunnable);

        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        menuParams.gravity = Gravity.TOP | Gravity.LEFT;
        // States are drawn before positionPopup measures, so the popup is sized with its final
        // content.
        refreshOptionStates();
        positionPopup(menu, menuParams, focusViews[action]);
        addView(menu, menuParams);
    }

    /**
     * Layout: an off row, one row per track (option index is track index + 1), a divider, then the
     * tuning rows. Returns without a popup when the provider has no tracks.
     */
    private void showSubtitleMenu() {
        if (!hasSubtitleTracks()) return;
        List<String> tracks = subtitleProvider.getTrackLabels();
        View anchor = focusViews[FOCUS_SUBTITLE];

        LinearLayout menu = createPopupLayout();
        optionViews.clear();
        subtitleRows.clear();
        // Live mode drops the sync row, so one fewer tuning row is counted.
        int tuningCount = isVod ? SUBTITLE_MENU_RES.length : SUBTITLE_MENU_RES.length - 1;
        int rows = tracks.size() + 1 + tuningCount;
        int dividerHeight = dpHeight(21);
        /* 弹窗在锚点上方可用的内容高度,行多时压缩行高。 */
        int[] anchorLocation = new int[2];
        int[] selfLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(selfLocation);
        // Space between the top margin and the anchor. With scaling at 1, maxContent 600 and 12
        // rows need 744, so each row shrinks to 50, but never below a scaled 40.
        int maxContent = anchorLocation[1] - selfLocation[1] - dpHeight(14) - dpHeight(20)
                - menu.getPaddingTop() - menu.getPaddingBottom() - dividerHeight;
        int rowHeight = dpHeight(62);
        if (maxContent > 0 && rows * rowHeight > maxContent) {
            rowHeight = Math.max(dpHeight(40), maxContent / rows);
        }

        String offText = getContext().getString(R.string.subtitle_off);
        addOptionRow(menu, offText, 0, rowHeight);
        for (int i = 0; i < tracks.size(); i++) {
            addOptionRow(menu, tracks.get(i), i + 1, rowHeight);
        }
        View divider = new TextView(getContext());
        divider.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Math.max(1, dpHeight(1)));
        dividerParams.topMargin = dpHeight(10);
        dividerParams.bottomMargin = dpHeight(10);
        dividerParams.leftMargin = dpWidth(12);
        dividerParams.rightMargin = dpWidth(12);
        menu.addView(divider, dividerParams);
        for (int i = 0; i < SUBTITLE_MENU_RES.length; i++) {
            // Row kinds keep their array index even when sync is skipped.
            if (i == 1 && !isVod) continue;
            addSubtitleRow(menu, i, rowHeight);
        }

        popupMenu = menu;
        activeMenu = FOCUS_SUBTITLE;
        checkedIndex = subtitleProvider.getSelectedTrack() + 1;
        // Falls back to the off row if the provider reports a track out of range.
        selectedIndex = checkedIndex >= 0 && checkedIndex < optionViews.size() ? checkedIndex : 0;
        removeCallbacks(hideRunnable);

        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        menuParams.gravity = Gravity.TOP | Gravity.LEFT;
        refreshOptionStates();
        positionPopup(menu, menuParams, anchor);
        addView(menu, menuParams);
    }

    /**
     * The live sound popup toggles in place and stays open. Every other menu closes first, applies
     * the choice only when it is in range and different where that matters, then refreshes rows
     * and restarts the hide timer.
     */
    private void selectOption(int index) {
        int menu = activeMenu;
        if (menu == FOCUS_SOUND) {
            LiveDelegate delegate = liveDelegate;
            if (delegate != null && checkedStates != null) {
                if (index == 0) {
                    videoView.setMute(!videoView.isMuted());
                    checkedStates[0] = videoView.isMuted();
                } else if (index == 1) {
                    delegate.setVolumeLeveler(!delegate.isVolumeLevelerOn());
                    checkedStates[1] = liveDelegate.isVolumeLevelerOn();
                }
                refreshOptionStates();
                refreshItems();
                return;
            }
        }
        try {
            String label = index >= 0 && index < optionViews.size()
                    ? String.valueOf(optionViews.get(index).getText()).trim() : String.valueOf(index);
            // In live mode, track and subtitle choices are not logged; everything else is.
            if (liveDelegate == null || menu != FOCUS_TRACK && menu != FOCUS_SUBTITLE) {
                OperationLog.logTapDetail("换" + menuTitle(menu), label);
            }
        } catch (Throwable ignored) {
        }
        dismissPopup();
        switch (menu) {
            case FOCUS_SPEED:
                if (index >= 0 && index < SPEED_VALUES.length) {
                    videoView.setSpeed(SPEED_VALUES[index]);
                    if (liveDelegate == null && memoryKey != null) {
                        PlayMemory.saveSpeed(memoryKey, SPEED_VALUES[index]);
                    }
                }
                break;
            case FOCUS_RATIO:
                if (liveDelegate != null) {
                    // Live aspect changes go only to the delegate, and only when they differ from
                    // its current index.
                    if (index >= 0 && index < ASPECT_LABEL_RES.length && index != getSavedAspectIndex()) {
                        liveDelegate.setAspectIndex(index);
                    }
                    break;
                }
                // On demand, the aspect is saved per item when a key exists and globally
                // otherwise, then the view relays out.
                if (index >= 0 && index < ASPECT_LABEL_RES.length && index != getSavedAspectIndex()) {
                    if (memoryKey != null) {
                        PlayMemory.saveSize(memoryKey, index);
                        PlayMemory.applyToPlayer(memoryKey);
                    } else {
                        SpUtils.getInstance().putInt("playerSize", index);
                        FairyApplication.instance.applyPlayerPrefs();
                    }
                    videoView.relayoutAll();
                    controlListener.onMemoryChanged();
                }
                break;
            case FOCUS_DECODER:
                if (index < 0 || index >= PLAYER_TYPE_IDS.length) {
                    break;
                }
                if (liveDelegate != null) {
                    // Picking the current live decoder is ignored unless the delegate reports it
                    // locked, in which case it is sent again.
                    if (PLAYER_TYPE_IDS[index] == liveDelegate.getDecoderType() && !liveDelegate.isDecoderLocked()) {
                        break;
                    }
                    audioIndex = -1;
                    liveDelegate.setDecoderType(PLAYER_TYPE_IDS[index]);
                    break;
                }
                // A different on-demand decoder is saved, resets retry and track state, and
                // restarts playback.
                if (PLAYER_TYPE_IDS[index] != getPlayerTypeFromPrefs()) {
                    if (memoryKey != null) {
                        PlayMemory.saveType(memoryKey, PLAYER_TYPE_IDS[index]);
                        retryHelper.reset();
                        PlayMemory.applyToPlayer(memoryKey);
                    } else {
                        SpUtils.getInstance().putInt("playerType", PLAYER_TYPE_IDS[index]);
                        retryHelper.reset();
                        FairyApplication.instance.applyPlayerPrefs();
                    }
                    audioIndex = -1;
                    trackRestored = false;
                    videoView.retryPlayback();
                    refreshItems();
                }
                break;
            case FOCUS_TRACK:
                // A track change needs track support, more than one track and an index in range.
                if (videoView.isAudioTrackSupported() && videoView.trackInfo.size() > 1
                        && index >= 0 && index < videoView.trackInfo.size()) {
                    audioIndex = index;
                    if (liveDelegate != null) {
                        liveDelegate.setTrackIndex(index);
                        break;
                    }
                    videoView.selectAudioTrack(index);
                    controlListener.onTrackSelected(index);
                    if (memoryKey != null) {
                        PlayMemory.saveTrackIndex(memoryKey, videoView.trackInfo, index);
                    }
                }
                break;
            case FOCUS_SUBTITLE:
                // Option 0 maps to track -1, the off choice.
                if (subtitleProvider != null && index >= 0 && index <= subtitleProvider.getTrackLabels().size()) {
                    subtitleProvider.selectTrack(index - 1);
                }
                break;
            default:
                break;
        }
        refreshItems();
        updatePlayState();
        scheduleHide();
    }

    /**
     * scheduleHide runs after the fields are cleared, so canAutoHide sees no popup.
     */
    private void dismissPopup() {
        LinearLayout menu = popupMenu;
        if (menu != null) {
            removeView(menu);
            popupMenu = null;
            checkedStates = null;
            optionViews.clear();
            subtitleRows.clear();
            activeMenu = NO_INDEX;
            scheduleHide();
        }
    }

    /**
     * Recomputes each setting row's text and enabled flag from the player, memory and provider.
     * Then it moves focus off a row that just became unusable and redraws the highlights.
     */
    private void refreshItems() {
        ItemHolder speed = items[FOCUS_SPEED];
        // The chained assignment stores the enabled flag and keeps it for the label choice.
        boolean speedSettable = speed.enabled = videoView.isSpeedSettable();
        speed.value.setText(speedSettable ? SPEED_LABELS[indexOfSpeed(videoView.getSpeed())]
                : getContext().getString(R.string.player_bar_unsupported));
        items[FOCUS_RATIO].value.setText(ASPECT_LABEL_RES[getSavedAspectIndex()]);
        String decoder = getContext().getString(DECODER_LABEL_RES[getSavedDecoderIndex()]).trim();
        items[FOCUS_DECODER].value.setText(decoder);
        ItemHolder track = items[FOCUS_TRACK];
        track.enabled = videoView.isAudioTrackSupported();
        track.value.setText(getAudioText());
        ItemHolder subtitle = items[FOCUS_SUBTITLE];
        boolean hasTracks = hasSubtitleTracks();
        // The subtitle row is hidden only when there are no tracks and no unavailable text is set.
        boolean showUnavailable = !hasTracks && subtitleUnavailableText != null;
        subtitle.row.setVisibility(hasTracks || showUnavailable ? VISIBLE : GONE);
        subtitle.enabled = hasTracks;
        if (hasTracks) {
            subtitle.value.setText(getSubtitleText());
        } else if (showUnavailable) {
            subtitle.value.setText(subtitleUnavailableText);
        }
        ItemHolder sound = items[FOCUS_SOUND];
        boolean muted = videoView.isMuted();
        sound.icon.setImageResource(muted ? R.drawable.player_bar_ic_sound_off : R.drawable.player_bar_ic_sound_on);
        sound.value.setText(muted ? R.string.player_bar_sound_off : R.string.player_bar_sound_on);
        if (showing && !isFocusable(focusIndex) && focusIndex != FOCUS_PROGRESS) {
            focusIndex = getDefaultFocus();
        }
        updateFocusVisuals();
    }

    /**
     * Redraws colours and check icons. Unchecked rows get a transparent drawable of the same size,
     * so all texts stay aligned.
     */
    private void refreshOptionStates() {
        int iconSize = dpHeight(28);
        for (int i = 0; i < optionViews.size(); i++) {
            TextView view = optionViews.get(i);
            boolean selected = i == selectedIndex;
            boolean checked = checkedStates != null
                    ? i < checkedStates.length && checkedStates[i] : i == checkedIndex;
            view.setBackgroundResource(selected ? R.drawable.player_bar_focus_option : 0);
            // On non-default skins this replaces the focus background just set with the skin's
            // rounded drawable.
            applyFocusDrawable(view, selected, 6f);
            int color = selected ? BLACK : checked ? ACCENT_COLOR : WHITE;
            view.setTextColor(color);
            Drawable icon;
            if (checked) {
                Drawable check = ContextCompat.getDrawable(getContext(), R.drawable.player_bar_ic_check);
                icon = check == null ? new ColorDrawable(0) : check.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                icon = new ColorDrawable(0);
            }
            icon.setBounds(0, 0, iconSize, iconSize);
            view.setCompoundDrawables(icon, null, null, null);
        }
        // On tuning rows, an arrow dims to 0.3 when canAdjust rules out that direction.
        if (activeMenu == FOCUS_SUBTITLE && subtitleProvider != null) {
            for (int i = 0; i < subtitleRows.size(); i++) {
                SubtitleRow row = subtitleRows.get(i);
                boolean selected = optionViews.size() + i == selectedIndex;
                row.row.setBackgroundResource(selected ? R.drawable.player_bar_focus_option : 0);
                applyFocusDrawable(row.row, selected, 6f);
                int color = selected ? BLACK : WHITE;
                row.label.setTextColor(selected ? BLACK : MUTED_WHITE);
                row.value.setTextColor(color);
                row.value.setText(subtitleValueText(row.kind));
                row.prev.setTextColor(color);
                row.next.setTextColor(color);
                row.prev.setAlpha(canAdjust(row.kind, -1) ? 1f : 0.3f);
                row.next.setAlpha(canAdjust(row.kind, 1) ? 1f : 0.3f);
            }
        }
    }

    /**
     * Sync allows a move while strictly inside ±10 s in that direction; indexed kinds allow one
     * while not at that end of their list.
     */
    private boolean canAdjust(int kind, int direction) {
        SubtitleProvider provider = subtitleProvider;
        int current;
        int length;
        switch (kind) {
            case 0:
                current = provider.getSizeIndex();
                length = SUBTITLE_SIZE_RES.length;
                break;
            case 1:
                return direction > 0 ? provider.getSyncMs() < SYNC_LIMIT_MS : provider.getSyncMs() > -SYNC_LIMIT_MS;
            case 2:
                current = provider.getPositionIndex();
                length = SUBTITLE_POSITION_RES.length;
                break;
            case 3:
                current = provider.getBackgroundIndex();
                length = SUBTITLE_BACKGROUND_RES.length;
                break;
            default:
                return false;
        }
        return direction > 0 ? current < length - 1 : current > 0;
    }

    /**
     * Sets the same settle window as a normal seek, so the bar shows 0 even if the player takes
     * the seek late.
     */
    private void restartPlayback() {
        seeking = false;
        removeCallbacks(seekRunnable);
        videoView.seekTo(0);
        lastSeekPosition = 0;
        /* 播放器可能延后才受理 seek,用本地 0 位兜底。 */
        seekSettleUntil = SystemClock.uptimeMillis() + SEEK_SETTLE_MS;
        if (isPaused()) {
            videoView.pause();
        }
        updatePlayState();
        updateProgressUi();
        scheduleHide();
    }

    /**
     * Calls reset() on the view while playing or seeking and pause() while paused. Other states do
     * nothing.
     */
    private void togglePlayPause() {
        PlayerState state = videoView.getPlayerState();
        switch (state) {
            case PLAYER_STATE_PLAYING_CLEAR:
            case PLAYER_STATE_PLAYING_SHOW:
            case PLAYER_STATE_SEEKING_CLEAR:
            case PLAYER_STATE_SEEKING_SHOW:
                videoView.reset();
                break;
            case PLAYER_STATE_PAUSED:
                videoView.pause();
                break;
            default:
                break;
        }
        updatePlayState();
        scheduleHide();
    }

    /**
     * Example: at 50 s of a 60 s item, 80 s clamps to 57 s. The seek is committed at once;
     * commitSeek logs a tap unless a stepped slide was still open.
     */
    private void seekForward30() {
        long duration = videoView.getDuration();
        if (duration <= 0) {
            return;
        }
        long target = getDisplayPosition() + FORWARD_STEP_MS;
        seeking = true;
        seekTarget = clampSeek(target, duration);
        removeCallbacks(seekRunnable);
        commitSeek();
    }

    /**
     * Called during a progress-bar drag. The first call of a drag opens a slide log, and later
     * calls only move the target and the time text.
     */
    @Override
    public void onSeek(long position) {
        if (!seeking || seekReason == null) {
            seekOriginMs = getDisplayPosition();
            seekReason = "进度条";
            OperationLog.logSlideStart(seekReason);
        }
        seeking = true;
        seekTarget = position;
        cancelPendingUpdates();
        updateTimeText(videoView.getDuration(), position);
    }

    /**
     * With no known duration the drag is dropped. Otherwise the end position is clamped and
     * committed at once.
     */
    @Override
    public void onSeekEnd(long position) {
        long duration = videoView.getDuration();
        if (duration <= 0) {
            seeking = false;
            return;
        }
        seeking = true;
        seekTarget = clampSeek(position, duration);

        removeCallbacks(seekRunnable);
        commitSeek();
    }

    /**
     * Closes any open slide log as cancelled and goes back to the real position.
     */
    @Override
    public void onSeekCancel() {
        if (seekReason != null) {
            OperationLog.logSlideEnd(seekReason, "取消");
            seekReason = null;
        }
        seeking = false;
        updateProgressUi();
        scheduleHide();
    }

    /**
     * Does nothing unless a seek is pending. The target is stored and the settle window opened
     * before seekTo, so the next tick shows the target, not the old reading.
     */
    private void commitSeek() {
        if (!seeking) {
            return;
        }
        if (seekReason != null) {
            OperationLog.logSlideEnd(seekReason, OperationLog.formatDuration(seekTarget)
                    + (seekOriginMs >= 0 ? "（原来 " + OperationLog.formatDuration(seekOriginMs) + "）" : ""));
            seekReason = null;
        } else {
            OperationLog.logTapDetail("跳到", OperationLog.formatDuration(seekTarget));
        }
        seeking = false;
        lastSeekPosition = seekTarget;
        seekSettleUntil = SystemClock.uptimeMillis() + SEEK_SETTLE_MS;
        videoView.seekTo(seekTarget);
        updateProgressUi();
        scheduleHide();
    }

    /**
     * 目标限制在 [0, 时长 - 3s]。
     */
    private static long clampSeek(long target, long duration) {
        // Example: a 100000 ms duration allows up to 97000; a duration under 3 s allows only 0.
        long max = Math.max(0, duration - 3000);
        if (target < 0) {
            return 0;
        }
        return target > max ? max : target;
    }

    /**
     * Keeps a provider index inside a label array before lookup.
     */
    private static int clampIndex(int index, int length) {
        return Math.max(0, Math.min(index, length - 1));
    }

    /**
     * direction 为 0 时循环到下一项,否则在范围内加减。
     */
    private static int wrapIndex(int index, int direction, int length) {
        if (direction == 0) {
            // Used for OK on a tuning row: size index 3 of 4 cycles back to 0.
            return (index + 1) % length;
        }
        return Math.max(0, Math.min(length - 1, index + direction));
    }

    /**
     * A label counts as a name only if it is non-empty, not just digits, and not the view's
     * default label for that index.
     */
    private static boolean isNamedTrack(String label, int index) {
        return !TextUtils.isEmpty(label) && !TextUtils.isDigitsOnly(label)
                && !label.equals(BaseHqVideoView.formatTrackLabel(index));
    }

    /**
     * Example: 3725000 ms gives 1:02:05 with hours and 02:05 without.
     */
    private static String formatTime(long timeMs, boolean withHour) {
        long totalSeconds = Math.max(0L, timeMs) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (withHour) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void restoreAudioTrack() {
        if (liveDelegate != null || memoryKey == null || trackRestored || videoView == null) {
            return;
        }
        // Set before any work, so a failure is not retried on the next onVideoReady for the same
        // key.
        trackRestored = true;
        try {
            if (!videoView.isAudioTrackSupported()) {
                return;
            }
            if (videoView.trackInfo.size() == 0) {
                videoView.getTrackInfo();
            }
            int saved = PlayMemory.getSavedTrackIndex(memoryKey, videoView.trackInfo);
            // A negative result means nothing is saved for this track list; a match with the
            // current track needs no change.
            if (saved < 0 || saved == videoView.getSelectedAudioTrack()) {
                return;
            }
            videoView.selectAudioTrack(saved);
            audioIndex = saved;
            if (controlListener != null) {
                controlListener.onTrackSelected(saved);
            }
            DiagLog.log("memory", "恢复音轨 " + (saved + 1) + " " + videoView.trackInfo.get(saved));
        } catch (Throwable e) {
            DiagLog.log("memory", "恢复音轨失败 " + e);
        }
    }

    /**
     * Prefers the bar's own choice, then the player's selection, then 0.
     */
    private int getCurrentTrackIndex() {
        int count = videoView.trackInfo.size();
        int index = audioIndex >= 0 && audioIndex < count ? audioIndex : videoView.getSelectedAudioTrack();
        return index >= 0 && index < count ? index : 0;
    }

    /**
     * Example: the second of three tracks named English shows "2/3 English", and an unnamed one
     * shows "2/3".
     */
    private String getAudioText() {
        if (!videoView.isAudioTrackSupported()) {
            return getContext().getString(R.string.player_bar_unsupported);
        }
        List<String> tracks = videoView.trackInfo;
        int total = tracks.size();
        if (total <= 1) {
            return getContext().getString(R.string.player_bar_track_default);
        }
        int index = getCurrentTrackIndex();
        String label = tracks.get(index);
        return (index + 1) + "/" + total + (isNamedTrack(label, index) ? " " + label : "");
    }

    /**
     * Sync shows signed seconds with one decimal, so -1500 ms gives -1.5s.
     */
    private String subtitleValueText(int index) {
        SubtitleProvider provider = subtitleProvider;
        switch (index) {
            case 0:
                return getContext().getString(SUBTITLE_SIZE_RES[clampIndex(provider.getSizeIndex(), SUBTITLE_SIZE_RES.length)]);
            case 1:
                return String.format(Locale.US, "%+.1fs", provider.getSyncMs() / 1000f);
            case 2:
                return getContext().getString(SUBTITLE_POSITION_RES[clampIndex(provider.getPositionIndex(), SUBTITLE_POSITION_RES.length)]);
            case 3:
                return getContext().getString(SUBTITLE_BACKGROUND_RES[clampIndex(provider.getBackgroundIndex(), SUBTITLE_BACKGROUND_RES.length)]);
            default:
                return "";
        }
    }

    /**
     * For sync only the two extremes are returned, since they are the widest strings used to size
     * the value column.
     */
    private List<String> buildOptionValues(int index) {
        List<String> values = new ArrayList<>();
        if (index == 0 || index == 2 || index == 3) {
            int[] source = index == 0 ? SUBTITLE_SIZE_RES
                    : index == 2 ? SUBTITLE_POSITION_RES : SUBTITLE_BACKGROUND_RES;
            for (int i = 0; i < source.length; i++) {
                values.add(getContext().getString(source[i]));
            }
            return values;
        }
        values.add(String.format(Locale.US, "%+.1fs", -10f));
        values.add(String.format(Locale.US, "%+.1fs", 10f));
        return values;
    }

    /**
     * A negative rowIndex means an option row is highlighted. OK selects a track, which closes the
     * popup, or on a tuning row cycles the value and sets sync back to 0. LEFT and RIGHT adjust
     * tuning rows, repeats included, but close the popup on option rows.
     */
    private void handleSubtitleKey(int keyCode, KeyEvent event) {
        int total = optionViews.size() + subtitleRows.size();
        int rowIndex = selectedIndex - optionViews.size();
        if (isOkKey(keyCode)) {
            if (event.getRepeatCount() == 0) {
                if (rowIndex >= 0) {
                    adjustSubtitleRow(rowIndex, 0);
                } else {
                    selectOption(selectedIndex);
                }
            }
            return;
        }
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    refreshOptionStates();
                }
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedIndex < total - 1) {
                    selectedIndex++;
                    refreshOptionStates();
                }
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                if (rowIndex >= 0) {
                    adjustSubtitleRow(rowIndex, keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                } else if (event.getRepeatCount() == 0) {
                    dismissPopup();
                }
                break;
            case android.view.KeyEvent.KEYCODE_BACK:
            case android.view.KeyEvent.KEYCODE_MENU:
                if (event.getRepeatCount() == 0) dismissPopup();
                break;
            default:
                break;
        }
    }

    /**
     * Direction 0 cycles indexed kinds and sets sync to 0; ±1 steps and clamps. Example: sync 9.5
     * s plus one step becomes 10 s, and the next step stays at 10 s.
     */
    private void adjustSubtitleRow(int row, int direction) {
        if (subtitleProvider == null || row < 0 || row >= subtitleRows.size()) return;
        SubtitleProvider provider = subtitleProvider;
        switch (subtitleRows.get(row).kind) {
            case 0:
                provider.setSizeIndex(wrapIndex(provider.getSizeIndex(), direction, SUBTITLE_SIZE_RES.length));
                break;
            case 1:
                long sync = direction == 0 ? 0 : Math.max(-SYNC_LIMIT_MS, Math.min(SYNC_LIMIT_MS,
                        provider.getSyncMs() + direction * SYNC_STEP_MS));
                provider.setSyncMs(sync);
                break;
            case 2:
                provider.setPositionIndex(wrapIndex(provider.getPositionIndex(), direction, SUBTITLE_POSITION_RES.length));
                break;
            case 3:
                provider.setBackgroundIndex(wrapIndex(provider.getBackgroundIndex(), direction,
                        SUBTITLE_BACKGROUND_RES.length));
                break;
            default:
                break;
        }
        refreshOptionStates();
    }

    /**
     * 视图及其到本视图的各级父视图均可见时,把它的区域换算到本视图坐标写入 out。
     */
    private boolean isVisibleIn(View view, Rect out) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        View current = view;
        // Walks up to this view; a hidden ancestor, or a chain that ends before reaching this
        // view, makes the view count as not visible.
        while (current != this) {
            if (current.getVisibility() != VISIBLE || !(current.getParent() instanceof View)) return false;
            current = (View) current.getParent();
        }
        out.set(0, 0, view.getWidth(), view.getHeight());
        try {
            // offsetDescendantRectToMyCoords throws for views that are not descendants, which
            // counts as not visible.
            offsetDescendantRectToMyCoords(view, out);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * 触点到视图的距离平方;视图区域按最小触控尺寸外扩,触点落在外扩区域之外返回 Float.MAX_VALUE。
     */
    private float hitDistance(View view, float x, float y) {
        if (!isVisibleIn(view, hitRect)) {
            return Float.MAX_VALUE;
        }
        int minTouch = Math.round(getResources().getDisplayMetrics().density * TOUCH_TARGET_DP);
        hitRectInflated.set(hitRect);
        // Example with density 2: minTouch is 96, so a 40 px tall view grows by max(scaled 12, 28)
        // above and below.
        int insetX = Math.max(dpWidth(8), (minTouch - hitRect.width() + 1) / 2);
        int insetY = Math.max(dpHeight(12), (minTouch - hitRect.height() + 1) / 2);
        hitRectInflated.inset(-insetX, -insetY);
        if (!hitRectInflated.contains((int) x, (int) y)) {
            return Float.MAX_VALUE;
        }
        float dx;
        if (x < hitRect.left) {
            dx = hitRect.left - x;
        } else if (x > hitRect.right) {
            dx = x - hitRect.right;
        } else {
            dx = 0f;
        }
        float dy = 0f;
        if (y < hitRect.top) {
            dy = hitRect.top - y;
        } else if (y > hitRect.bottom) {
            dy = y - hitRect.bottom;
        }
        // Zero for any touch inside the view itself; hitTest keeps the smallest value.
        return dx * dx + dy * dy;
    }

    /**
     * Popup rows are tested exactly, and bar controls by nearest enlarged distance, with ties
     * going to back, then the lowest index. A tap on the popup's padding returns ACTION_POPUP, so
     * it does not count as outside.
     */
    private int hitTest(float x, float y) {
        if (!showing) {
            return NO_INDEX;
        }
        if (popupMenu != null) {
            for (int i = 0; i < optionViews.size(); i++) {
                if (isVisibleIn(optionViews.get(i), hitRect) && hitRect.contains((int) x, (int) y)) {
                    return ACTION_OPTION_BASE + i;
                }
            }
            for (int i = 0; i < subtitleRows.size(); i++) {
                SubtitleRow row = subtitleRows.get(i);
                if (isVisibleIn(row.row, hitRect) && hitRect.contains((int) x, (int) y)) {
                    if (isVisibleIn(row.prev, hitRect)) {
                        // left is saved because the next isVisibleIn call overwrites hitRect with
                        // the › arrow's bounds. The split point is the middle from ‹'s left edge
                        // to ›'s right edge, and touches up to 10 scaled px left of ‹ still count.
                        int left = hitRect.left;
                        if (isVisibleIn(row.next, hitRect) && x >= left - dpWidth(10)) {
                            /* 箭头区域左半减、右半加。 */
                            return x < (left + hitRect.right) / 2f
                                    ? ACTION_SUBTITLE_LEFT_BASE + i : ACTION_SUBTITLE_RIGHT_BASE + i;
                        }
                    }
                    return ACTION_SUBTITLE_BASE + i;
                }
            }
            if (isVisibleIn(popupMenu, hitRect) && hitRect.contains((int) x, (int) y)) {
                return ACTION_POPUP;
            }
        }
        int result = NO_INDEX;
        float best = hitDistance(backButton, x, y);
        if (best < Float.MAX_VALUE) {
            result = ACTION_BACK;
        }
        for (int i = 0; i < FOCUS_COUNT; i++) {
            float distance = hitDistance(focusViews[i], x, y);
            if (distance < best) {
                result = i;
                best = distance;
            }
        }
        return result;
    }

    /**
     * Example with scaling at 1: width 1920, margin 40, anchor centre 1850 and a 400 wide popup
     * give left 1650, which is pulled in to 1480. Top sits 14 above the anchor but never closer
     * than 20 to the top, so a tall popup may overlap its anchor.
     */
    private void positionPopup(View popup, LayoutParams params, View anchor) {
        int width = getWidth();
        int height = getHeight();
        popup.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int popupWidth = popup.getMeasuredWidth();
        int popupHeight = popup.getMeasuredHeight();
        int[] anchorLocation = new int[2];
        int[] selfLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(selfLocation);
        int anchorX = anchorLocation[0] - selfLocation[0];
        int anchorY = anchorLocation[1] - selfLocation[1];
        int margin = dpWidth(40);
        /* 水平居中于锚点并限制在左右边距内,垂直放在锚点上方。 */
        int left = anchorX + anchor.getWidth() / 2 - popupWidth / 2;
        int maxRight = width - margin;
        if (left + popupWidth > maxRight) {
            left = maxRight - popupWidth;
        }
        if (left < margin) {
            left = margin;
        }
        int top = anchorY - popupHeight - dpHeight(14);
        if (top < dpHeight(20)) {
            top = dpHeight(20);
        }
        params.leftMargin = left;
        params.topMargin = top;
    }

    /**
     * Not focusable, so key input stays with this overlay's own handling.
     */
    private LinearLayout createPopupLayout() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.player_bar_dropdown_bg);
        int padding = dpHeight(10);
        layout.setPadding(padding, padding, padding, padding);
        layout.setClickable(true);
        layout.setFocusable(false);
        return layout;
    }

    /**
     * The option index equals its position in optionViews, which selectOption, hitTest and
     * refreshOptionStates rely on.
     */
    private void addOptionRow(LinearLayout menu, String text, final int index, int rowHeight) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxWidth(dpWidth(520));
        view.setGravity(Gravity.CENTER_VERTICAL);
        ScreenScaler.setScaledTextSize(view, 26f);
        view.setPadding(dpWidth(18), 0, dpWidth(32), 0);
        view.setMinWidth(dpWidth(220));
        view.setCompoundDrawablePadding(dpWidth(12));
        view.setFocusable(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(index);
            }
        });
        menu.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        optionViews.add(view);
    }

    private void addSubtitleRow(LinearLayout menu, int kind, int rowHeight) {
        SubtitleRow row = new SubtitleRow();
        row.kind = kind;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        /* 左侧留出与选项行勾选图标相同的缩进。 */
        layout.setPadding(dpWidth(18) + dpHeight(28) + dpWidth(12), 0, dpWidth(8), 0);
        layout.setFocusable(false);
        row.label = new TextView(getContext());
        row.label.setText(SUBTITLE_MENU_RES[kind]);
        row.label.setSingleLine(true);
        ScreenScaler.setScaledTextSize(row.label, 26f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        labelParams.rightMargin = dpWidth(24);
        layout.addView(row.label, labelParams);
        row.prev = createArrowText("‹");
        layout.addView(row.prev, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        row.value = new TextView(getContext());
        row.value.setSingleLine(true);
        row.value.setGravity(Gravity.CENTER);
        ScreenScaler.setScaledTextSize(row.value, 26f);
        /* 取值宽度按最长的可选值固定,切换时箭头不跳动。 */
        float maxWidth = 0f;
        // Measured with the value view's own paint after its text size is set, so the width
        // matches what is drawn.
        for (String value : buildOptionValues(kind)) {
            maxWidth = Math.max(maxWidth, row.value.getPaint().measureText(value));
        }
        row.value.setMinWidth(Math.max(dpWidth(120), (int) Math.ceil(maxWidth) + dpWidth(8)));
        layout.addView(row.value, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        row.next = createArrowText("›");
        layout.addView(row.next, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        row.row = layout;
        menu.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        subtitleRows.add(row);
    }

    /**
     * Arrow glyph with side padding that widens the tap zone used by hitTest.
     */
    private TextView createArrowText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        ScreenScaler.setScaledTextSize(view, 34f);
        view.setPadding(dpWidth(16), 0, dpWidth(16), 0);
        view.setFocusable(false);
        return view;
    }

    /**
     * tintCache keeps the last key per view, with -1 for the skin drawable, so unchanged
     * backgrounds are not set again on every tick; the weak map lets removed views be collected.
     */
    private void applyFocusBackground(View view, int resId, boolean selected, float radius) {
        if (view == null) {
            return;
        }
        boolean useDrawable = selected && !SkinManager.isDefault();
        int key = useDrawable ? -1 : resId;
        Integer cached = tintCache.get(view);
        if (cached != null && cached == key) {
            return;
        }
        tintCache.put(view, key);
        if (useDrawable) {
            view.setBackgroundDrawable(SkinManager.createRoundedDrawable(radius));
        } else {
            view.setBackgroundResource(resId);
        }
    }

    /**
     * Uncached, for popup rows that are rebuilt each time a popup opens.
     */
    private static void applyFocusDrawable(View view, boolean selected, float radius) {
        if (selected && view != null && !SkinManager.isDefault()) {
            view.setBackgroundDrawable(SkinManager.createRoundedDrawable(radius));
        }
    }

    private static void tintIcon(ImageView view, int color) {
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sizes come from ScreenScaler, not display density; only hitDistance's minimum touch size
     * uses density.
     */
    private static int dpWidth(int value) {
        return ScreenScaler.scaleWidth(value);
    }

    private static int dpHeight(int value) {
        return ScreenScaler.scaleHeight(value);
    }

    /**
     * Called on each show or hide and when the bar moves while shown.
     */
    private void notifyVisibility() {
        if (screenLock != null) {
            screenLock.setForceShow(showing);
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(showing, getControlsInset());
        }
    }

    /**
     * A selected index outside the track list reads as off.
     */
    private String getSubtitleText() {
        List<String> tracks = subtitleProvider.getTrackLabels();
        int selected = subtitleProvider.getSelectedTrack();
        return selected >= 0 && selected < tracks.size()
                ? tracks.get(selected) : getContext().getString(R.string.subtitle_off);
    }

    private boolean hasSubtitleTracks() {
        return subtitleProvider != null && !subtitleProvider.getTrackLabels().isEmpty();
    }

    private boolean isPaused() {
        return videoView != null && videoView.getPlayerState() == PlayerState.PLAYER_STATE_PAUSED;
    }

    /**
     * The source is the live delegate, else per-item memory, else the global preference with
     * default 3; out-of-range values also become 3.
     */
    private int getSavedAspectIndex() {
        int index = liveDelegate != null ? liveDelegate.getAspectIndex()
                : memoryKey != null ? PlayMemory.getResolvedSize(memoryKey) : SpUtils.getInstance().getIntOr("playerSize", 3);
        return index < 0 || index >= ASPECT_LABEL_RES.length ? 3 : index;
    }

    /**
     * A type not in PLAYER_TYPE_IDS maps to the last index.
     */
    private int getSavedDecoderIndex() {
        int playerType = liveDelegate != null ? liveDelegate.getDecoderType()
                : getPlayerTypeFromPrefs();
        for (int i = 0; i < PLAYER_TYPE_IDS.length; i++) {
            if (PLAYER_TYPE_IDS[i] == playerType) {
                return i;
            }
        }
        return PLAYER_TYPE_IDS.length - 1;
    }

    /**
     * Per-item memory wins; otherwise the retry helper reports the type.
     */
    private int getPlayerTypeFromPrefs() {
        if (memoryKey != null) return PlayMemory.getResolvedType(memoryKey);
        return retryHelper.getPlayerType();
    }

    /**
     * Needs an Activity context that is not finishing. handled records that the retry runnable
     * ran; the dismiss listener calls onBack only when it has not, so any other dismissal exits
     * playback.
     */
    private void showPlayFailDialog() {
        if (!(getContext() instanceof Activity) || ((Activity) getContext()).isFinishing()) {
            return;
        }
        errorDialogShowing = true;
        final boolean[] handled = {false};
        Context context = getContext();
        final ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.play_fail_title),
                context.getString(R.string.play_fail_tip), context.getString(R.string.play_fail_retry),
                context.getString(R.string.decoder_exit_play), true, new Runnable() {
            @Override
            public void run() {
                handled[0] = true;
                errorDialogShowing = false;
                retryHelper.resetForFallback();
                audioIndex = -1;
                videoView.retryPlayback();
                refreshItems();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                errorDialogShowing = false;
                /* 未做选择就关闭时退出播放。 */
                if (!handled[0] && controlListener != null) {
                    controlListener.onBack();
                }
            }
        });
        dialog.show();
    }

    /**
     * Unwraps ContextWrappers until an Activity is found; returns null if there is none.
     */
    private Window findWindow() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? ((Activity) context).getWindow() : null;
    }

    /**
     * A negative window value means the system setting applies; that 0 to 255 value is scaled, so
     * 128 gives about 0.50, and unreadable settings give 0.5.
     */
    private float getCurrentBrightness() {
        Window window = findWindow();
        if (window != null && window.getAttributes().screenBrightness >= 0) {
            return window.getAttributes().screenBrightness;
        }
        try {
            int brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            return brightness / 255f;
        } catch (Exception ignored) {
            return 0.5f;
        }
    }

    /**
     * Changes only this window's brightness and keeps it at 0.02 or above.
     */
    private void setBrightness(float value) {
        Window window = findWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = Math.max(0.02f, value);
        window.setAttributes(attributes);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Falls back to 0.5 when there is no manager or no maximum.
     */
    private float getCurrentVolume() {
        AudioManager manager = getAudioManager();
        if (manager == null) {
            return 0.5f;
        }
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max > 0 ? (float) manager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.5f;
    }

    /**
     * 按比例设置媒体音量,返回取整到音量档位后的实际比例。
     */
    private float setVolume(float value) {
        AudioManager manager = getAudioManager();
        if (manager == null) {
            return value;
        }
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return value;
        }
        float maxVolume = max;
        // Example: maximum 15 and value 0.5 give step 8 (7.5 rounded), returned as 0.533 so the
        // hint matches the real level.
        int volume = Math.round(value * maxVolume);
        if (volume != manager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            try {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            } catch (Exception ignored) {
            }
        }
        return volume / maxVolume;
    }

    /**
     * 竖向滑动:左半屏调亮度,右半屏调音量。
     */
    private boolean handleScroll(MotionEvent start, MotionEvent current) {
        if (start == null || current == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        float dy = start.getY() - current.getY();
        float dx = current.getX() - start.getX();
        if (gestureMode == MODE_NONE) {
            // The mode is decided once per drag and needs at least a scaled 24 vertical and 1.5
            // times the horizontal distance. For example, dy 30 with dx 25 needs 37.5, so it
            // waits.
            if (Math.abs(dy) < dpHeight(24) || Math.abs(dy) < Math.abs(dx) * 1.5f) {
                return false;
            }
            gestureMode = start.getX() < getWidth() / 2f ? MODE_BRIGHTNESS : MODE_VOLUME;
            gestureStartValue = gestureMode == MODE_BRIGHTNESS ? getCurrentBrightness() : getCurrentVolume();
            // Starting a drag closes the bar.
            if (showing) {
                hideControls();
            }
        }
        // A full range takes 80% of the view height. For example, with height 1000, dragging up
        // 200 from 0.3 gives 0.3 + 0.25 = 0.55.
        float value = Math.max(0f, Math.min(1f, gestureStartValue + dy / (getHeight() * 0.8f)));
        if (gestureMode == MODE_BRIGHTNESS) {
            setBrightness(value);
        } else {
            value = setVolume(value);
        }
        showGestureHint(value);
        return true;
    }

    private void showGestureHint(float value) {
        // Built once on first use and reused; later calls only update the text and bar width.
        if (gestureHint == null) {
            gestureHint = new LinearLayout(getContext());
            gestureHint.setOrientation(LinearLayout.VERTICAL);
            gestureHint.setGravity(Gravity.CENTER_HORIZONTAL);
            gestureHint.setPadding(dpWidth(36), dpHeight(24), dpWidth(36), dpHeight(28));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xCC000000);
            background.setCornerRadius(dpWidth(20));
            gestureHint.setBackgroundDrawable(background);
            gestureText = new TextView(getContext());
            gestureText.setTextColor(WHITE);
            gestureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeight(34));
            gestureText.setGravity(Gravity.CENTER);
            gestureHint.addView(gestureText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            FrameLayout track = new FrameLayout(getContext());
            GradientDrawable trackBackground = new GradientDrawable();
            trackBackground.setColor(0x44FFFFFF);
            trackBackground.setCornerRadius(dpHeight(4));
            track.setBackgroundDrawable(trackBackground);
            gestureBar = new View(getContext());
            GradientDrawable barBackground = new GradientDrawable();
            barBackground.setColor(ACCENT_COLOR);
            barBackground.setCornerRadius(dpHeight(4));
            gestureBar.setBackgroundDrawable(barBackground);
            track.addView(gestureBar, new LayoutParams(0, dpHeight(8)));
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(dpWidth(260), dpHeight(8));
            trackParams.topMargin = dpHeight(18);
            gestureHint.addView(track, trackParams);
            addView(gestureHint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        int percent = Math.round(100f * value);
        gestureText.setText(getContext().getString(
                gestureMode == MODE_BRIGHTNESS ? R.string.player_gesture_brightness : R.string.player_gesture_volume,
                percent));
        ViewGroup.LayoutParams barParams = gestureBar.getLayoutParams();
        // The bar width is proportional to the value over a scaled 260 track.
        barParams.width = Math.round(dpWidth(260) * value);
        gestureBar.setLayoutParams(barParams);
        removeCallbacks(hideGestureRunnable);
        gestureHint.setVisibility(VISIBLE);
        gestureHint.bringToFront();
    }

    /**
     * arrowId 0 means the row has no arrow. The value width is capped so long labels stay inside
     * the row.
     */
    private ItemHolder createItem(int rowId, int iconId, int labelId, int valueId, int arrowId) {
        ItemHolder holder = new ItemHolder();
        holder.row = findViewById(rowId);
        holder.icon = (ImageView) findViewById(iconId);
        holder.label = (TextView) findViewById(labelId);
        holder.value = (TextView) findViewById(valueId);
        holder.arrow = arrowId != 0 ? (ImageView) findViewById(arrowId) : null;
        holder.value.setMaxWidth(dpWidth(190));
        return holder;
    }

    /**
     * Fills focusViews and items, routes clicks here, and marks children non-focusable so none of
     * them takes Android key focus; keys go through handleKeyEvent instead. It also builds the
     * gesture detector used for touches that miss every control.
     */
    private void bindViews() {
        barContent = findViewById(R.id.player_bar_content);
        progressBar = (PlayerProgressBar) findViewById(R.id.player_bar_progress);
        statusIcon = (ImageView) findViewById(R.id.player_bar_status_iv);
        statusText = (TextView) findViewById(R.id.player_bar_status_tv);
        titleText = (TextView) findViewById(R.id.player_bar_title);
        subtitleText = (TextView) findViewById(R.id.player_bar_subtitle);
        timeText = (TextView) findViewById(R.id.player_bar_time_tv);
        remainText = (TextView) findViewById(R.id.player_bar_remain_tv);
        playButton = findViewById(R.id.player_bar_play_btn);
        playIcon = (ImageView) findViewById(R.id.player_bar_play_iv);
        playText = (TextView) findViewById(R.id.player_bar_play_tv);
        prevButton = (TextView) findViewById(R.id.player_bar_prev_btn);
        nextButton = (TextView) findViewById(R.id.player_bar_next_btn);
        forwardButton = (TextView) findViewById(R.id.player_bar_forward_btn);
        rowDivider = findViewById(R.id.player_bar_row_divider);
        replayItem = findViewById(R.id.player_bar_replay_item);
        replayIcon = (ImageView) findViewById(R.id.player_bar_replay_iv);
        replayText = (TextView) findViewById(R.id.player_bar_replay_tv);
        feedbackItem = findViewById(R.id.player_bar_feedback_item);
        feedbackIcon = (ImageView) findViewById(R.id.player_bar_feedback_iv);
        feedbackText = (TextView) findViewById(R.id.player_bar_feedback_tv);
        items[FOCUS_SPEED] = createItem(R.id.player_bar_speed_item, R.id.player_bar_speed_iv, R.id.player_bar_speed_label,
                R.id.player_bar_speed_value, R.id.player_bar_speed_arrow);
        items[FOCUS_RATIO] = createItem(R.id.player_bar_ratio_item, R.id.player_bar_ratio_iv, R.id.player_bar_ratio_label,
                R.id.player_bar_ratio_value, R.id.player_bar_ratio_arrow);
        items[FOCUS_DECODER] = createItem(R.id.player_bar_decoder_item, R.id.player_bar_decoder_iv, R.id.player_bar_decoder_label,
                R.id.player_bar_decoder_value, R.id.player_bar_decoder_arrow);
        items[FOCUS_TRACK] = createItem(R.id.player_bar_track_item, R.id.player_bar_track_iv, R.id.player_bar_track_label,
                R.id.player_bar_track_value, R.id.player_bar_track_arrow);
        items[FOCUS_SUBTITLE] = createItem(R.id.player_bar_cc_item, R.id.player_bar_cc_iv, R.id.player_bar_cc_label,
                R.id.player_bar_cc_value, R.id.player_bar_cc_arrow);
        items[FOCUS_SOUND] = createItem(R.id.player_bar_sound_item, R.id.player_bar_sound_iv, R.id.player_bar_sound_label,
                R.id.player_bar_sound_value, 0);
        focusViews[FOCUS_PROGRESS] = progressBar;
        focusViews[FOCUS_PLAY] = playButton;
        focusViews[FOCUS_PREV] = prevButton;
        focusViews[FOCUS_NEXT] = nextButton;
        focusViews[FOCUS_FORWARD] = forwardButton;
        for (int i = FOCUS_SPEED; i <= FOCUS_SOUND; i++) {
            focusViews[i] = items[i].row;
        }
        focusViews[FOCUS_REPLAY] = replayItem;
        focusViews[FOCUS_FEEDBACK] = feedbackItem;
        for (int i = FOCUS_PLAY; i < FOCUS_COUNT; i++) {
            focusViews[i].setOnClickListener(this);
            focusViews[i].setFocusable(false);
        }
        backButton = findViewById(R.id.player_bar_back_btn);
        backButton.setOnClickListener(this);
        backButton.setFocusable(false);
        progressBar.setFocusable(false);
        progressBar.setOnSeekListener(this);
        barRow = (PlayerBarRow) findViewById(R.id.player_bar_row);
        // Rows handed to PlayerBarRow in this order, subtitle first and speed last.
        barRow.setShrinkOrder(new View[]{
                items[FOCUS_SUBTITLE].row,
                items[FOCUS_TRACK].row,
                items[FOCUS_DECODER].row,
                items[FOCUS_RATIO].row,
                items[FOCUS_SOUND].row,
                items[FOCUS_SPEED].row});
        bottomBar = findViewById(R.id.player_bar_bottom);
        // Re-reports the inset whenever the bar's top or bottom changes while shown.
        bottomBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (showing && (top != oldTop || bottom != oldBottom)) {
                    notifyVisibility();
                }
            }
        });
        mediaInfoText = (TextView) findViewById(R.id.player_bar_media_info);
        TextView appName = (TextView) findViewById(R.id.player_bar_app_name);
        // setLetterSpacing is available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            appName.setLetterSpacing(0.15f);
        }
        tintIcon((ImageView) findViewById(R.id.player_bar_back_iv), WHITE);
        tintIcon(statusIcon, ACCENT_COLOR);
        setClickable(true);
        setFocusable(false);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start != null && end != null && controlListener != null && gestureMode == MODE_NONE) {
                    float absX = Math.abs(end.getX() - start.getX());
                    float absY = Math.abs(end.getY() - start.getY());
                    if (absY > absX && absY > dpHeight(80)) {
                        controlListener.onVerticalSwipe(end.getY() < start.getY());
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
                return handleScroll(start, current);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (showing) {
                    hideControls();
                } else {
                    showControls(FOCUS_PLAY);
                }
                return true;
            }
        });
        updateFocusVisuals();
    }

    /**
     * Host callbacks. isReady gates isControllable, and onMemoryChanged follows setting changes
     * saved to memory.
     */
    public interface ControlListener {
        boolean hasPrevious();

        boolean hasNext();

        void previous();

        void next();

        void onTrackSelected(int index);

        void onMemoryChanged();

        boolean isReady();

        void onBack();

        void onVerticalSwipe(boolean up);
    }

    /**
     * 直播代理:向控制条提供并接收解码、比例、音轨与音量均衡设置。
     */
    public interface LiveDelegate {
        int getDecoderType();

        void setDecoderType(int playerType);

        /**
         * When true, selecting the current decoder is still sent to the delegate.
         */
        boolean isDecoderLocked();

        int getAspectIndex();

        void setAspectIndex(int aspect);

        boolean isHardDecodeSupported();

        boolean isVolumeLevelerOn();

        void setVolumeLeveler(boolean on);

        void setTrackIndex(int index);
    }

    /**
     * Gets the showing state and getControlsInset on each visibility change and bar move.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean isShowing, int controlInset);
    }

    /**
     * getSelectedTrack returns -1 for off; popup option indices are one higher than track indices.
     */
    public interface SubtitleProvider {
        List<String> getTrackLabels();

        int getSelectedTrack();

        void selectTrack(int index);

        int getSizeIndex();

        void setSizeIndex(int index);

        long getSyncMs();

        void setSyncMs(long syncMs);

        int getPositionIndex();

        void setPositionIndex(int index);

        int getBackgroundIndex();

        void setBackgroundIndex(int index);
    }

    /**
     * enabled feeds isFocusable and the dimmed alpha; arrow is null for the sound row.
     */
    private static final class ItemHolder {
        View row;
        ImageView icon;
        TextView label;
        TextView value;

        ImageView arrow;
        boolean enabled = true;
    }

    /**
     * kind is the SUBTITLE_MENU_RES index, not the row's position, since the sync row may be
     * skipped.
     */
    private static final class SubtitleRow {
        int kind;
        View row;
        TextView label;
        TextView prev;
        TextView value;
        TextView next;
    }
}
