/*
 * Plays catch-up TV recordings full screen, with a left panel of three focusable lists: channels,
 * the last seven days, and the chosen day's programmes. The presenter delivers channels
 * (showTypeList), live-channel metadata (showLiveChannels) and each channel's programmes grouped
 * by day (showReviewDemands). Selecting a channel requests its programmes, and replies for any
 * channel other than loadingChannelId are dropped. Picking a replayable programme starts playback,
 * hides the panel and reports position to the presenter on a timer, while a programme on air hands
 * off to LiveActivity. Keys pass through the screen lock, the panel's D-pad navigation, then the
 * player control overlay. When launched with both a column id and a program id, intro mode keeps
 * the panel hidden until the target plays or loading ends.
 */
package com.zenvaria.fairy.ui.back;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.dal.http.response.ReviewDemandListResponse;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.back.adapter.ProgramItem;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.fairy.ui.player.PlayMemory;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
import com.zenvaria.fairy.ui.widget.ScreenLockController;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.util.DateUtils;
import com.zenvaria.fairy.util.ErrorMessages;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;

import app.callback.PlayerCallback;
import app.callback.PlayerCallbacks;
import app.player.PlayerState;

import io.reactivex.functions.Consumer;
import app.schedule.Schedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * 回看播放页：全屏播放 + 左侧浮层（频道 / 日期 / 节目 三列）。
 */
public class BackActivity extends BaseActivity implements BackContract.BackView,
        PlayerCallback, ShortVideoView.ShortVideoListener,
        PlayerControlOverlay.ControlListener {

    public static final String TAG = "BackActivity";

    /** 入口 intent 参数：指定频道 / 直接播放的节目。 */
    public static final String EXTRA_COLUMN_ID = "columnId";
    /**
     * onCreate enters intro mode only when both extras are positive. showTypeList removes only the
     * column extra after reading it, and the program extra is read there once into
     * pendingProgramId.
     */
    public static final String EXTRA_PROGRAM_ID = "programId";

    // ── 常量 ───────────────────────────────────────────────────────────
    /** 日期行显示最近 7 天。*/
    private static final int DAY_COUNT = 7;
    /** 频道焦点停留多久后才加载节目，避免焦点快速掠过时反复加载。 */
    private static final long SWITCH_DELAY_MS = 350L;

    // ── 三个 RecyclerView 行（从左到右）──────
    private static final int ROW_CHANNEL = 0;
    /**
     * Row indices follow the panel order from left to right. focusedRowIndex returns one of them,
     * or -1 when focus is outside the rows, and D-pad left and right step between neighbouring
     * values.
     */
    private static final int ROW_DAY = 1;
    private static final int ROW_PROGRAM = 2;

    // ── 节目状态 ──────────────────────────────────────────────────────
    private static final int STATE_NONE = 0;          // 无节目数据
    /**
     * programState computes these per item. Only STATE_REPLAY items can be played, and
     * previous/next skip every other state.
     */
    private static final int STATE_REPLAY = 1;        // 可回看
    private static final int STATE_LIVE = 2;          // 正在播出
    private static final int STATE_FUTURE = 3;        // 未播出
    private static final int STATE_UNAVAILABLE = 4;   // 已播出但无回看地址

    // ── 颜色 ───────────────────────────────────────────────────────────
    private static final int TEXT_MUTED = 0xBFFFFFFF;
    /**
     * TEXT_MUTED is the plain text colour in all three lists. TEXT_DIM is used only for programme
     * titles whose state is future, unavailable or none.
     */
    private static final int TEXT_DIM = 0x47FFFFFF;
    /**
     * setItemStyle picks the background in this order: focused first, then selected, otherwise
     * transparent.
     */
    private static final int FOCUSED_BG = ImageViewUtils.colorAccent;
    private static final int SELECTED_BG = SkinManager.remapColor(0x1AF5C451);
    /**
     * Backgrounds for the text avatar shown when a channel has no logo URL. The index comes from
     * the channel name's hash, so the same name always gets the same colour.
     */
    private static final int[] AVATAR_COLORS = {
            0xFF1F6F43, 0xFF5B3FA0, 0xFFA0302D, 0xFF2C5AA0,
            0xFFB8322A, 0xFFD9822B, 0xFF16808A, 0xFF7A5C2E
    };

    /**
     * Injected in onCreate before attachView. Every data load goes through it, and the results
     * come back through the BackView callbacks below.
     */
    @Inject BackPresenterImpl presenter;

    // ── 视图 ───────────────────────────────────────────────────────────
    private ShortVideoView videoView;
    /**
     * Container with id lv that bufferingView is installed into.
     */
    private View videoFrame;
    /**
     * Filled with title, subtitle, logo and channel name by each startPlayback.
     */
    private BufferingView bufferingView;
    private PlayerControlOverlay playerOverlay;

    /**
     * The visibility of this view alone decides isOverlayVisible, which gates key routing,
     * hideOverlay and the notice banner.
     */
    private View panelView;
    private View idleView;
    private TextView channelCountView;
    private TextView programCaptionView;
    /**
     * Toggled only through setLoading.
     */
    private View programLoadingView;
    private FocusRowRecyclerView channelRow;
    private FocusRowRecyclerView dayRow;
    private FocusRowRecyclerView programRow;

    /**
     * Sees every key and touch event before anything else in this activity.
     */
    private ScreenLockController screenLock;
    /**
     * Created lazily in the first onResume and reused afterwards. Its condition lets it show only
     * while the panel is closed, the controls are hidden and the player is in one of the two
     * playing states.
     */
    private NoticeBanner noticeBanner;

    // ── 数据 ───────────────────────────────────────────────────────────
    private final ChannelAdapter channelAdapter = new ChannelAdapter();
    private final DayAdapter dayAdapter = new DayAdapter();
    private final ProgramAdapter programAdapter = new ProgramAdapter();

    /**
     * Main-looper handler used only for the delayed channel switch. onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Positions in this list are the channel row's adapter positions. channelIndex and
     * pendingChannelIndex index into it.
     */
    private final List<MovieType> channels = new ArrayList<>();
    /**
     * Memo for channelInfoOf keyed by channel id. It also stores null for names with no match, and
     * it is cleared whenever channelInfos is replaced.
     */
    private final Map<Integer, ChannelInfo> channelInfoCache = new HashMap<>();
    /**
     * Null until showLiveChannels runs, and channelInfoOf returns null for every channel until
     * then.
     */
    private List<ChannelInfo> channelInfos;

    /**
     * -1 before the first selection. Readers still bounds-check it against channels.
     */
    private int channelIndex = -1;
    /**
     * Channel that focus rests on, waiting for the delayed switch. It is consumed by
     * hideFocusRunnable or by D-pad right.
     */
    private int pendingChannelIndex = -1;
    /** 正在加载节目的频道 id；用于丢弃过期的回包。 */
    private int loadingChannelId = -1;
    /** 已加载节目的频道 id。 */
    private int loadedChannelId = -1;
    /**
     * Positive only after showTypeList matched the column extra. selectChannel clears it when
     * another channel is chosen, and showReviewDemands clears it after one lookup.
     */
    private int pendingProgramId = -1;
    private int initialChannelId = -1;

    /** 正在播放的回看节目 id / 所属频道 id；重新打开浮层时用于定位。 */
    private int playingProgramId = -1;
    /**
     * Holds the channel id copied from loadedChannelId in playProgram. It keys the overlay's play
     * memory and lets showOverlay and showReviewDemands tell whether the loaded channel is the one
     * playing.
     */
    private int playingDayKey = -1;

    /** 带 columnId + programId 进入时为 true：直接播放，暂不显示浮层。 */
    private boolean pendingIntro;

    /** 当前频道按日期分组的节目；{@link #currentPrograms} 为正在播放节目所在的那一天。 */
    private List<List<ProgramItem>> dayPrograms;
    /**
     * 0 is today. It indexes both dayPrograms and the seven-entry day row, which counts back from
     * today.
     */
    private int dayIndex;
    /**
     * The list object itself is kept so showOverlay can find its day through dayPrograms.indexOf.
     * previous/next walk it with programIndex.
     */
    private List<ProgramItem> currentPrograms;
    /**
     * Index of the playing item within currentPrograms. -1 disables previous and next.
     */
    private int programIndex = -1;
    /**
     * Read by showProgramInfo for the diagnostic export.
     */
    private ProgramItem currentProgram;
    private String currentChannelName;

    /** 每次开始播放后首次上报为 1，之后为 0。 */
    int playCount = 1;
    /**
     * Timed report subscription. Each startPlayback replaces it, and onDestroy disposes it.
     */
    private Disposable playDisposable;
    /**
     * Empty until the first programme starts. hasPlayUrl gates closing the panel, onBack and
     * isReady, so the panel stays up while nothing has played.
     */
    String playUrl;
    /**
     * demandId and replayId are sent with every report, together with position and playCount.
     */
    int demandId;
    int replayId;

    /**
     * True between onPause and onResume. onError(Throwable) only logs while it is set.
     */
    private boolean paused;
    /**
     * Key whose DOWN opened or closed the panel. Its UP is swallowed, so the UI that has just
     * appeared does not handle the same press again.
     */
    private int pendingKeyCode = -1;
    /**
     * Set by clickChannel and cleared by the next showReviewDemands, which then moves focus to the
     * programme row.
     */
    private boolean focusProgramsOnLoad;

    /**
     * 延迟切换频道：焦点停留后才真正加载节目。
     */
    private final Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because a click or D-pad right may already have selected
            // this channel during the delay.
            if (pendingChannelIndex >= 0 && pendingChannelIndex != channelIndex) {
                selectChannel(pendingChannelIndex);
            }
        }
    };

    // ══════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back2);
        // presenter stays null until this injection, so it must come before attachView and the
        // loads below.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        initViews();
        // 指定了频道和节目：隐藏浮层与 idleView，直接显示播放器。
        if (getIntent().getIntExtra(EXTRA_COLUMN_ID, -1) > 0
                && getIntent().getIntExtra(EXTRA_PROGRAM_ID, -1) > 0) {
            // Intro mode: the player shows at once, and the panel stays hidden until hideIdle ends
            // the mode.
            pendingIntro = true;
            panelView.setVisibility(View.GONE);
            idleView.setVisibility(View.GONE);
            videoFrame.setVisibility(View.VISIBLE);
        }
        // Both loads are asynchronous and may finish in either order. If the live channels arrive
        // later, showLiveChannels rebinds the channel row with numbers and logos.
        presenter.loadLiveChannels();
        presenter.loadTypeList();
        // The spinner stays until the first programme reply or a failure callback.
        setLoading(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A single banner is reused across resumes. start and stop are paired with onResume and
        // onPause.
        if (noticeBanner == null) {
            noticeBanner = new NoticeBanner(this, new NoticeBanner.ShowCondition() {
                @Override
                public boolean canShow() {
                    return !isOverlayVisible()
                            && (playerOverlay == null || !playerOverlay.isShowing())
                            && isPlayingState(videoView.getPlayerState());
                }
            });
        }
        noticeBanner.start();
        // onPause reset the player. If it reports paused on return, the same URL is set again to
        // resume the replay.
        if (videoView.getPlayerState() == PlayerState.PLAYER_STATE_PAUSED) {
            videoView.setDataSource(playUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (noticeBanner != null) noticeBanner.stop();
        // Playback is stopped while in the background. onResume uses playUrl to restart it.
        videoView.reset();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending delayed channel switch so it cannot run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (playerOverlay != null) playerOverlay.detach();
        if (screenLock != null) screenLock.release();
        if (playDisposable != null) playDisposable.dispose();
        videoView.release();
        videoView.stop();
        super.onDestroy();
    }

    // ══════════════════════════════════════════════════════════════════
    // Init
    // ══════════════════════════════════════════════════════════════════

    private void initViews() {
        videoView = (ShortVideoView) findViewById(R.id.vv);
        videoFrame = findViewById(R.id.lv);
        // The buffering view is installed into videoFrame, with videoFrame passed as its
        // container.
        bufferingView = BufferingView.installIn((ViewGroup) videoFrame);
        playerOverlay = (PlayerControlOverlay) findViewById(R.id.player_overlay);

        panelView = findViewById(R.id.back2_panel);
        idleView = findViewById(R.id.back2_idle);
        channelCountView = (TextView) findViewById(R.id.back2_channel_count);
        programCaptionView = (TextView) findViewById(R.id.back2_program_caption);
        programLoadingView = findViewById(R.id.back2_program_loading);

        channelRow = (FocusRowRecyclerView) findViewById(R.id.back2_channels);
        dayRow = (FocusRowRecyclerView) findViewById(R.id.back2_days);
        programRow = (FocusRowRecyclerView) findViewById(R.id.back2_programs);

        // Horizontal fade behind the panel, from a near-opaque dark tone on the left to fully
        // transparent on the right.
        findViewById(R.id.back2_panel_fade).setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF50A0D12, 0x000A0D12}));
        ImageViewUtils.tintImage((ImageView) findViewById(R.id.back2_idle_icon), 0x40FFFFFF);

        videoView.setHqVideoViewListener(this);
        videoView.setShortVideoViewListener(this);
        videoView.setOnTouchListener(null);
        // This activity is the overlay's ControlListener, answering isReady and onBack and
        // receiving requestPrevious and requestNext.
        playerOverlay.bind(videoView, this);
        screenLock = ScreenLockController.attach(this, new ScreenLockController.ScreenLockListener() {
            @Override public void onLockChanged(boolean locked) {
                // Locking hides the controls and closes the panel if it is open. Unlocking brings
                // the controls back.
                if (locked) {
                    playerOverlay.hideControls();
                    if (isOverlayVisible()) hideOverlay();
                } else {
                    playerOverlay.showControlsDefault();
                }
            }
        });
        playerOverlay.setScreenLock(screenLock);
        // The overlay's feedback action opens the diagnostic export for the current programme.
        playerOverlay.setFeedbackListener(new Runnable() {
            @Override public void run() {
                showProgramInfo();
            }
        });
        resizeVideo();

        // A tap on the background closes the panel only once something has played.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isOverlayVisible() && hasPlayUrl()) hideOverlay();
            }
        });

        setupRow(channelRow, channelAdapter);
        setupRow(dayRow, dayAdapter);
        setupRow(programRow, programAdapter);

        showHints();
    }

    /**
     * Clipping the row and its direct parent keeps item drawing within the row bounds. Each row
     * gets a vertical LinearLayoutManager and a 6dp gap under each item.
     */
    private void setupRow(RecyclerView row, RecyclerView.Adapter<?> adapter) {
        row.setClipChildren(true);
        row.setClipToPadding(true);
        if (row.getParent() instanceof ViewGroup) {
            ((ViewGroup) row.getParent()).setClipChildren(true);
        }
        row.setLayoutManager(new LinearLayoutManager(this));
        row.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = ImageViewUtils.dpToPx(6);
            }
        });
        row.setAdapter(adapter);
    }

    private boolean isOverlayVisible() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    private boolean hasPlayUrl() {
        return !TextUtils.isEmpty(playUrl);
    }

    /**
     * These two states count as playing for the notice banner's condition.
     */
    private static boolean isPlayingState(PlayerState state) {
        return state == PlayerState.PLAYER_STATE_PLAYING_CLEAR
                || state == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    /**
     * Matches a channel to live-channel info by localized name through ChannelInfo.findChannel and
     * memoizes the result by id. Before channelInfos arrives it returns null without caching, so
     * lookups run again later. containsKey, rather than a null check, keeps unmatched names from
     * being searched again.
     */
    private ChannelInfo channelInfoOf(MovieType c) {
        if (c == null || channelInfos == null) return null;
        if (channelInfoCache.containsKey(c.getId())) {
            return channelInfoCache.get(c.getId());
        }
        ChannelInfo info = ChannelInfo.findChannel(channelInfos, c.getLocalizedName());
        channelInfoCache.put(c.getId(), info);
        return info;
    }

    // ══════════════════════════════════════════════════════════════════
    // 通道 / 日期 / 节目 选择链路
    // ══════════════════════════════════════════════════════════════════

    private void selectChannel(int position) {
        // Out-of-range positions are ignored. Choosing any channel other than the one from the
        // intent drops the pending auto-play id and ends intro mode with the panel shown.
        if (position < 0 || position >= channels.size()) return;
        MovieType c = channels.get(position);
        if (c.getId() != initialChannelId) {
            pendingProgramId = -1;
            hideIdle(true);
        }
        // The old and new rows are both rebound so the selected highlight moves.
        int old = channelIndex;
        channelIndex = position;
        if (old >= 0 && old < channels.size()) channelAdapter.notifyItemChanged(old);
        channelAdapter.notifyItemChanged(position);

        // 日期行重置到“今天”，等待节目回包。
        loadingChannelId = c.getId();
        // Clearing dayPrograms and loadedChannelId marks the channel as not loaded. clickChannel
        // then selects again instead of jumping to programmes, and showOverlay skips its day
        // alignment.
        dayPrograms = null;
        loadedChannelId = -1;
        dayIndex = 0;
        dayAdapter.notifyDataSetChanged();
        programAdapter.setPrograms(null);
        refreshCaption();
        setLoading(true);
        // The reply is checked against loadingChannelId set above. For example, if focus stops on
        // channel 5 and then on 8, a late reply for 5 arrives while loadingChannelId is 8 and is
        // dropped.
        presenter.loadReviewDemands(this, c.getId());
    }

    private void clickChannel(int position) {
        // OK on a channel cancels any delayed switch. A different or unloaded channel is selected,
        // and focus moves to programmes when its reply arrives. An already loaded channel moves
        // focus to the programme row at once.
        handler.removeCallbacks(hideFocusRunnable);
        if (position != channelIndex || dayPrograms == null) {
            focusProgramsOnLoad = true;
            selectChannel(position);
            return;
        }
        focusRow(ROW_PROGRAM);
    }

    /**
     * 焦点停在频道上：延迟后再加载该频道的节目。
     */
    private void scheduleChannelSelect(int position) {
        // Each focus change restarts the timer, so scrolling across channels loads only the one
        // focus stops on. Focus returning to the selected channel just cancels the timer.
        handler.removeCallbacks(hideFocusRunnable);
        if (position == channelIndex) return;
        pendingChannelIndex = position;
        handler.postDelayed(hideFocusRunnable, SWITCH_DELAY_MS);
    }

    private void clickDay(int position) {
        selectDay(position);
        focusRow(ROW_PROGRAM);
    }

    private void selectDay(int position) {
        // Called on every focus gain in the day row, so the programme list changes as focus moves.
        // The same day does nothing, which keeps the list's scroll position.
        if (position == dayIndex) return;
        int old = dayIndex;
        dayIndex = position;
        dayAdapter.notifyItemChanged(old);
        dayAdapter.notifyItemChanged(position);
        refreshPrograms(true);
    }

    /**
     * Uses the states the adapter cached in setPrograms rather than recomputing them. A programme
     * that started airing after the list was built keeps its old state until the list is
     * refreshed.
     */
    private void clickProgram(int position) {
        ProgramItem item = programAdapter.itemAt(position);
        if (item == null) return;
        int state = programAdapter.stateAt(position);
        switch (state) {
            case STATE_REPLAY:
                playProgram(item);
                break;
            case STATE_LIVE:
                openLive();
                break;
            case STATE_FUTURE:
                showToast(getString(R.string.back2_toast_future));
                break;
            case STATE_UNAVAILABLE:
                showToast(getString(R.string.back2_toast_unavailable));
                break;
            default:
                break;
        }
    }

    /**
     * Needs the channel's live info. If the name matched no live channel it only shows a toast.
     * Otherwise the presenter saves the column and channel ids, then LiveActivity starts and this
     * screen finishes.
     */
    private void openLive() {
        ChannelInfo info = (channelIndex >= 0 && channelIndex < channels.size())
                ? channelInfoOf(channels.get(channelIndex)) : null;
        if (info == null) {
            showToast(getString(R.string.back2_toast_live));
            return;
        }
        presenter.saveSelection(info.columnId, info.channelId);
        startActivity(new Intent(this, LiveActivity.class));
        finish();
    }

    /**
     * Builds a one-line context string for the diagnostic export: channel number and name,
     * programme title, start time, and playback position. The start time is formatted from epoch
     * millis, or taken from the demand's time text when the start is not positive.
     */
    private void showProgramInfo() {
        ProgramItem item = currentProgram;
        ChannelInfo cInfo = (channelIndex >= 0 && channelIndex < channels.size())
                ? channelInfoOf(channels.get(channelIndex)) : null;
        String title = item != null && item.getDemand() != null ? item.getDemand().getName() : "";
        String time = "";
        if (item != null) {
            if (item.getStartTime() > 0) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(item.getStartTime()));
            } else if (item.getDemand() != null && item.getDemand().getTimeText() != null) {
                time = item.getDemand().getTimeText();
            }
        }
        // Position is cut to whole seconds and multiplied back to millis for formatDuration. For
        // example, 95,400 ms becomes 95 s and then 95,000 ms.
        int pos = videoView == null ? -1 : (int) (videoView.getCurrentPosition() / 1000L);
        DiagnosticDialog.showExportDialogWithAuto(this, "播放页 · 回看 · "
                + (cInfo == null ? "" : cInfo.number + " ") + (currentChannelName == null ? "" : currentChannelName)
                + " · " + title
                + (time.length() > 0 ? " " + time : "")
                + (pos >= 0 ? " · " + OperationLog.formatDuration(pos * 1000L) : ""), true);
    }

    private void playProgram(ProgramItem item) {
        // Only programmes with a demand can play. The shown day's list becomes the previous/next
        // context. If the item is not in it, programIndex is -1 and both directions are disabled.
        if (item.getDemand() == null) return;
        currentPrograms = currentDayPrograms();
        programIndex = currentPrograms == null ? -1 : currentPrograms.indexOf(item);
        // Links this session to the loaded channel for play memory and later realignment.
        playingDayKey = loadedChannelId;
        currentChannelName = channelIndex >= 0 && channelIndex < channels.size()
                ? channels.get(channelIndex).getLocalizedName() : null;
        startPlayback(item);
    }

    /**
     * Shared by playProgram and previous/next. The memory key is set before reset and applyMemory,
     * so the remembered settings for this channel load before the URL is set. The first report
     * then goes out with playCount 1.
     */
    private void startPlayback(ProgramItem item) {
        currentProgram = item;
        playerOverlay.setMemoryKey(PlayMemory.buildReplayKey(playingDayKey));
        playerOverlay.reset();
        playerOverlay.applyMemory();
        videoView.setVideoUrl(item.getDemand().getUrl());
        playCount = 1;
        playUrl = item.getDemand().getUrl();
        demandId = item.getDemand().getDemandId();
        // playingProgramId drives the "playing" highlight and findDefaultIndex.
        playingProgramId = replayId = item.getDemand().getId();
        presenter.loadVideoInfo(demandId, (int) (videoView.getCurrentPosition() / 1000L), playUrl, playCount, replayId);
        XLog.info(TAG, "play replay demandId: " + demandId + ",url:" + playUrl + ",id:" + replayId);
        // Rx interval emits first one period after subscribe, with the period set to
        // FairyApplication.port seconds. Each tick reports the current position and sets playCount
        // to 0, so only the report sent at start carries 1.
        if (playDisposable != null) playDisposable.dispose();
        playDisposable = Observable.interval(FairyApplication.port, TimeUnit.SECONDS)
                .observeOn(Schedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        presenter.loadVideoInfo(demandId, (int) (videoView.getCurrentPosition() / 1000L), playUrl, playCount, replayId);
                        playCount = 0;
                    }
                });
        // The idle view and panel are hidden at once, and a running fade-in is cancelled first.
        // Rebinding the programmes moves the playing badge.
        idleView.setVisibility(View.GONE);
        panelView.animate().cancel();
        panelView.setVisibility(View.GONE);
        programAdapter.notifyDataSetChanged();
        videoFrame.setVisibility(View.VISIBLE);
        playerOverlay.setTitle(item.getDemand().getName());
        playerOverlay.setSubtitle(buildSubtitle(item));
        ChannelInfo info = channelIndex >= 0 && channelIndex < channels.size()
                ? channelInfoOf(channels.get(channelIndex)) : null;
        bufferingView.setData(2,
                item.getDemand().getName(), buildSubtitle(item),
                info == null ? null : info.logoUrl,
                currentChannelName);
    }

    /**
     * Uses the start time as MM-dd HH:mm in the device locale, or the demand's time text when the
     * start is not positive, and fills player_bar_replay_subtitle with the channel name. A double
     * space left by an empty part becomes one space, and the ends are trimmed.
     */
    private String buildSubtitle(ProgramItem item) {
        String time;
        if (item.getStartTime() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            time = sdf.format(new Date(item.getStartTime()));
        } else {
            time = item.getDemand().getTimeText();
        }
        String channelName = currentChannelName != null ? currentChannelName : "";
        return getString(R.string.player_bar_replay_subtitle, channelName, time != null ? time : "")
                .replace("  ", " ").trim();
    }

    // ══════════════════════════════════════════════════════════════════
    // UI 渲染
    // ══════════════════════════════════════════════════════════════════

    private void refreshCaption() {
        // Caption is the channel name plus the day label. The name is empty when no channel is
        // selected.
        String channelName = (channelIndex >= 0 && channelIndex < channels.size())
                ? channels.get(channelIndex).getLocalizedName() : "";
        programCaptionView.setText(getString(R.string.back2_caption,
                channelName != null ? channelName : "",
                dayLabel(dayIndex)));
    }

    /**
     * Loads the selected day into the adapter, and a null list empties it. With focusFirst it
     * scrolls so the default item sits three rows below the top and passes that item to
     * setLastFocusedPosition. For example, default 10 puts position 7 at the top, and default 1
     * puts position 0 there.
     */
    private void refreshPrograms(boolean focusFirst) {
        programAdapter.setPrograms(currentDayPrograms());
        refreshCaption();
        if (focusFirst && programAdapter.getItemCount() > 0) {
            int pos = programAdapter.findDefaultIndex();
            LinearLayoutManager lm = (LinearLayoutManager) programRow.getLayoutManager();
            lm.scrollToPositionWithOffset(Math.max(0, pos - 3), 0);
            programRow.setLastFocusedPosition(pos);
        }
    }

    private void setLoading(boolean loading) {
        programLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The hint bar shows only when shouldBlockBack() is true. Each of the four hints pairs a key
     * caption with a description.
     */
    private void showHints() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.back2_hints);
        if (!shouldBlockBack()) {
            bar.setVisibility(View.GONE);
            return;
        }
        addHintItem(bar, "OK", getString(R.string.back2_ok));
        addHintItem(bar, "← →", getString(R.string.back2_lr));
        addHintItem(bar, getString(R.string.back2_k_menu), getString(R.string.back2_menu));
        addHintItem(bar, getString(R.string.back2_k_back), getString(R.string.back2_back));
    }

    /**
     * Each hint is an outlined key label followed by its description. Keys after the first get a
     * 34dp left gap, decided from the bar's child count, so the first key sits flush.
     */
    private void addHintItem(LinearLayout bar, String keyName, String desc) {
        TextView key = new TextView(this);
        key.setText(keyName);
        key.setTextColor(0xFFFFFFFF);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(20));
        key.setIncludeFontPadding(false);
        key.setBackgroundDrawable(ImageViewUtils.createStrokedBackground(
                0x00000000, 0x59FFFFFF, 2, 6));
        key.setPadding(ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(4),
                ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(4));
        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-2, -2);
        kp.leftMargin = bar.getChildCount() == 0 ? 0 : ImageViewUtils.dpToPx(34);
        bar.addView(key, kp);
        TextView label = new TextView(this);
        label.setText(desc);
        label.setTextColor(0x80FFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = ImageViewUtils.dpToPx(10);
        bar.addView(label, lp);
    }

    /**
     * Walks currentPrograms from start in steps of dir and returns the first index whose state,
     * computed with the current time, is STATE_REPLAY, or -1. For example, while playing index 4,
     * with item 5 live and item 6 future as the last items, a forward search returns -1.
     */
    private int findPlayableIndex(int start, int dir) {
        if (currentPrograms == null || programIndex < 0) return -1;
        long now = System.currentTimeMillis();
        for (int i = start; i >= 0 && i < currentPrograms.size(); i += dir) {
            if (programState(currentPrograms, i, now) == STATE_REPLAY) return i;
        }
        return -1;
    }

    // ══════════════════════════════════════════════════════════════════
    // BackView / PlayerCallback 接口实现
    // ══════════════════════════════════════════════════════════════════

    @Override
    public void showTypeList(List<MovieType> chs) {
        // Replaces the channel list wholesale. A null list counts as empty.
        channels.clear();
        if (chs != null) channels.addAll(chs);
        channelCountView.setText(getString(R.string.back2_count, channels.size()));
        // intent extra：columnId 指定频道，programId 指定要直接播放的节目
        int columnId = getIntent().getIntExtra(EXTRA_COLUMN_ID, -1);
        // A matching column id chooses the starting channel and arms pendingProgramId. The column
        // extra is then removed, so any later delivery starts at position 0.
        int initialPos = 0;
        if (columnId > 0) {
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i) != null && channels.get(i).getId() == columnId) {
                    initialChannelId = columnId;
                    initialPos = i;
                    pendingProgramId = getIntent().getIntExtra(EXTRA_PROGRAM_ID, -1);
                    break;
                }
            }
            getIntent().removeExtra(EXTRA_COLUMN_ID);
        }
        channelAdapter.notifyDataSetChanged();
        // With no channels, the spinner stops, the caption reads no data, and intro mode ends with
        // the panel open.
        if (channels.isEmpty()) {
            setLoading(false);
            programCaptionView.setText(R.string.noavailable);
            hideIdle(true);
            return;
        }
        selectChannel(initialPos);
        // Focus moves to the starting channel only in key mode and outside intro mode, where the
        // panel is hidden.
        if (!pendingIntro && !channelRow.isInTouchMode()) {
            channelRow.requestFocusAt(initialPos);
        }
    }

    @Override
    public void showReviewDemands(int channelId, List<List<ProgramItem>> days) {
        if (channelId != loadingChannelId) return;           // 频道已变
        // days is indexed like the day row, with 0 as today. dayIndex returns to today unless a
        // target or the playing programme is found below.
        dayPrograms = days;
        loadedChannelId = channelId;
        setLoading(false);
        dayIndex = 0;

        // ── pendingProgramId 直跳 ────────────────────────────────────
        ProgramItem target = null;
        // Auto-play from the intent: the first item whose demand id equals pendingProgramId
        // becomes the target, and its day is selected. The id is used once, whether or not a match
        // is found.
        if (pendingProgramId > 0) {
            outer:
            for (int d = 0; d < days.size(); d++) {
                for (ProgramItem p : days.get(d)) {
                    if (p != null && p.getDemand() != null
                            && p.getDemand().getId() == pendingProgramId) {
                        target = p;
                        dayIndex = d;
                        break outer;
                    }
                }
            }
            pendingProgramId = -1;
        }

        // ── 正在播 → 重新匹配对齐 dayIndex / programIndex ───────────
        if (playingProgramId > 0 && channelId == playingDayKey && currentPrograms != null) {
            // Loading the channel that is playing: the fresh lists replace currentPrograms, so
            // previous/next and showOverlay's day lookup use the new objects. The scan does not
            // stop at a match, so the last match wins.
            for (int d = 0; d < days.size(); d++) {
                for (ProgramItem p : days.get(d)) {
                    if (p != null && p.getDemand() != null
                            && p.getDemand().getId() == playingProgramId) {
                        dayIndex = d;
                        currentPrograms = days.get(d);
                        programIndex = currentPrograms.indexOf(p);
                    }
                }
            }
        }

        // Days are redrawn and the chosen day's programmes are shown, scrolled to their default
        // item.
        dayAdapter.notifyDataSetChanged();
        refreshPrograms(true);

        // A found target plays and ends intro mode without opening the panel. Without one, intro
        // mode ends with the panel shown.
        if (target != null) {
            playProgram(target);
            hideIdle(false);
        } else if (pendingIntro) {
            hideIdle(true);
        }

        // 回车选中频道后，等本次回包再把焦点移到节目列。
        if (focusProgramsOnLoad) {
            // Focus moves only if the panel is open, the screen is in key mode, and focus is still
            // on the channel row. If the user moved elsewhere meanwhile, focus is left alone.
            focusProgramsOnLoad = false;
            if (isOverlayVisible() && !programRow.isInTouchMode()
                    && focusedRowIndex(getCurrentFocus()) == ROW_CHANNEL) {
                focusRow(ROW_PROGRAM);
            }
        }
    }

    @Override
    public void showReviewLoaded(int channelId) {
        if (channelId != loadingChannelId) return;           // 频道已变
        // Failure for the current channel: the caption shows the error, and intro mode ends with
        // the panel open.
        setLoading(false);
        programCaptionView.setText(R.string.back2_load_failed);
        hideIdle(true);
    }

    /**
     * Any presenter error stops the spinners and ends intro mode with the panel shown.
     */
    @Override public void showError() { dismissProgress(); setLoading(false); hideIdle(true); }
    /**
     * Moves to the nearest replayable programme before the current one in the same list, or does
     * nothing if there is none. It calls startPlayback, not playProgram, so currentPrograms stays
     * the same.
     */
    @Override public void previous() {
        int prev = findPlayableIndex(programIndex - 1, -1);
        if (prev >= 0) {
            programIndex = prev;
            startPlayback(currentPrograms.get(prev));
        }
    }
    @Override public void next() {
        int next = findPlayableIndex(programIndex + 1, 1);
        if (next >= 0) {
            programIndex = next;
            startPlayback(currentPrograms.get(next));
        }
    }
    /**
     * Same search as previous() and next(), with no side effects.
     */
    @Override public boolean hasPrevious() {
        return findPlayableIndex(programIndex - 1, -1) >= 0;
    }
    @Override public boolean hasNext() {
        return findPlayableIndex(programIndex + 1, 1) >= 0;
    }

    /**
     * On success, the first report (playCount still 1) reapplies the overlay memory and sets the
     * URL again, and playCount drops to 0. Any failed report shows a generic error and closes the
     * screen.
     */
    @Override
    public void showVideoInfo(boolean res) {
        if (res) {
            if (playCount == 1) {
                playerOverlay.applyMemory();
                videoView.setVideoUrl(playUrl);
            }
            playCount = 0;
        }
        if (!res) {
            showToast(ErrorMessages.genericMessage());
            finish();
        }
    }

    @Override
    public void onProgress(int p) { }

    /**
     * New live-channel data invalidates every cached match. The rebind shows numbers and logos for
     * channels that now match.
     */
    @Override
    public void showLiveChannels(List<ChannelInfo> cs) {
        channelInfos = cs;
        channelInfoCache.clear();
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public int[] transform(int[] size) {
        return PlayerCallbacks.passThroughInts(this, size);
    }

    // ── 播放状态回调 ──

    @Override public void onIdle()      { videoFrame.setVisibility(View.VISIBLE); playerOverlay.refreshPlayState(); }
    /**
     * Each state callback refreshes the overlay's play state. videoFrame is visible for idle,
     * prepared, paused and completed, and hidden for buffering, playing and errors.
     */
    @Override public void onBuffering() { videoFrame.setVisibility(View.GONE); bufferingView.hide(); playerOverlay.refreshPlayState(); }
    @Override public void onError()    { videoFrame.setVisibility(View.GONE); bufferingView.hide(); playerOverlay.refreshPlayState(); }
    @Override public void onCompleted(){ videoFrame.setVisibility(View.VISIBLE); playerOverlay.refreshPlayState(); }
    @Override public void onPlaying()  { videoFrame.setVisibility(View.GONE); playerOverlay.refreshPlayState(); }
    @Override public void onPrepared() { videoFrame.setVisibility(View.VISIBLE); playerOverlay.refreshPlayState(); }
    @Override public void onPaused()   { videoFrame.setVisibility(View.VISIBLE); playerOverlay.refreshPlayState(); }

    /**
     * Keeps the player at full size after the video dimensions change.
     */
    public void onVideoResized()                                            { resizeVideo(); }
    @Override public void requestPrevious()                                 { previous(); }
    @Override public void requestNext()                                     { next(); }
    @Override public void onBuffer()                                        { XLog.info(TAG, "onVideoPreparing"); }
    @Override public void onSeekDone()                                      { XLog.info(TAG, "onVideoSeeking"); }
    @Override public void onHalt()                                          { XLog.info(TAG, "onVideoPrepared"); }
    @Override public void onPausing()                                       { XLog.info(TAG, "onVideoPaused"); }
    @Override public void onTrackSelected(int index)                        { }
    @Override public void onMemoryChanged()                                 { }
    @Override public void onVerticalSwipe(boolean up)                       { }
    @Override public void onReset()                                         { XLog.info(TAG, "onVideoStopped"); }
    @Override public void onRelease()                                       { XLog.info(TAG, "onVideoCompleted"); }
    /**
     * Besides logging, tells the overlay the video is ready.
     */
    @Override public void onEnd()                                           { XLog.info(TAG, "onVideoPlaying"); playerOverlay.onVideoReady(); }

    @Override public void onError(Throwable t) {
        XLog.info(TAG, "onVideoError:" + (t == null ? "" : t.getMessage()));
        // Errors after finishing or while paused are only logged. If playerOverlay.onPlayError
        // returns true, the frame is shown and the screen stays. Otherwise a toast is shown and
        // the screen closes.
        if (isFinishing() || paused) return;
        if (playerOverlay != null && playerOverlay.onPlayError(t)) {
            videoFrame.setVisibility(View.VISIBLE);
            return;
        }
        // overlay 未处理：提示并退出
        showToast(getString(R.string.err_play));
        finish();
    }

    @Override public void onBack() {
        // From the overlay: with something playing and the panel closed it opens the panel.
        // Otherwise it leaves the screen.
        if (hasPlayUrl() && !isOverlayVisible()) {
            showOverlay();
        } else {
            finish();
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // 浮层 / 按键
    // ══════════════════════════════════════════════════════════════════

    @Override
    public boolean isReady() {
        // Player controls count as ready only while something has played and the panel is closed.
        return !isOverlayVisible() && hasPlayUrl();
    }

    public void onControlsVisibility(boolean visible) { }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Order: log, screen lock, swallow the UP of a key that toggled the panel, panel
        // navigation, MENU or BACK to open the panel, the player overlay, then default dispatch.
        OperationLog.onKeyEvent(ev);
        if (screenLock != null && screenLock.handleKeyEvent(ev)) return true;
        int code = ev.getKeyCode();
        // For example, BACK DOWN opens the panel and records BACK. Its UP is consumed here, so it
        // never reaches default back handling.
        if (ev.getAction() == KeyEvent.ACTION_UP && code == pendingKeyCode) {
            pendingKeyCode = -1;
            return true;
        }

        if (isOverlayVisible()) {
            // With the panel open, only DOWN events go to handleNavKey. Keys it does not handle,
            // such as OK and BACK, go to default dispatch.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && handleNavKey(ev)) return true;
            return super.dispatchKeyEvent(ev);
        }

        // Only the first DOWN of MENU or BACK opens the panel, and only while the controls are
        // hidden and intro mode is off. Repeats fall through to the overlay.
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0
                && (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_BACK)
                && !playerOverlay.isShowing() && !pendingIntro) {
            pendingKeyCode = code;
            showOverlay();
            return true;
        }

        if (playerOverlay.handleKeyEvent(ev)) return true;

        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches also go to the screen lock first.
        if (screenLock != null && screenLock.handleTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    private boolean handleNavKey(KeyEvent ev) {
        // Left and right move between rows, up and down step one item within the focused row, and
        // MENU closes the panel. All of these return true even when nothing moves, so default
        // focus search never runs for them.
        int code = ev.getKeyCode();
        View focused = getCurrentFocus();
        int row = focusedRowIndex(focused);
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (row == ROW_PROGRAM) focusRow(ROW_DAY);
                else if (row == ROW_DAY) focusRow(ROW_CHANNEL);
                else if (row < 0) focusRow(ROW_CHANNEL);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right from a channel first commits a pending delayed switch if it targets the
                // focused channel, so the day and programme rows belong to that channel.
                if (row == ROW_CHANNEL) {
                    handler.removeCallbacks(hideFocusRunnable);
                    if (pendingChannelIndex >= 0 && pendingChannelIndex != channelIndex
                            && pendingChannelIndex == indexOfRowItem(channelRow, focused)) {
                        selectChannel(pendingChannelIndex);
                    }
                    focusRow(ROW_DAY);
                }
                else if (row == ROW_DAY) focusRow(ROW_PROGRAM);
                else if (row < 0) focusRow(ROW_CHANNEL);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Focus outside the three rows jumps to the channel row.
                if (row < 0) { focusRow(ROW_CHANNEL); return true; }
                FocusRowRecyclerView rv = row == ROW_CHANNEL ? channelRow
                        : (row == ROW_DAY ? dayRow : programRow);
                // Position comes from the focused view's item ancestor. At either end, or when the
                // position is -1, focus stays where it is.
                int pos = indexOfRowItem(rv, focused);
                int count = rv.getItemCountSafe();
                int next = pos + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                if (pos >= 0 && next >= 0 && next < count) {
                    rv.requestFocusAt(next);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Closes the panel only on the first DOWN and only after something has played.
                // pendingKeyCode then swallows the UP.
                if (ev.getRepeatCount() == 0 && hasPlayUrl()) {
                    pendingKeyCode = code;
                    hideOverlay();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Tests the rows in order with ImageViewUtils.isDescendantOf. A view outside all three rows
     * gives -1.
     */
    private int focusedRowIndex(View v) {
        if (v == null) return -1;
        if (ImageViewUtils.isDescendantOf(v, channelRow)) return ROW_CHANNEL;
        if (ImageViewUtils.isDescendantOf(v, dayRow)) return ROW_DAY;
        if (ImageViewUtils.isDescendantOf(v, programRow)) return ROW_PROGRAM;
        return -1;
    }

    /**
     * Climbs from v to the ancestor whose parent is rv, which is the item view, and returns its
     * adapter position. It returns -1 when v is not inside rv.
     */
    private static int indexOfRowItem(RecyclerView rv, View v) {
        View node = v;
        while (node != null && node.getParent() != rv) {
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        return node == null ? -1 : rv.getChildAdapterPosition(node);
    }

    /**
     * Targets are the selected channel (or the first one), the selected day, and the adapter's
     * default programme. An empty programme list sends focus to the day row instead.
     */
    private void focusRow(int row) {
        if (row == ROW_CHANNEL) {
            if (channelAdapter.getItemCount() > 0) {
                channelRow.requestFocusAt(Math.max(0, channelIndex));
            }
        } else if (row == ROW_DAY) {
            dayRow.requestFocusAt(dayIndex);
        } else {
            if (programAdapter.getItemCount() > 0) {
                programRow.requestFocusAt(programAdapter.findDefaultIndex());
            } else {
                dayRow.requestFocusAt(dayIndex);
            }
        }
    }

    private void showOverlay() {
        // The player controls are hidden, and the panel slides in from 60dp to the left while
        // fading in over 180ms.
        if (playerOverlay.isShowing()) playerOverlay.hideControls();
        panelView.setVisibility(View.VISIBLE);
        panelView.setAlpha(0f);
        panelView.setTranslationX(-(float) ImageViewUtils.dpToPx(60));
        panelView.animate().alpha(1f).translationX(0f).setDuration(180).start();
        // 进入浮层时把日期对齐到当前播放节目所在的那一天。
        if (playingDayKey > 0 && loadedChannelId == playingDayKey
                && currentPrograms != null && dayPrograms != null) {
            // Finds the day whose list equals currentPrograms. If none matches, the current day is
            // kept.
            int idx = dayPrograms.indexOf(currentPrograms);
            if (idx >= 0) dayIndex = idx;
        }
        dayAdapter.notifyDataSetChanged();
        refreshPrograms(true);
        // In touch mode no focus is requested.
        if (!channelRow.isInTouchMode()) {
            // 焦点优先停在“正在播放的节目”；没有播放节目时回到频道行。
            focusRow(playingProgramId > 0 && loadedChannelId == playingDayKey
                    ? ROW_PROGRAM : ROW_CHANNEL);
        }
    }

    private void hideOverlay() {
        // Does nothing until a URL has played. A running fade-in is cancelled before hiding.
        if (!hasPlayUrl()) return;
        panelView.animate().cancel();
        panelView.setVisibility(View.GONE);
    }

    /**
     * Ends the intro mode only once; later calls do nothing. With showVideo true the player frame
     * is hidden and the panel opens; the idle view stays hidden, as it would show through the
     * panel. With false the player stays as it is.
     */
    private void hideIdle(boolean showVideo) {
        // Channel switches, an empty channel list, load failures and errors pass true. An
        // auto-play target passes false.
        if (!pendingIntro) return;
        pendingIntro = false;
        if (showVideo) {
            videoFrame.setVisibility(View.GONE);
            idleView.setVisibility(View.GONE);
            showOverlay();
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Adapters
    // ══════════════════════════════════════════════════════════════════

    private static class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up by child index, so the build order in each onCreateViewHolder fixes
         * the indices used in bind and style.
         */
        ItemHolder(View v) { super(v); }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Stable ids are the channel ids, or the position for a null entry.
         */
        ChannelAdapter() { setHasStableIds(true); }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup p, int vt) {
            // Child order: 0 is the number, 1 is the logo frame (image, then text avatar), 2 is
            // the name.
            final LinearLayout row = createRowLayout(p, 78, false);
            row.addView(createTextView(row, 22),
                    new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(52), -2));
            FrameLayout logo = new FrameLayout(p.getContext());
            ImageView img = new ImageView(p.getContext());
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.addView(img, new FrameLayout.LayoutParams(-1, -1));
            TextView name = createTextView(row, 17);
            name.setGravity(Gravity.CENTER);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextColor(0xFFFFFFFF);
            logo.addView(name, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(64), ImageViewUtils.dpToPx(44));
            lp.rightMargin = ImageViewUtils.dpToPx(16);
            row.addView(logo, lp);
            row.addView(createTextView(row, 28), new LinearLayout.LayoutParams(0, -2, 1));
            final ItemHolder holder = new ItemHolder(row);
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean h) {
                    // Holders without a current adapter position are ignored. A gained focus
                    // restyles the row and starts the delayed channel switch.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    styleItem(holder, pos);
                    if (h) scheduleChannelSelect(pos);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) clickChannel(pos);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            MovieType c = channels.get(position);
            String label = c == null ? "" : c.getLocalizedName();
            ChannelInfo info = channelInfoOf(c);
            TextView number = (TextView) row.getChildAt(0);
            // Shows the live channel number zero-padded to two digits when known, otherwise
            // position + 1. For example, number 7 shows "07", and an unmatched channel at position
            // 11 shows "12".
            number.setText(info != null && info.number > 0
                    ? String.format(Locale.US, "%02d", info.number)
                    : String.format(Locale.US, "%02d", position + 1));
            FrameLayout logo = (FrameLayout) row.getChildAt(1);
            ImageView img = (ImageView) logo.getChildAt(0);
            TextView name = (TextView) logo.getChildAt(1);
            if (info != null && !TextUtils.isEmpty(info.logoUrl)) {
                logo.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x26FFFFFF, 8));
                name.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                // info.logoUrl is passed to Glide as the image source.
                Glide.with(img).load(info.logoUrl).into(img);
            } else {
                // Holders are recycled, so any Glide request still tied to this ImageView is
                // cleared before the text avatar shows.
                Glide.with(img).clear(img);
                img.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                name.setText(shortenTitle(label));
                // The colour index is the absolute value of hash % 8. For example, a hash of -13
                // gives -5, so index 5 (0xFFD9822B) is used.
                logo.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(
                        AVATAR_COLORS[Math.abs((label == null ? 0 : label.hashCode()) % AVATAR_COLORS.length)], 8));
            }
            TextView nameView = (TextView) row.getChildAt(2);
            nameView.setText(label);
            styleItem(holder, position);
        }

        /**
         * Focused outranks selected. The number uses remapped dark or gold tones, and the name
         * uses pickTextColor and turns bold when focused or selected.
         */
        void styleItem(ItemHolder holder, int position) {
            ViewGroup row = (ViewGroup) holder.itemView;
            boolean focused = row.isFocused();
            boolean selected = position == channelIndex;
            setItemStyle(row, focused, selected);
            ((TextView) row.getChildAt(0))
                    .setTextColor(focused ? SkinManager.remapColor(0xA614161A)
                            : selected ? SkinManager.remapColor(0xB3F5C451) : 0x66FFFFFF);
            TextView name = (TextView) row.getChildAt(2);
            name.setTextColor(pickTextColor(focused, selected, TEXT_MUTED));
            name.setTypeface(focused || selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        @Override public int getItemCount() { return channels.size(); }

        @Override public long getItemId(int position) {
            MovieType c = channels.get(position);
            return c != null ? c.getId() : position;
        }
    }

    private class DayAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Always seven rows with stable ids equal to position, whatever the reply holds.
         */
        DayAdapter() { setHasStableIds(true); }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup p, int vt) {
            // Child order: 0 is the day label, 1 is the date line. The horizontal padding differs
            // from the other rows.
            final LinearLayout row = createRowLayout(p, 86, true);
            row.setPadding(ImageViewUtils.dpToPx(22), 0, ImageViewUtils.dpToPx(12), 0);
            row.addView(createTextView(row, 28));
            TextView sub = createTextView(row, 20);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = ImageViewUtils.dpToPx(6);
            row.addView(sub, lp);
            final ItemHolder holder = new ItemHolder(row);
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean h) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // Unlike channels, a focused day switches the list at once. selectDay runs
                    // before styling, so the item draws as selected.
                    if (h) selectDay(pos);
                    styleItem(holder, pos);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) clickDay(pos);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            ((TextView) row.getChildAt(0)).setText(dayLabel(position));
            // dayStartMillis gives now minus N days, which is formatted as a date.
            long ms = dayStartMillis(position);
            String sub = DateUtils.formatDate(ms);
            // 今天 / 昨天 / 前天的副标签附带星期
            if (position <= 2) {
                sub = sub + " " + weekdayName(ms);
            }
            ((TextView) row.getChildAt(1)).setText(sub);
            styleItem(holder, position);
        }

        void styleItem(ItemHolder holder, int position) {
            ViewGroup row = (ViewGroup) holder.itemView;
            boolean focused = row.isFocused();
            boolean selected = position == dayIndex;
            setItemStyle(row, focused, selected);
            TextView label = (TextView) row.getChildAt(0);
            label.setTextColor(pickTextColor(focused, selected, TEXT_MUTED));
            label.setTypeface(focused || selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            ((TextView) row.getChildAt(1)).setTextColor(focused ? SkinManager.remapColor(0xA614161A)
                    : selected ? SkinManager.remapColor(0xB3F5C451) : 0x66FFFFFF);
        }

        /**
         * A reply with fewer days leaves the extra rows empty, because currentDayPrograms returns
         * null for them.
         */
        @Override public int getItemCount() { return DAY_COUNT; }

        @Override public long getItemId(int position) { return position; }
    }

    private class ProgramAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Holds a copy of the list passed to setPrograms.
         */
        private final List<ProgramItem> items = new ArrayList<>();
        /** 与 items 平行的状态缓存，setPrograms 时计算一次。 */
        private int[] states = new int[0];

        /**
         * Stable ids are the demand ids, or the position for items without a demand.
         */
        ProgramAdapter() { setHasStableIds(true); }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup p, int vt) {
            // Child order: 0 is the time, 1 is the title, 2 is the badge.
            final LinearLayout row = createRowLayout(p, 78, false);
            row.addView(createTextView(row, 24),
                    new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(92), -2));
            row.addView(createTextView(row, 28), new LinearLayout.LayoutParams(0, -2, 1));
            TextView badge = createTextView(row, 19);
            badge.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = ImageViewUtils.dpToPx(12);
            row.addView(badge, bp);
            final ItemHolder holder = new ItemHolder(row);
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean h) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    styleItem(holder, pos);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) clickProgram(pos);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            ProgramItem item = items.get(position);
            TextView time = (TextView) row.getChildAt(0);
            TextView title = (TextView) row.getChildAt(1);
            // Items without a demand show an empty time and either their own title or the no-data
            // text.
            if (item == null || item.getDemand() == null) {
                time.setText("");
                title.setText(item == null || item.getTitle() == null
                        ? getString(R.string.noavailable) : item.getTitle());
            } else {
                time.setText(DateUtils.formatTime(item.getStartTime()));
                title.setText(item.getDemand().getName());
            }
            styleItem(holder, position);
        }

        /**
         * Copies the list and recomputes every state with the current time. Null empties the list.
         */
        void setPrograms(List<ProgramItem> list) {
            items.clear();
            if (list != null) items.addAll(list);
            refreshStates();
            notifyDataSetChanged();
        }

        /**
         * Out-of-range positions give null here and STATE_NONE from stateAt.
         */
        ProgramItem itemAt(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        int stateAt(int position) {
            if (position < 0 || position >= states.length) return STATE_NONE;
            return states[position];
        }

        private void refreshStates() {
            long now = System.currentTimeMillis();
            states = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                states[i] = programState(items, i, now);
            }
        }

        /**
         * The highlight follows the playing programme, not focus history. Future, unavailable and
         * no-data items are dimmed. Badge priority is playing, then live, future and unavailable.
         */
        void styleItem(ItemHolder holder, int position) {
            ViewGroup row = (ViewGroup) holder.itemView;
            boolean focused = row.isFocused();
            ProgramItem item = items.get(position);
            boolean playing = item != null && item.getDemand() != null
                    && item.getDemand().getId() == playingProgramId;
            int state = stateAt(position);
            boolean unavailable = state == STATE_FUTURE || state == STATE_UNAVAILABLE
                    || state == STATE_NONE;

            setItemStyle(row, focused, playing);
            TextView time = (TextView) row.getChildAt(0);
            TextView title = (TextView) row.getChildAt(1);
            TextView badge = (TextView) row.getChildAt(2);
            if (focused) {
                time.setTextColor(0xA614161A);
                title.setTextColor(ImageViewUtils.colorSurfaceHigh);
            } else if (playing) {
                time.setTextColor(SkinManager.remapColor(0xB3F5C451));
                title.setTextColor(ImageViewUtils.colorAccent);
            } else {
                time.setTextColor(unavailable ? 0x38FFFFFF : 0x8CFFFFFF);
                title.setTextColor(unavailable ? TEXT_DIM : TEXT_MUTED);
            }
            title.setTypeface(focused || playing ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Badge padding, background and typeface are reset first, because the same views are
            // rebound for items in other states.
            badge.setPadding(0, 0, 0, 0);
            badge.setBackgroundDrawable(null);
            badge.setTypeface(Typeface.DEFAULT);
            if (playing) {
                badge.setText("▶ " + getString(R.string.back2_playing));
                badge.setTextColor(focused ? ImageViewUtils.colorSurfaceHigh : ImageViewUtils.colorAccent);
                badge.setTypeface(Typeface.DEFAULT_BOLD);
                badge.setVisibility(View.VISIBLE);
            } else if (state == STATE_LIVE) {
                badge.setText(getString(R.string.back2_live));
                badge.setTextColor(0xFFFFFFFF);
                badge.setTypeface(Typeface.DEFAULT_BOLD);
                badge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFFE5484D, 6));
                badge.setPadding(ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(4),
                        ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(4));
                badge.setVisibility(View.VISIBLE);
            } else if (state == STATE_FUTURE) {
                badge.setText(getString(R.string.back2_future));
                badge.setTextColor(focused ? 0xA614161A : 0x4DFFFFFF);
                badge.setVisibility(View.VISIBLE);
            } else if (state == STATE_UNAVAILABLE) {
                badge.setText(getString(R.string.back2_unavailable));
                badge.setTextColor(focused ? 0xA614161A : 0x4DFFFFFF);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

        }

        int findDefaultIndex() {
            // 已在播某节目 → 跳到它；否则找正在直播节目；今天则找最后一条已播出节目；
            // 再不行就回到首条。
            for (int i = 0; i < items.size(); i++) {
                ProgramItem item = items.get(i);
                if (item != null && item.getDemand() != null
                        && item.getDemand().getId() == playingProgramId) {
                    return i;
                }
            }
            // Example for today with nothing playing: states [REPLAY, REPLAY, UNAVAILABLE, FUTURE]
            // give 2, the last aired item. The same states on an earlier day give 0. The first
            // LIVE item is returned as soon as it is reached.
            int lastReplay = -1;
            for (int i = 0; i < states.length; i++) {
                if (states[i] == STATE_LIVE) return i;
                if (states[i] == STATE_REPLAY
                        || states[i] == STATE_UNAVAILABLE) {
                    lastReplay = i;
                }
            }
            if (dayIndex == 0 && lastReplay >= 0) return lastReplay;
            return 0;
        }

        @Override public int getItemCount() { return items.size(); }

        @Override public long getItemId(int position) {
            ProgramItem item = items.get(position);
            return item != null && item.getDemand() != null ? item.getDemand().getId() : position;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Layout 构造工具
    // ══════════════════════════════════════════════════════════════════

    private static LinearLayout createRowLayout(ViewGroup parent, int heightDp, boolean vertical) {
        // Builds a focusable, clickable, full-width row of the given dp height. Vertical rows
        // align their content to the left.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(vertical ? Gravity.CENTER_VERTICAL | Gravity.LEFT
                : Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                -1, ImageViewUtils.dpToPx(heightDp)));
        // 左右内边距，避免文字贴边。
        row.setPadding(ImageViewUtils.dpToPx(18), 0, ImageViewUtils.dpToPx(18), 0);
        return row;
    }

    /**
     * The size argument goes through dpToPx before it is applied as pixels. Text is single-line
     * and ends with an ellipsis when cut.
     */
    private static TextView createTextView(ViewGroup parent, int sizePx) {
        TextView tv = new TextView(parent.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizePx));
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    /**
     * Padding is saved and restored around setBackgroundDrawable, because replacing a background
     * can apply the new drawable's padding.
     */
    private static void setItemStyle(View view, boolean focused, boolean selected) {
        int bg = focused ? FOCUSED_BG : selected ? SELECTED_BG : 0x00000000;
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        view.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(bg, 14));
        view.setPadding(pl, pt, pr, pb);
    }

    /**
     * Focused text uses the high surface colour and selected text the accent colour. Otherwise the
     * caller's colour is used.
     */
    private static int pickTextColor(boolean focused, boolean selected, int defaultColor) {
        if (focused) return ImageViewUtils.colorSurfaceHigh;
        if (selected) return ImageViewUtils.colorAccent;
        return defaultColor;
    }

    /**
     * Avatar text keeps the first 2 characters when the trimmed title starts with a CJK ideograph,
     * otherwise the first 4. For example, "Sports News" becomes "Spor".
     */
    private static String shortenTitle(String title) {
        if (TextUtils.isEmpty(title)) return "";
        String text = title.trim();
        int limit = Character.UnicodeBlock.of(text.charAt(0))
                == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ? 2 : 4;
        if (text.length() <= limit) return text;
        return text.substring(0, limit);
    }

    // ══════════════════════════════════════════════════════════════════
    // 节目状态 / 日期标签
    // ══════════════════════════════════════════════════════════════════

    /**
     * 计算节目状态：未开始 / 正在播出 / 可回看 / 无回看地址。
     * 结束时间缺失或不晚于开始时间时，以下一条节目的开始时间为准。
     */
    private static int programState(List<ProgramItem> items, int pos, long now) {
        ProgramItem item = items.get(pos);
        if (item == null || item.getDemand() == null) return STATE_NONE;
        long start = item.getStartTime();  // 毫秒
        // A start later than now is future, whatever the end or URL.
        if (start > now) return STATE_FUTURE;
        ReviewDemandListResponse.ReviewDemand demand = item.getDemand();
        // Example at 20:30: an item starting at 20:00 with no end text and a next item at 21:00
        // gets end 21:00, which is after now, so it is LIVE. A last item with no end text keeps
        // end 0 and becomes REPLAY or UNAVAILABLE depending on its URL.
        long end = 0;
        String endText = demand.getEndTime();
        if (!TextUtils.isEmpty(endText)) {
            end = DateUtils.parseDateTime(endText);
        }
        if (end <= start && pos + 1 < items.size() && items.get(pos + 1) != null) {
            end = items.get(pos + 1).getStartTime();
        }
        if (end > now) return STATE_LIVE;
        if (TextUtils.isEmpty(demand.getUrl())) return STATE_UNAVAILABLE;
        return STATE_REPLAY;
    }

    /** 当前所选日期的节目列表；未加载时返回 null。 */
    private List<ProgramItem> currentDayPrograms() {
        if (dayPrograms == null || dayIndex < 0 || dayIndex >= dayPrograms.size()) return null;
        return dayPrograms.get(dayIndex);
    }

    /**
     * Positions 0–2 use fixed labels. Older days use the weekday name.
     */
    private String dayLabel(int position) {
        if (position == 0) return getString(R.string.back2_today);
        if (position == 1) return getString(R.string.back2_yesterday);
        if (position == 2) return getString(R.string.back2_before);
        return weekdayName(dayStartMillis(position));
    }

    /**
     * Returns the current time of day shifted back by offsetDays calendar days, not midnight.
     * Callers use only its date and weekday.
     */
    private static long dayStartMillis(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -offsetDays);
        return c.getTimeInMillis();
    }

    /**
     * Any value other than Monday to Saturday falls to Sunday.
     */
    private String weekdayName(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return getString(R.string.monday);
            case Calendar.TUESDAY: return getString(R.string.tuesday);
            case Calendar.WEDNESDAY: return getString(R.string.wednesday);
            case Calendar.THURSDAY: return getString(R.string.thursday);
            case Calendar.FRIDAY: return getString(R.string.friday);
            case Calendar.SATURDAY: return getString(R.string.saturday);
            default: return getString(R.string.sunday);
        }
    }

    /**
     * Forces both dimensions to -1 (MATCH_PARENT), creating RelativeLayout params when the view
     * has none.
     */
    public void resizeVideo() {
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(-1, -1);
        }
        lp.width = -1;
        lp.height = -1;
        videoView.setLayoutParams(lp);
        videoView.requestLayout();
    }
}
