/*
 * Side dialog with three panels: a column list, the channels of the browsed column, and a right
 * panel that shows either a program timeline from LiveScheduleCache or match details for a sports
 * item. Picking a column loads its channels from the constructor's lists, from paged presenter
 * results for the column with id -1, or, for a locked column, after the password typed on
 * NumberBoardDialog returns as a KeysEvent to KeyEventObserver. Two sets of state are kept apart:
 * columnCode is the column being browsed, while columnCodeSelected, channels, channelIndex and
 * channelCode describe what is playing. Those playing fields drive selectNextChannel,
 * selectPreviousChannel and restoreSavedChannel. onCreate must run before the lists are used,
 * since it injects the presenter, builds the adapters and registers with the schedule cache and
 * the bus; releaseViewer undoes those registrations.
 */
package com.zenvaria.fairy.ui.live.dialog.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvaria.bll.rxevents.KeysEvent;
import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ChannelPageInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.dal.entity.PreviewEntity;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiImageView;
import com.zenvaria.fairy.control.view.ZuiVerticalRecyclerView;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.dialog.NumberBoardDialog;
import com.zenvaria.fairy.ui.live.LiveContract;
import com.zenvaria.fairy.ui.live.LiveChannelPresenter;
import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.live.LiveScheduleCache;
import com.zenvaria.fairy.ui.live.LiveScheduleKt;
import com.zenvaria.fairy.ui.live.LocalFavorites;
import com.zenvaria.fairy.ui.live.LiveSportsHelper;
import com.zenvaria.fairy.ui.live.channelAdapter.ChannelSeizeAdapter;
import com.zenvaria.fairy.ui.live.columnsAdapter.ColumnsAdapter;
import com.zenvaria.fairy.ui.topic.TopicRepository;
import com.zenvaria.fairy.ui.widget.FavoriteFeedback;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.rxbus.SubscriptionTracker;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import com.zenvaria.fairy.control.view.seizerecyclerview.AdapterUtils;
import com.zenvaria.fairy.ui.live.programAdapter.ProgramListAdapter;

/**
 * Gets presenter results through LiveContract.LiveView, column picks from ColumnsAdapter, and
 * clicks, focus changes and long presses from ChannelSeizeAdapter. It also gets timeline updates
 * from LiveScheduleCache. The host receives play and close requests through ChannelDialogListener.
 */
public class ChannelDialog extends BaseDialog implements LiveContract.LiveView, View.OnClickListener, ColumnsAdapter.ColumnSelectListener,
        View.OnFocusChangeListener, ChannelSeizeAdapter.ChannelActionListener, LiveScheduleCache.ChangeListener {
    public static final String TAG = "ChannelDialog";
    private static final int VISIBILITY_GONE = 8;
    /**
     * Sentinel for "nothing saved" and "no locked column". -1 cannot serve here, because -1 is a
     * real column id: the paged column handled specially in onColumnSelected.
     */
    private static final int NO_INDEX = Integer.MIN_VALUE;
    @Inject
    LiveChannelPresenter presenter;
    @BindView(R.id.dialog_channel_three_ad_tv)
    TextView adTv;
    ZuiImageView nullCollectView;
    NumberBoardDialog numberBoard;
    ColumnsAdapter columnAdapter;

    /**
     * columns is kept as initialChannels, the base for rebuilds and for restoreSavedChannel.
     * channelList is a separate copy, so reloadChannels can clear it and refill it with the sports
     * column in front without altering the original list. A null argument gives an empty
     * channelList and a null initialChannels.
     */
    public ChannelDialog(Context context, ChannelDialogListener listener, List<ColumnEntity> columns) {
        super(context, R.style.DialogRight);
        this.listener = listener;
        initialChannels = columns;
        channelList = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
        // SP 栏目下的频道打上标记
        if (columns != null) {
            for (ColumnEntity column : columns) {
                if (column != null && "SP".equalsIgnoreCase(column.getCode()) && column.getTreeList() != null) {
                    for (ChannelInfo channel : column.getTreeList()) {
                        if (channel != null) {
                            // onChannelClick, selectNextChannel and selectPreviousChannel do not
                            // call presenter.saveColumn when they play a flagged channel.
                            channel.flagged = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onColumnSelected(ColumnEntity bean, int pos) {
        currentColumn = bean;
        // 切换了栏目
        RxBus.getInstance().post(new VisibilityEvent());
        thirdRecycler.setVisibility(View.GONE);
        previewChannelId = -1;
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        pendingChannel = null;
        pendingChannelId = -1;
        hideInfoLayout();
        // A total of -1 makes updateHeader count the column's own channels. For the id -1 column
        // the count stays blank until showChannel supplies the page size.
        updateHeader(bean.getId(), -1);
        XLog.info("dev", "NumberBoardDialog  ColumnsEntity:" + bean.toString());
        // favoriteRequested is the flag handed to onChannelPlay. KeyEventObserver sets it after a
        // password entry; it is cleared here on each column pick and also by the idle timer.
        favoriteRequested = false;
        channelAdapter.setSelectedIndex(-1);
        pageNumber = 1;
        shown = true;

        // id 为 -1 的栏目按页向 presenter 请求
        if (bean.getId() == -1) {
            columnCode = bean.getId();
            channelAdapter.setMarqueeEnabled(true);
            XLog.info("dev", "hannelSeizeAdapter.setList  44444444");
            channelAdapter.setItems(new ArrayList<ChannelInfo>());
            channelAdapter.notifyDataChanged();
            // The post-increment requests page 1 and leaves pageNumber at 2. The result arrives in
            // showChannel, which fills the list cleared just above.
            presenter.changeChannel(pageNumber++);
        } else {
            columnCode = bean.getId();
            presenter.refreshSchedule();
            channelAdapter.setMarqueeEnabled(false);
            // 栏目未加锁直接展示频道；加锁栏目开启数字键盘弹层
            if (bean.getPwd() == 0 || bean.isSelect()) {
                for (int i = 0; channelList.size() > i; i++) {
                    if (channelList.get(i).getId() == columnCode) {
                        XLog.info("dev", "NumberBoardDialog  ColumnsEntity find:" + String.valueOf(channelList.get(i)));
                        // An empty tree list leaves selectedChannel null. The list scrolls to the
                        // top before the adapter is told of the new items.
                        selectedChannel = channelList.get(i).getTreeList().isEmpty() ? null : channelList.get(i).getTreeList().get(0);
                        XLog.info("dev", "hannelSeizeAdapter.setList  3333333");
                        channelAdapter.setItems(channelList.get(i).getTreeList());
                        scrollToPosition(secondRecycler, 0);
                        // RecyclerView does not accept adapter change notices while it computes a
                        // layout, so in that case the notice is posted to run after the current
                        // pass.
                        if (secondRecycler.isComputingLayout()) {
                            secondRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    channelAdapter.notifyDataChanged();
                                }
                            });
                        } else {
                            channelAdapter.notifyDataChanged();
                        }
                        break;
                    }
                }
            } else {
                channelAdapter.setItems(new ArrayList<ChannelInfo>());
                channelAdapter.notifyDataChanged();
                // retryCount keeps the adapter position of the locked column and retryColumnCode
                // keeps its id. reloadChannels shifts retryCount when the sports column is added
                // or removed. The idle timer and the checks below read both fields.
                retryCount = pos;
                retryColumnCode = bean.getId();

                // Unlike the other VisibilityEvent posts in this class, this one has
                // setHide(false) applied, and it is posted before the keypad activity starts.
                VisibilityEvent event = new VisibilityEvent();
                event.setHide(false);
                RxBus.getInstance().post(event);

                // 弹出数字键盘输入密码
                getContext().startActivity(new Intent(getContext(), NumberBoardDialog.class));
            }
        }
        // 离开已解锁的加密栏目后开始计时，回到该栏目则停止计时
        if (retryCount != -1) {
            if (retryColumnCode == bean.getId()) {
                if (idleTimer != null) {
                    idleTimer.cancel();
                }
            } else {
                // Each pick of another column restarts the full 120 s countdown. The unlocked
                // column therefore relocks 120 s after the last pick that moved away from it.
                startIdleTimer();
            }
        }
        XLog.info(TAG, "onColumnsItemClick channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);
    }

    @Override
    public void showPlayState(int id, boolean on) {
        // Moves the highlight to the channel with this id in the current list; the on flag has no
        // effect here.
        selectChannelCode(id);
    }

    @Override
    public void showChannel(ChannelPageInfo data) {
        // 有数据才渲染，空则保持当前列表
        if (data == null || data.getTotalCount() == 0 || data.getList() == null || data.getList().size() == 0) {
            return;
        }
        XLog.info("dev", "quest requestFavoriteLis:" + data.toString());
        selectedChannel = data.getList().get(0);
        channelAdapter.setItems(data.getList());
        updateHeader(columnCode, data.getList().size());
        XLog.info("dev", "hannelSeizeAdapter.setList  111111");
        scrollToPosition(secondRecycler, 0);
        channelAdapter.notifyDataChanged();
    }

    /**
     * Stores the id of the playing channel. show() searches the selected column for this id to
     * place the highlight and to set channelIndex.
     */
    public void setChannelCode(int channelCode) {
        XLog.info(TAG, "setChannelCode channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);
        XLog.info("dev", "setChannelCode  setSelectIndex :" + channelCode);
        this.channelCode = channelCode;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    /**
     * Sets both the browsed column and the playing column. show() highlights the column whose id
     * equals this value; if no column matches, no column is highlighted.
     */
    public void setColumnCode(int columnCode) {
        XLog.info(TAG, "setColumnCode channelIndex : " + channelIndex + ",columnCode" + "：" + columnCode + "，channelCode:" + channelCode);
        XLog.info("dev", "setColumnCode  setSelectIndex :" + columnCode);
        this.columnCodeSelected = columnCode;
        this.columnCode = columnCode;
    }

    // -------- 右侧节目单：显示在中间频道列表右侧的第三栏面板 --------
    RecyclerView firstRecycler;
    RecyclerView secondRecycler;
    RecyclerView thirdRecycler;
    ChannelSeizeAdapter channelAdapter;
    ProgramListAdapter thirdAdapter;
    private TextView cardTitle;
    private TextView cardCount;
    private TextView emptyView;
    // 第三栏正在预览的频道
    private ChannelInfo pendingChannel;
    private int pendingChannelId = -1;
    int channelCode;
    /**
     * Id whose timeline is bound in thirdAdapter, or -1 while the list is hidden. refreshPreview
     * uses it to avoid rebinding the same timeline.
     */
    private int previewChannelId = -1;
    // 延迟刷新第三栏节目单
    private final Runnable showThirdTask = new Runnable() {
        @Override
        public void run() {
            // Runs with requestCurrent true, so the list jumps to the current program.
            // onChannelFocus removes this task before each repost, so quick focus moves refresh
            // only for the last channel focused.
            refreshPreview(true);
        }
    };
    ColumnEntity currentColumn;
    boolean favoriteRequested = false;
    boolean shown = true;
    /**
     * Stays -1 until a locked column is opened. Any other value turns on the idle-timer handling
     * at the end of onColumnSelected and allows the relock in the timer's onFinish.
     */
    int retryCount = -1;
    int retryColumnCode = NO_INDEX;
    /**
     * Next page to request for the id -1 column.
     */
    int pageNumber = 1;
    List<ColumnEntity> channelList;
    private final List<ColumnEntity> initialChannels;
    /**
     * Playing state stored by saveState when a sports item is clicked. NO_INDEX here means nothing
     * is stored, and restoreSavedChannel resets it to NO_INDEX on each call.
     */
    private int savedColumnCode = NO_INDEX;
    private int savedChannelCode;
    private int savedChannelIndex;
    private List<ChannelInfo> savedChannels;

    /**
     * Checks every item and moves the adapter's highlight to each one whose id matches. The loop
     * does not stop at the first match.
     */
    private void selectChannelCode(int channelCodeId) {
        if (channelAdapter != null && channelAdapter.getItems() != null) {
            List<ChannelInfo> channels = channelAdapter.getItems();
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i) != null && channels.get(i).getId() == channelCodeId) {
                    final int currentPosition = i;
                    // While RecyclerView is computing a layout, the highlight change is posted to
                    // run after that pass instead of running inline.
                    if (secondRecycler.isComputingLayout()) {
                        secondRecycler.post(() -> scrollChannelAdapter(currentPosition));
                    } else {
                        channelAdapter.changeChannel(i);
                    }
                }
            }
        }
    }

    /**
     * onChannelClick calls this before it overwrites columnCodeSelected and the other playing
     * fields, so what gets stored is the channel that was playing before the sports item. When
     * that earlier column is itself a sports column, nothing is stored and any older saved state
     * remains.
     */
    private void saveState() {
        if (LiveSportsHelper.isSportsChannel(columnCodeSelected)) {
            return;
        }
        savedColumnCode = columnCodeSelected;
        savedChannelCode = channelCode;
        savedChannelIndex = channelIndex;
        savedChannels = channels;
    }

    /**
     * Negative positions become 0. With a LinearLayoutManager the target is placed a third of the
     * list height from the top; for example, in a 600 px list it sits 200 px down. A
     * ZuiVerticalRecyclerView selects the position instead, and any other list uses a plain
     * scroll. The method is static because KeyEventObserver calls it too.
     */
    static void scrollToPosition(RecyclerView recycler, int position) {
        if (recycler == null) {
            return;
        }
        int targetPosition = position < 0 ? 0 : position;
        if (isLinearList(recycler)) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            int offset = recycler.getHeight() / 3;
            layoutManager.scrollToPositionWithOffset(targetPosition, offset);
        } else if (recycler instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) recycler).setSelectedPosition(targetPosition);
        } else {
            recycler.scrollToPosition(targetPosition);
        }
    }

    private void scrollChannelAdapter(int currentPosition) {
        channelAdapter.changeChannel(currentPosition);
    }

    private int countOf(List<?> items) {
        return items == null ? 0 : items.size();
    }

    /**
     * Acts only on linear lists, which means the phone layout. With true, focus cannot enter the
     * column list's children, so D-pad moves stay in the channel list. With false, the children
     * can take focus again, which the left-key handler needs before it focuses a column.
     */
    private void setFirstFocusable(boolean afterSecond) {
        if (!isLinearList(firstRecycler))
            return;
        firstRecycler.setDescendantFocusability(afterSecond ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    static private boolean isLinearList(RecyclerView recycler) {
        return recycler != null && recycler.getLayoutManager() instanceof LinearLayoutManager;
    }

    /**
     * Walks the parent chain upward from view; view itself counts as a descendant, and a null view
     * gives false. The walk ends at the first parent that is not a View, such as the view root.
     */
    private static boolean isDescendant(View view, View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * When the browsed column is the playing one, focuses the playing index; otherwise it focuses
     * the adapter's highlighted item. An index outside the list falls back to 0; for example,
     * channelIndex 7 in a 5-item list focuses item 0. An empty list does nothing.
     */
    private void focusSelectedChannel() {
        int size = countOf(channelAdapter.getItems());
        if (size == 0) {
            return;
        }
        int selected = columnCode == columnCodeSelected ? channelIndex : channelAdapter.getSelectedIndex();
        if (selected < 0 || selected >= size) {
            selected = 0;
        }
        focusItemWithRetry(secondRecycler, selected, 8);
    }

    /**
     * Focuses the item view at position, waiting until that view is laid out. Callers pass 8: that
     * first call scrolls the position into view, and each miss reposts itself 40 ms later with one
     * fewer try. It gives up after 8 more attempts, about 320 ms. It stops as soon as the dialog
     * is no longer showing, and a non-linear list simply takes focus as a whole.
     */
    private void focusItemWithRetry(final RecyclerView recycler, final int position, final int retryCount) {
        if (recycler == null || position < 0 || !isShowing()) {
            return;
        }
        if (!isLinearList(recycler)) {
            recycler.requestFocus();
            return;
        }
        View child = recycler.getLayoutManager().findViewByPosition(position);
        if (child != null) {
            child.requestFocus();
        } else {
            if (retryCount == 8) {
                scrollToPosition(recycler, position);
            }
            if (retryCount > 0) {
                recycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusItemWithRetry(recycler, position, retryCount - 1);
                    }
                }, 40L);
            }
        }
    }

    /**
     * 右侧节目单刷新：赛事项显示赛事信息；无预览源或暂无节目数据时隐藏节目单列表。
     */
    private void refreshPreview(boolean requestCurrent) {
        ChannelInfo channel = pendingChannel;
        if (channel == null || thirdRecycler == null)
            return;
        // A sports item gets the match panel instead of a timeline and never reaches the focus
        // check or the timeline code below.
        if (LiveSportsHelper.hasItem(channel)) {
            showSportsInfo(channel);
            return;
        }
        hideInfoLayout();

        if (thirdRecycler.hasFocus()) {
            // 节目单列表有焦点时不刷新
            return;
        }
        // A channel without a preview hides the list and shows the empty text.
        if (!channel.isHasPreview()) {
            previewChannelId = -1;
            thirdRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        LiveScheduleKt.ProgramTimeline timeline = LiveScheduleCache.getInstance().request(channel.getId(), true);
        // No cached timeline yet. The empty text shows only when the cache already holds data for
        // this id. onChannelUpdated calls this again when the cache reports the pending channel.
        if (timeline == null) {
            previewChannelId = -1;
            thirdRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(isFavorite(channel.getId()) ? View.VISIBLE : View.GONE);
            return;
        }
        // A rebind happens when the channel or the timeline object differs from the bound one, or
        // when the list is hidden. Otherwise the bound list and its scroll position stay as they
        // are. requestCurrent scrolls to timeline.currentIndex, with negatives clamped to 0.
        // Updates from onChannelUpdated pass false, which keeps the user's scroll position.
        boolean sameTimeline = channel.getId() == previewChannelId && timeline == thirdAdapter.getCurrent();
        if (!sameTimeline || thirdRecycler.getVisibility() != View.VISIBLE) {
            previewChannelId = channel.getId();
            emptyView.setVisibility(View.GONE);
            thirdAdapter.setCurrent(timeline);
            thirdAdapter.notifyDataChanged();
            thirdRecycler.setVisibility(View.VISIBLE);
            if (requestCurrent) {
                scrollToPosition(thirdRecycler, Math.max(0, timeline.currentIndex));
            }
        }
    }

    /**
     * True when LiveSportsHelper reports the first column's id as a sports column. reloadChannels
     * compares this result for the old and new lists to learn whether every position shifts by
     * one.
     */
    private static boolean hasLiveFirst(List<ColumnEntity> columns) {
        return columns != null && !columns.isEmpty() && columns.get(0) != null && LiveSportsHelper.isSportsChannel(columns.get(0).getId());
    }

    /**
     * emptyView must sit inside a ViewGroup, because the panel is added to that parent. Any error
     * is reported and the panel is hidden; views changed before the failure keep their new state.
     */
    private void showSportsInfo(ChannelInfo channel) {
        try {
            LiveSportsHelper.SportsItem info = LiveSportsHelper.extractItem(channel);
            if (info == null || emptyView == null || !(emptyView.getParent() instanceof ViewGroup)) {
                return;
            }
            createInfoLayout();
            previewChannelId = -1;
            thirdRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.dialog_channel_three_title);
            if (title != null) {
                title.setText(R.string.live_sports_info_title);
            }
            Context context = getContext();
            TopicRepository.LiveMatch item = info.topic;
            // Joins the trimmed league and sport with " · ". For example, league " A " and sport
            // "B" give "A · B". A missing league gives just "B", and a blank sport gives just the
            // league.
            StringBuilder catalog = new StringBuilder(item.league == null ? "" : item.league.trim());
            if (item.sport != null && item.sport.trim().length() > 0) {
                catalog.append(catalog.length() > 0 ? " · " : "").append(item.sport.trim());
            }
            infoTitle.setText(catalog.toString());
            infoName.setText(item.home == null ? "" : item.home);
            infoDetail.setText(item.away == null ? "" : item.away);
            String timeText = LiveSportsHelper.formatTime(item.startTime);
            // With info.upcoming set, the panel shows the upcoming strings and colour and the
            // minutes until start (hidden unless above 0). Otherwise it shows the live strings and
            // elapsed minutes, where 0 is shown.
            if (info.upcoming) {
                infoState.setText(timeText.length() > 0 ? context.getString(R.string.live_sports_state_soon, timeText) : context.getString(R.string.live_sports_state_soon_notime));
                infoState.setTextColor(0xFFF5C451);
                int minutes = LiveSportsHelper.minutesUntilStart(item);
                setTextOrHide(infoTime, minutes > 0 ? context.getString(R.string.live_sports_to_start, minutes) : null);
                infoLines.setText(R.string.live_sports_lines_later);
                infoHint.setText(R.string.live_sports_hint_soon);
            } else {
                infoState.setText(timeText.length() > 0 ? context.getString(R.string.live_sports_state_live, timeText) : context.getString(R.string.live_sports_state_live_notime));
                infoState.setTextColor(0xFFFF6B6B);
                int minutes = LiveSportsHelper.minutesSinceStart(item);
                setTextOrHide(infoTime, minutes >= 0 ? context.getString(R.string.live_sports_elapsed, minutes) : null);
                // The lines text shows at least 1, even when getHttpLines is empty.
                infoLines.setText(context.getString(R.string.live_sports_lines_auto, Math.max(1, info.getHttpLines().size())));
                infoHint.setText(R.string.live_sports_hint_ok);
            }
            infoLayout.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            LiveSportsHelper.reportError("info", e);
            hideInfoLayout();
        }
    }

    /**
     * The title goes back to the preview caption only if the match panel was visible, so repeated
     * calls change nothing.
     */
    private void hideInfoLayout() {
        if (infoLayout != null && infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.dialog_channel_three_title);
            if (title != null) {
                title.setText(R.string.live_list_preview);
            }
        }
    }

    /**
     * null clears the text and hides the view; an empty string still leaves the view visible.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text == null ? "" : text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Built once, when the first sports item is shown, as a vertical stack added to emptyView's
     * parent. It starts hidden, and showSportsInfo makes it visible. Rows from the top: catalog,
     * home, a fixed "VS" row, away, state, time, lines and hint. The home, away, lines and hint
     * rows allow 2 lines.
     */
    private void createInfoLayout() {
        if (infoLayout != null) {
            return;
        }
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ImageViewUtils.dpToPx(8), ImageViewUtils.dpToPx(92), ImageViewUtils.dpToPx(16), 0);
        root.setFocusable(false);
        infoTitle = createInfoText(root, 24, 0x99FFFFFF, false, 0);
        infoName = createInfoText(root, 38, 0xFFFFFFFF, true, 22);
        createInfoText(root, 24, 0x66FFFFFF, true, 8).setText("VS");
        infoDetail = createInfoText(root, 38, 0xFFFFFFFF, true, 8);
        infoState = createInfoText(root, 28, 0xFFFF6B6B, true, 32);
        infoTime = createInfoText(root, 26, 0xCCFFFFFF, false, 14);
        infoLines = createInfoText(root, 26, 0xCCFFFFFF, false, 10);
        infoHint = createInfoText(root, 22, 0x80FFFFFF, false, 32);
        infoName.setSingleLine(false);
        infoName.setMaxLines(2);
        infoDetail.setSingleLine(false);
        infoDetail.setMaxLines(2);
        infoLines.setSingleLine(false);
        infoLines.setMaxLines(2);
        infoHint.setSingleLine(false);
        infoHint.setMaxLines(2);
        root.setVisibility(View.GONE);
        ((ViewGroup) emptyView.getParent()).addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoLayout = root;
    }

    /**
     * textSp goes through dpToPx and is applied as a pixel size, so it scales like dp. topDp
     * becomes the top margin in pixels. Each row starts as a single line ending in an ellipsis.
     */
    private static TextView createInfoText(LinearLayout root, int textSp, int color, boolean bold, int topDp) {
        TextView view = new TextView(root.getContext());
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSp));
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ImageViewUtils.dpToPx(topDp);
        root.addView(view, params);
        return view;
    }

    /**
     * Asks the shared schedule cache whether it holds data for this id. refreshPreview uses the
     * answer to choose between the empty text and a blank panel.
     */
    private boolean isFavorite(int id) {
        return LiveScheduleCache.getInstance().hasData(id);
    }

    // 未开赛的赛事项，或非体育栏目里的赛事项，不参与上下切台
    private boolean canSkipChannel(ChannelInfo channel) {
        // Returns true, which makes up/down switching stop, for an upcoming sports item. It also
        // returns true for any sports item while the playing column is not a sports column.
        // Ordinary channels yield no item and return false.
        LiveSportsHelper.SportsItem info = LiveSportsHelper.extractItem(channel);
        return info != null && (info.upcoming || !LiveSportsHelper.isSportsChannel(columnCodeSelected));
    }

    @Override
    public void onChannelLongPress(ChannelInfo channelBean) {
        if (LiveSportsHelper.hasItem(channelBean)) {
            return; // 比赛项不可收藏
        }
        // The new state is the opposite of what LocalFavorites currently holds for this id. It is
        // passed to presenter.setProgramPlaying, the feedback shows name, sort number, logo and
        // the added or removed hint, and then the list highlight moves to this channel.
        boolean newState = !LocalFavorites.isFavorite(channelBean.getId());
        presenter.setProgramPlaying(channelBean.getId(), newState);
        FavoriteFeedback fav = FavoriteFeedback.obtain(getWindow());
        if (fav != null) {
            fav.show(newState, channelBean.getLocalizedName(),
                    String.valueOf(channelBean.getSort()),
                    channelBean.getLogoUrl(),
                    getContext().getString(newState
                            ? R.string.fav_added_hint_live
                            : R.string.fav_removed_hint_hold));
        }
        selectChannelCode(channelBean.getId());
    }

    // 点击频道：未开赛的赛事只提示，其余切台播放并关闭列表
    @Override
    public void onChannelClick(ChannelInfo bean, int pos) {
        RxBus.getInstance().post(new VisibilityEvent());
        LiveSportsHelper.SportsItem sportsInfo = LiveSportsHelper.extractItem(bean);
        if (sportsInfo != null && sportsInfo.upcoming) {
            String time = LiveSportsHelper.formatTime(sportsInfo.topic.startTime);
            showToast(time.length() > 0
                    ? getContext().getString(R.string.live_sports_not_started, time)
                    : getContext().getString(R.string.live_sports_not_started_notime));
            return;
        }
        // A sports item stores the playing state first, so restoreSavedChannel can return to it.
        // Any other channel clears the stored state, so a later restore searches by the current
        // channel instead.
        if (sportsInfo != null) {
            saveState();
        } else {
            savedColumnCode = NO_INDEX;
        }

        XLog.info("dev", "onChannelItemClick  channelBean:" + bean.toString() + "，pos:" + pos);
        selectedChannel = bean;
        //用户选中的列
        columnCodeSelected = columnCode;
        XLog.info("dev", "nextChannel 000");
        //保存当前的所有频道列表
        channels = channelAdapter.getItems();
        //记录选中的频道
        channelIndex = pos;
        if (!bean.flagged)
            presenter.saveColumn(columnCodeSelected);
        channelCode = bean.getId();
        // onChannelFocus with false marks the channel as playing in the adapter. That happens
        // before the listener starts playback and the dialog closes.
        onChannelFocus(false, bean);
        listener.onChannelPlay(bean, favoriteRequested);
        dismiss();
        XLog.info(TAG, "onChannelItemClick channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);
    }

    // 节目单数据有更新
    @Override
    public void onChannelUpdated(int id) {
        // Each cache update refreshes that channel's row. The preview is redrawn only for the
        // channel waiting in the right panel and only while the dialog is showing, and it passes
        // false to keep the scroll position.
        if (channelAdapter != null) {
            channelAdapter.refreshItem(id);
        }
        if (id == pendingChannelId && isShowing()) {
            refreshPreview(false);
        }
    }

    @Override
    public void showSchedule(List<PreviewEntity> data) {
    }

    /**
     * Plays the next item of the playing list, channels, when that list has one more item; for
     * example, channelIndex 2 with 5 channels plays index 3. Otherwise it falls back to the
     * adapter's items when they are longer than channelIndex + 1. At the end of both lists nothing
     * plays and channelIndex stays the same. The dialog is not dismissed; only the listener is
     * told.
     */
    public void selectNextChannel() {
        if (presenter == null)
            return;
        // getChannelAt(1) looks at the same item this method would play, so a blocked sports item
        // stops the switch before any state changes.
        ChannelInfo target = getChannelAt(1);
        if (canSkipChannel(target)) {
            return;
        }

        if (channels != null && channels.size() > channelIndex + 1) {
            if (channels != null && channels.size() > 0) {
                XLog.info("dev", "nextChannel 1111");
                channelIndex++;
                selectedChannel = channels.get(channelIndex);
                if (!selectedChannel.flagged)
                    presenter.saveColumn(columnCodeSelected);
                channelCode = selectedChannel.getId();
                onChannelFocus(false, selectedChannel);
                listener.onChannelPlay(selectedChannel, favoriteRequested);
            }
        } else {
            if (channelAdapter != null && channelAdapter.getItems() != null && channelAdapter.getItems().size() > 0) {
                if (channelAdapter.getItems().size() > channelIndex + 1) {
                    channelIndex++;
                    XLog.info("dev", "nextChannel 2222");
                    selectedChannel = channelAdapter.getItem(channelIndex);
                    if (!selectedChannel.flagged)
                        presenter.saveColumn(columnCodeSelected);
                    channelCode = selectedChannel.getId();
                    onChannelFocus(false, selectedChannel);
                    listener.onChannelPlay(selectedChannel, favoriteRequested);
                }
            }
        }
        XLog.info(TAG, "nextChannel channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);
    }

    int selectedColumnIndex;
    private View infoLayout;
    private TextView infoTitle;
    private TextView infoName;
    private TextView infoDetail;
    private TextView infoState;
    private TextView infoTime;
    private TextView infoLines;
    private TextView infoHint;
    int columnCode;
    List<ChannelInfo> channels;
    ChannelInfo selectedChannel;
    int channelIndex = 0;
    int columnCodeSelected;

    /**
     * onChannelPlay receives the channel and the favoriteRequested flag. onCloseRequest follows a
     * dismiss caused by the menu, settings or info key.
     */
    public interface ChannelDialogListener {
        void onChannelPlay(ChannelInfo channel, boolean liked);

        void onCloseRequest();
    }

    // 返回时找回之前播放的频道；没有保存的状态时按当前频道所在栏目定位
    public ChannelInfo restoreSavedChannel(ChannelInfo current) {
        // With saved state, it first checks savedChannels at savedChannelIndex; if that slot no
        // longer holds savedChannelCode, it scans the list for the id. Without saved state, it
        // searches by current's id. It then falls back to initialChannels, skipping the id -1
        // column. On success the playing fields and the adapter highlight point at the result.
        // When nothing matches, and also on any error (which is reported), it returns null.
        try {
            int columnId = savedColumnCode;
            int channelId = savedChannelCode;
            if (columnId == NO_INDEX) {
                if (current == null) {
                    return null;
                }
                channelId = current.getId();
            }
            // The saved state is used up here, before the search, so a second call falls back to
            // the current channel.
            savedColumnCode = NO_INDEX;
            // list is null without saved state, so the lookup goes straight to the column search
            // below.
            List<ChannelInfo> list = columnId == NO_INDEX ? null : savedChannels;
            int index;
            ChannelInfo found;
            if (list != null) {
                if (savedChannelIndex < 0 || savedChannelIndex >= list.size() || list.get(savedChannelIndex) == null
                        || list.get(savedChannelIndex).getId() != savedChannelCode) {
                    index = -1;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) != null && list.get(i).getId() == savedChannelCode) {
                            index = i;
                            break;
                        }
                    }
                } else {
                    index = savedChannelIndex;
                }
                found = index >= 0 ? list.get(index) : null;
            } else {
                found = null;
                index = -1;
            }
            if (found == null && initialChannels != null) {
                // 先在原栏目里找，再在全部栏目里找
                for (int pass = 0; pass < 2 && found == null; pass++) {
                    for (ColumnEntity column : initialChannels) {
                        if (column != null && column.getTreeList() != null && column.getId() != -1
                                && (pass != 0 || column.getId() == columnId)) {
                            List<ChannelInfo> treeList = column.getTreeList();
                            for (int i = 0; i < treeList.size(); i++) {
                                if (treeList.get(i) != null && treeList.get(i).getId() == channelId) {
                                    found = treeList.get(i);
                                    columnId = column.getId();
                                    list = treeList;
                                    index = i;
                                    break;
                                }
                            }
                            if (found != null) {
                                break;
                            }
                        }
                    }
                }
            }
            if (found == null) {
                return null;
            }
            columnCodeSelected = columnId;
            columnCode = columnId;
            channelCode = found.getId();
            channelIndex = index;
            channels = list;
            selectedChannel = found;
            if (channelAdapter != null) {
                channelAdapter.setPlayingIndex(channelCode);
            }
            return found;
        } catch (Throwable t) {
            LiveSportsHelper.reportError("back", t);
            return null;
        }
    }

    public void loadColumnChannels() {
        // Sets the playing list to the first constructor column's channels. When initialChannels
        // is null or empty, it uses the first column of channelList instead.
        channels = initialChannels != null && !initialChannels.isEmpty() ? initialChannels.get(0).getTreeList() : channelList.get(0).getTreeList();
    }

    /**
     * Steps back one item in the playing list; for example, channelIndex 3 plays index 2. At index
     * 0 nothing happens. When channels is null or empty, the adapter's items are used instead.
     * Unlike selectNextChannel, this method also notifies the channel adapter.
     */
    public void selectPreviousChannel() {
        if (presenter == null)
            return;
        ChannelInfo target = getChannelAt(-1);
        if (canSkipChannel(target)) {
            return;
        }

        if (this.channelIndex > 0) {
            if (channels != null && channels.size() > 0) {
                this.channelIndex--;
                selectedChannel = this.channels.get(this.channelIndex);
                if (!selectedChannel.flagged)
                    presenter.saveColumn(columnCodeSelected);
                channelCode = selectedChannel.getId();
                onChannelFocus(false, selectedChannel);
                channelAdapter.notifyDataChanged();
                listener.onChannelPlay(selectedChannel, favoriteRequested);
            } else if (channelAdapter != null && channelAdapter.getItems() != null && channelAdapter.getItems().size() > 0) {
                this.channelIndex--;
                selectedChannel = channelAdapter.getItem(this.channelIndex);
                if (!selectedChannel.flagged)
                    presenter.saveColumn(columnCodeSelected);
                channelCode = selectedChannel.getId();
                onChannelFocus(false, selectedChannel);
                channelAdapter.notifyDataChanged();
                listener.onChannelPlay(selectedChannel, favoriteRequested);
            }
        }
        XLog.info(TAG, "preChannel channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);
    }

    @Override
    public void showCurrentProgram(ChannelPageInfo info) {

    }

    /**
     * Runs selectChannelTask at once, which posts focusTask to the column list. When that post
     * runs, the columns are rebuilt with focus kept, but only if the dialog is still showing.
     */
    public void postFocusTask() {
        selectChannelTask.run();
    }

    /**
     * The same runnable is also passed to LiveSportsHelper.refresh from refreshLists.
     */
    private final Runnable selectChannelTask = new Runnable() {
        @Override
        public void run() {
            if (firstRecycler != null) {
                firstRecycler.post(focusTask);
            }
        }
    };

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            if (isShowing() && columnAdapter != null) {
                reloadChannels(true);
            }
        }
    };

    @Override
    public void showLines(List<ColumnEntity> lines) {
    }

    @Override
    public void onChannelFocus(boolean show, ChannelInfo info) {
        if (info == null) {
            return;
        }
        XLog.info("dev", "onChannelTvShow: hasFocus" + show + ",id:" + info.getId());
        if (show) {
            pendingChannel = info;
            pendingChannelId = info.getId();
            thirdRecycler.removeCallbacks(showThirdTask);
            if (LiveScheduleCache.getInstance().getTimeline(info.getId()) != null) {
                thirdRecycler.postDelayed(showThirdTask, 120L);
            } else {
                thirdRecycler.postDelayed(showThirdTask, 250L);
            }

        } else {
            if (channelAdapter != null) {
                channelAdapter.setPlayingIndex(info.getId());
            }
        }
    }

    // 重新组装栏目列表（体育栏目在最前），列表有变化时刷新并尽量保持焦点
    private void reloadChannels(boolean keepFocus) {
        ColumnEntity liveColumn;
        try {
            // If building the sports column fails, the error is reported and the list is rebuilt
            // without that column.
            liveColumn = LiveSportsHelper.buildColumn(getContext());
        } catch (Throwable t) {
            LiveSportsHelper.reportError("dialog", t);
            liveColumn = null;
        }
        try {
            List<ColumnEntity> fresh = new ArrayList<>();
            if (liveColumn != null)
                fresh.add(liveColumn);
            if (initialChannels != null)
                fresh.addAll(initialChannels);
            // Compares item by item by reference, so the same objects in the same order leave the
            // adapter untouched.
            boolean unchanged = (fresh.size() == channelList.size());
            for (int i = 0; unchanged && i < fresh.size(); i++) {
                unchanged = fresh.get(i) == channelList.get(i);
            }
            if (unchanged) {
                return;
            }
            // delta is +1 when the sports column now leads but did not before, -1 when it was
            // removed, and 0 otherwise. For example, when the sports column is added, highlighted
            // column 3 becomes 4, clamped to the last index. retryCount shifts the same way but
            // never below 0.
            int delta = (hasLiveFirst(fresh) ? 1 : 0) - (hasLiveFirst(channelList) ? 1 : 0);
            int focusedPosition = -1;
            // The focused column's position is read before the list changes, because adapter
            // positions move with the new data.
            if (keepFocus && delta != 0 && firstRecycler.hasFocus()) {
                View focused = firstRecycler.getFocusedChild();
                if (focused != null)
                    focusedPosition = firstRecycler.getChildAdapterPosition(focused);
            }
            channelList.clear();
            channelList.addAll(fresh);
            columnAdapter.setItems(channelList);
            if (keepFocus && delta != 0) {
                int selected = columnAdapter.getSelectIndex();
                if (selected >= 0)
                    columnAdapter.setSelectIndex(Math.max(0, Math.min(fresh.size() - 1, selected + delta)));
                if (retryCount >= 0)
                    retryCount = Math.max(0, retryCount + delta);
            }
            columnAdapter.notifyDataChanged();
            if (keepFocus && delta != 0) {
                // The column that had focus is refocused at its shifted position. When no column
                // had focus, the list only scrolls to the highlight.
                int target = focusedPosition >= 0 ? focusedPosition + delta : columnAdapter.getSelectIndex();
                if (target >= 0 && target < fresh.size()) {
                    scrollToPosition(firstRecycler, target);
                    if (focusedPosition >= 0) {
                        focusItemWithRetry(firstRecycler, target, 8);
                    }
                }
            }
        } catch (Throwable t) {
            // On any failure the list falls back to the constructor's columns, without the sports
            // column.
            LiveSportsHelper.reportError("dialogList", t);
            channelList.clear();
            if (initialChannels != null)
                channelList.addAll(initialChannels);
            columnAdapter.setItems(channelList);
            columnAdapter.notifyDataChanged();
        }
    }

    @Override
    public void showQualities(List<LiveSource> streams) {

    }

    private void emptyInit() {
    }

    /**
     * Called from show(). The rebuild here passes false, so it shifts neither selection nor focus;
     * show() sets both itself right after.
     */
    private void refreshLists() {
        try {
            LiveSportsHelper.refresh(selectChannelTask);
        } catch (Throwable t) {
            LiveSportsHelper.reportError("dialog", t);
        }
        reloadChannels(false);
    }

    /**
     * The title comes from the column with this id and is blank if none matches. A total below 0
     * asks for the column's own channel count, except for id -1, whose count stays blank until
     * showChannel passes the page size. For example, a column with 12 channels and total -1 shows
     * 12.
     */
    private void updateHeader(int columnId, int total) {
        if (cardTitle == null) {
            return;
        }
        String title = "";
        if (channelList != null) {
            for (ColumnEntity column : channelList) {
                if (column == null || column.getId() != columnId) {
                    continue;
                }
                title = column.getLocalizedName();
                if (total < 0 && column.getTreeList() != null && columnId != -1) {
                    total = column.getTreeList().size();
                }
                break;
            }
        }
        cardTitle.setText(title == null ? "" : title);
        cardCount.setText(total >= 0 ? getContext().getString(R.string.live_list_count, total) : "");
    }

    private void initViews() {
        cardTitle = (TextView) findViewById(R.id.dialog_channel_card_title);
        cardCount = (TextView) findViewById(R.id.dialog_channel_card_count);
        emptyView = (TextView) findViewById(R.id.dialog_channel_three_empty);
        View root = findViewById(R.id.dialog_channel_root);
        if (root != null) {
            root.setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    LiveDrawables.getShadeColors()));
        }
        View card = findViewById(R.id.dialog_channel_card);
        if (card != null) {
            card.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x12FFFFFF, 20));
        }
        View hint = findViewById(R.id.dialog_channel_hint);
        if (hint != null) {
            hint.setVisibility(FairyApplication.isPhone() ? View.GONE : View.VISIBLE);
        }
        if (adTv != null) {
            adTv.setVisibility(View.GONE);
        }
        // 节目单由 presenter 加载
        LiveChannelPresenter presenter = this.presenter;
        // The schedule cache loads missing timelines through presenter.prefetchPreview and reports
        // changes to onChannelUpdated. Both are registered on the shared instance, so
        // releaseViewer clears them.
        LiveScheduleCache.getInstance().setLoader(new LiveScheduleCache.LoadListener() {
            @Override
            public void load(int id) {
                presenter.prefetchPreview(id);
            }
        });
        LiveScheduleCache.getInstance().addListener(this);
    }

    /**
     * On phone each list gets a LinearLayoutManager, which is what isLinearList checks. The manual
     * focus handling in dispatchKeyEvent, focusItemWithRetry and the touch-mode listener therefore
     * applies only there. Each adapter is wrapped with AdapterUtils before it is set. The column
     * adapter receives channelList, the same list that reloadChannels later edits in place.
     */
    private void initRecyclers() {
        nullCollectView = (ZuiImageView) findViewById(R.id.dialog_channel_null_collect_iv);
        firstRecycler = (RecyclerView) findViewById(R.id.dialog_channel_first_rv);
        if (FairyApplication.isPhone()) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            firstRecycler.setLayoutManager(llm);
        }
        secondRecycler = (RecyclerView) findViewById(R.id.dialog_channel_second_rv);
        if (FairyApplication.isPhone()) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            secondRecycler.setLayoutManager(llm);
        }
        thirdRecycler = (RecyclerView) findViewById(R.id.dialog_channel_three_rv);
        if (FairyApplication.isPhone()) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            thirdRecycler.setLayoutManager(llm);
        }
        // All three lists are cast together, so whenever the first list is a
        // ZuiVerticalRecyclerView, the second and third must be one too.
        if (firstRecycler instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) firstRecycler).setFocusScrollStrategy(0);
            ((ZuiVerticalRecyclerView) secondRecycler).setFocusScrollStrategy(0);
            ((ZuiVerticalRecyclerView) thirdRecycler).setFocusScrollStrategy(0);
            ((ZuiVerticalRecyclerView) firstRecycler).setKeepVerticalFocus(true);
            ((ZuiVerticalRecyclerView) secondRecycler).setKeepVerticalFocus(true);
            ((ZuiVerticalRecyclerView) thirdRecycler).setKeepVerticalFocus(true);
        }
        columnAdapter = new ColumnsAdapter(firstRecycler);
        columnAdapter.setSelectListener(this);
        firstRecycler.setAdapter(AdapterUtils.wrap(columnAdapter));
        columnAdapter.setItems(channelList);
        channelAdapter = new ChannelSeizeAdapter(secondRecycler);
        channelAdapter.setListener(this);
        secondRecycler.setAdapter(AdapterUtils.wrap(channelAdapter));
        thirdAdapter = new ProgramListAdapter();
        thirdRecycler.setAdapter(AdapterUtils.wrap(thirdAdapter));

        if (FairyApplication.isPhone()) {
            // onClick toggles the preview panel from this view; the listener is set only on phone.
            adTv.setOnClickListener(this);
        }

        // Any scroll state change in the column list or the channel list posts a VisibilityEvent,
        // as key presses do.
        firstRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                XLog.info("dev","addOnScrollListener newState:"+state);
                RxBus.getInstance().post(new VisibilityEvent());
            }
        });
        secondRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                XLog.info("dev","addOnScrollListener newState:"+state);
                RxBus.getInstance().post(new VisibilityEvent());
            }
        });

        initViews();
    }

    @Override
    public void show() {
        OperationLog.logOpen("频道列表");
        // On the first show, super.show() runs onCreate, which creates columnAdapter and
        // firstRecycler; the null check below depends on that.
        super.show();
        if (columnAdapter != null && firstRecycler != null) {
            refreshLists();

            for (int i = 0; channelList.size() > i; i++) {
                if (channelList.get(i).getId() == columnCodeSelected) {
                    XLog.info("dev", "ColumnsSeizeAdapter setSelectIndex :333333");
                    selectedColumnIndex = i;
                    columnAdapter.setSelectIndex(i);
                    scrollToPosition(firstRecycler, i);
                    columnAdapter.notifyDataChanged();
                    // The column list is made unfocusable while focus moves to the channel list.
                    // It becomes focusable again 300 ms later.
                    firstRecycler.setFocusable(false);
                    List<ChannelInfo> channels = channelList.get(i).getTreeList();
                    //check 选中的栏目 里哪个频道被选中
                    for (int j = 0; channels.size() > j; j++) {
                        if (channels.get(j).getId() == channelCode) {
                            selectedChannel = channels.get(j);
                            channelAdapter.setSelectedIndex(j);
                            channelIndex = j;
                            break;
                        }
                    }
                    channelAdapter.setItems(channelList.get(i).getTreeList());
                    channelAdapter.notifyDataChanged();
                    if (isLinearList(secondRecycler)) {
                        setFirstFocusable(true);
                        scrollToPosition(secondRecycler, channelIndex);
                        focusItemWithRetry(secondRecycler, channelIndex, 8);
                    } else {
                        secondRecycler.requestFocus();
                        ((ZuiVerticalRecyclerView) secondRecycler).setSelectedPosition(channelIndex);
                    }

                    firstRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstRecycler.setFocusable(true);
                        }
                    }, 300L);
                }

            }
            columnCode = columnCodeSelected;
            //频道列表
            channels = channelAdapter.getItems();
            channelAdapter.setPlayingIndex(channelCode);
            updateHeader(columnCodeSelected, -1);

            if (selectedChannel != null) {
                pendingChannel = selectedChannel;
                pendingChannelId = selectedChannel.getId();
                refreshPreview(true);
            }
            XLog.info(TAG, "show channelIndex : " + channelIndex + ",columnCode" + "：" + columnCodeSelected + "，channelCode:" + channelCode);

        }
    }

    ChannelDialogListener listener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //沉浸式模式
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.dialog_channel);
        XLog.info("dev", "isTV  isIsPhone：" + FairyApplication.isPhone());
        getViewerComponent().inject(this);

        presenter.attachView(this);

        ButterKnife.bind(this);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.LEFT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setDimAmount(0.0F);
        initRecyclers();
        emptyInit();
        getWindow().getDecorView().getViewTreeObserver().addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean isInTouchMode) {
                // When a key press ends touch mode on phone, the column list is blocked and focus
                // returns to the selected channel. That happens in a post to the channel list, so
                // it runs after the mode change is handled.
                if (!isInTouchMode && isShowing() && isLinearList(secondRecycler)) {
                    setFirstFocusable(true);
                    secondRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            focusSelectedChannel();
                        }
                    });
                }
            }
        });

        // KeysEvents from the password keypad are observed on the main thread by KeyEventObserver;
        // releaseViewer unregisters the subscription.
        eventSubscription = RxBus.getInstance().register(KeysEvent.class);
        eventSubscription.getProcessor().observeOn(AndroidSchedulers.mainThread()).subscribe(new KeyEventObserver(this, Objects.requireNonNull(eventSubscription)));
    }

    @Override
    public void releaseViewer() {
        super.releaseViewer();
        LiveScheduleCache.getInstance().removeListener(this);
        LiveScheduleCache.getInstance().setLoader(null);
        if (thirdRecycler != null) {
            thirdRecycler.removeCallbacks(showThirdTask);
        }
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (eventSubscription != null) {
            RxBus.getInstance().unregister(KeysEvent.class, eventSubscription);
        }
    }

    // 到时后将已解锁的加密栏目重新加锁
    CountDownTimer idleTimer;

    /**
     * Replaces any running countdown with a fresh 120000 ms one (2 minutes); the 1000 ms ticks do
     * nothing. When it finishes and retryCount is at least 0, the column in the adapter whose id
     * is retryColumnCode is marked locked again and favoriteRequested is cleared. A later pick of
     * that column then opens the keypad again.
     */
    public void startIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        (idleTimer = new CountDownTimer(120000L, 1000L) {
            @Override
            public void onFinish() {
                try {
                    if (columnAdapter != null && columnAdapter.getItems() != null && retryCount >= 0) {
                        Iterator<ColumnEntity> iterator = columnAdapter.getItems().iterator();
                        while (iterator.hasNext()) {
                            ColumnEntity column = iterator.next();
                            if (column != null && column.getId() == retryColumnCode) {
                                column.setSelect(false);
                                favoriteRequested = false;
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // If the right list is hidden, the preview for selectedChannel is queued. If it is
        // visible, selectedChannel is marked as playing instead. A null selectedChannel does
        // nothing.
        boolean show = thirdRecycler.getVisibility() != View.VISIBLE;
        onChannelFocus(show, selectedChannel);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        XLog.info("dev", "channelDialog onKeyDown");
        RxBus.getInstance().post(new VisibilityEvent());
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_INFO) {
            dismiss();
            listener.onCloseRequest();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the item offset steps away from channelIndex, preferring the playing list channels.
     * Going forward, channels is used only when it is long enough; for example, channelIndex 4
     * with offset 1 needs at least 6 items, otherwise the adapter's items are used. Going
     * backward, any non-empty channels is used. An index out of range, or any error, gives null.
     */
    private ChannelInfo getChannelAt(int offset) {
        try {
            int targetIndex = channelIndex + offset;
            List<ChannelInfo> records = channelAdapter == null ? null : channelAdapter.getItems();
            if (offset > 0 && channels != null && channels.size() > targetIndex) {
                records = channels;
            } else if (offset <= 0 && channels != null && !channels.isEmpty()) {
                records = channels;
            }
            if (records == null || targetIndex < 0 || targetIndex >= records.size()) {
                return null;
            }
            return records.get(targetIndex);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            OperationLog.logClose("频道列表");
        }
        FavoriteFeedback hint = FavoriteFeedback.obtain(getWindow());
        if (hint != null) {
            hint.dismissAll();
        }
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            FavoriteFeedback hint = FavoriteFeedback.obtain(getWindow());
            if (hint != null) {
                View focused = getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                        && isDescendant(focused, secondRecycler) && focused != secondRecycler) {
                    hint.showProgressAt(focused);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    hint.dismissProgress();
                }
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            RxBus.getInstance().post(new VisibilityEvent());
        }
        // The handling below applies only to linear lists, which means the phone layout. A
        // navigation key is consumed when no list item holds focus, only a list itself or nothing
        // does, and focus goes to the selected channel.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isLinearList(secondRecycler) && channelAdapter != null && columnAdapter != null) {
            View focusedView = getCurrentFocus();
            boolean inSecondList = isDescendant(focusedView, secondRecycler) && focusedView != secondRecycler;
            boolean inFirstList = isDescendant(focusedView, firstRecycler) && focusedView != firstRecycler;
            boolean navigationKey = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            if (navigationKey && !inSecondList && !inFirstList && (focusedView == null || focusedView == secondRecycler || focusedView == firstRecycler)) {
                RxBus.getInstance().post(new VisibilityEvent());
                focusSelectedChannel();
                return true;
            }
            // Left from a channel unblocks the column list, then focuses the highlighted column,
            // or column 0 when no valid column is highlighted.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && inSecondList) {
                RxBus.getInstance().post(new VisibilityEvent());
                int columnIndex = columnAdapter.getSelectIndex();
                if (columnIndex < 0 || columnIndex >= countOf(columnAdapter.getItems())) {
                    columnIndex = 0;
                }
                setFirstFocusable(false);
                focusItemWithRetry(firstRecycler, columnIndex, 8);
                return true;
            }
            // Right from a column focuses the highlighted channel, or channel 0. The key is
            // consumed even when the channel list is empty.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && inFirstList) {
                RxBus.getInstance().post(new VisibilityEvent());
                int channelCount = countOf(channelAdapter.getItems());
                if (channelCount > 0) {
                    // This local variable is separate from the channelIndex field, which stays
                    // unchanged.
                    int channelIndex = channelAdapter.getSelectedIndex();
                    if (channelIndex < 0 || channelIndex >= channelCount) {
                        channelIndex = 0;
                    }
                    setFirstFocusable(true);
                    focusItemWithRetry(secondRecycler, channelIndex, 8);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    SubscriptionTracker<KeysEvent> eventSubscription;
}
