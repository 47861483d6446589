/*
 * Binds one channel row of the live list and turns focus, click, right-arrow and long-press input
 * on it into ChannelSeizeAdapter state changes and ChannelActionListener callbacks.
 * onBindViewHolder chooses a sports layout when LiveSportsHelper finds a sports item for the
 * channel, and otherwise a normal layout with logo, number, starred name and the current programme
 * from LiveScheduleCache. The playingMarked flag records that sports styling was applied, so
 * resetPlayingState can undo it when the holder is rebound to another channel. The adapter calls
 * refreshNowPlaying and updateBadge directly on registered holders, so both re-read the bound
 * channel and the adapter state instead of relying on a rebind.
 */
package com.zenvaria.fairy.ui.live.channelAdapter;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiMarqueeTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.ui.live.EpgProgressView;
import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.live.LiveScheduleCache;
import com.zenvaria.fairy.ui.live.LiveScheduleKt;
import com.zenvaria.fairy.ui.live.LiveSportsHelper;
import com.zenvaria.fairy.ui.live.LocalFavorites;
import com.zenvaria.fairy.ui.widget.FavoriteFeedback;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

public class ChannelViewHolder extends ItemViewHolder implements View.OnClickListener,
        View.OnKeyListener, View.OnLongClickListener, View.OnFocusChangeListener {

    /**
     * Delay before a missing timeline is requested; a later refreshNowPlaying for a previewable
     * channel removes the pending request before deciding whether to post a new one.
     */
    private static final long REFRESH_DELAY_MS = 400L;

    /**
     * 同一频道在该时间窗内的连续长按被忽略。
     */
    private static final long LONG_PRESS_WINDOW_MS = 1500L;

    /**
     * Static, so the long-press guard compares against the last long press on any row, not just on
     * this holder.
     */
    private static long lastLongClickTime;

    private static int lastLongClickChannel = Integer.MIN_VALUE;

    ChannelInfo channel;

    /**
     * 当前条目是否按运动项样式显示。
     */
    private boolean playingMarked;

    boolean initialized = false;

    private ImageView backgroundView, iconView;

    // 等待延迟请求节目单的频道 ID。
    private int delayedChannelId = Integer.MIN_VALUE;

    private EpgProgressView progressView;

    private ZuiMarqueeTextView nameView;

    private TextView numberView, badgeView, nowView;

    // 延迟请求节目单；仅当仍绑定同一频道且视图仍在窗口中时发起。
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            ChannelInfo current = channel;
            if (current == null || current.getId() != delayedChannelId) {
                return;
            }
            if (itemView.getParent() == null || itemView.getWindowToken() == null) {
                return;
            }
            LiveScheduleCache.getInstance().request(delayedChannelId, false);
        }
    };

    ChannelSeizeAdapter adapter;

    /**
     * Listeners are attached to the whole row view. Registering with the adapter makes this holder
     * reachable from refreshItem and setPlayingIndex.
     */
    public ChannelViewHolder(ViewGroup parent, ChannelSeizeAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_channel, parent
                , false));

        this.adapter = adapter;

        nameView = (ZuiMarqueeTextView) itemView
                .findViewById(R.id.adapter_channel_ftv);

        backgroundView = (ImageView) itemView.findViewById(R.id.adapter_channel_bg);

        iconView = (ImageView) itemView.findViewById(R.id.adapter_channel_icon_iv);

        numberView = (TextView) itemView.findViewById(R.id.adapter_channel_num);

        badgeView = (TextView) itemView.findViewById(R.id.adapter_channel_badge);

        nowView = (TextView) itemView.findViewById(R.id.adapter_channel_now);

        progressView = (EpgProgressView) itemView.findViewById(R.id.adapter_channel_progress);

        itemView.setBackgroundDrawable(LiveDrawables.createFocusInsetDrawable(16, 4));

        backgroundView.setBackgroundDrawable(LiveDrawables.createInsetRoundDrawable(0x33FFFFFF, 16, 4));

        nameView.setTextColor(LiveDrawables.createColorStateList(0xFFFFFFFF));

        numberView.setTextColor(LiveDrawables.createColorStateListWithDefault(0x99FFFFFF));

        nowView.setTextColor(LiveDrawables.createColorStateListWithDefault(0x99FFFFFF));

        badgeView.setTextColor(LiveDrawables.createColorStateList(LiveDrawables.ACCENT_COLOR));

        badgeView.setBackgroundDrawable(LiveDrawables.createFocusDrawable(0x2EF5C451));

        int badgeHPadding = ImageViewUtils.dpToPx(12);

        badgeView.setPadding(badgeHPadding, ImageViewUtils.dpToPx(2), badgeHPadding, ImageViewUtils.dpToPx(2));

        iconView.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x33FFFFFF, 14));

        int iconPadding = ImageViewUtils.dpToPx(6);

        iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        itemView.setOnClickListener(this);

        itemView.setOnFocusChangeListener(this);

        itemView.setOnKeyListener(this);

        itemView.setOnLongClickListener(this);

        initialized = false;

        adapter.registerHolder(this);

    }



    /**
     * playingMarked is set first so updateBadge and a later resetPlayingState know sports styling
     * is active. Any pending or loaded Glide image is cleared so a recycled row does not show the
     * previous channel's logo, and the number column shows the event start time instead of the
     * channel number.
     */
    private void bindSportsItem(LiveSportsHelper.SportsItem sportsItem) {

        playingMarked = true;

        Glide.with(iconView.getContext()).clear(iconView);

        iconView.setImageDrawable(null);

        iconView.setVisibility(View.INVISIBLE);

        numberView.setText(LiveSportsHelper.formatTime(sportsItem.topic.startTime));

        nameView.setText(channel.getLocalizedName());

        // Events that have not started yet get a dimmed name.
        nameView.setTextColor(LiveDrawables.createColorStateList(sportsItem.upcoming ? 0x8CFFFFFF : 0xFFFFFFFF));

        nowView.setText(LiveSportsHelper.buildSubtitle(nowView.getContext(), sportsItem));

        // 运动项不显示进度条。

        progressView.setProgress(-1f);

        updateBadge();

    }

    /**
     * Does nothing without a bound channel or without a listener. It reports the click, moves the
     * adapter's selection to this row and redraws both the old and the new row. On phones,
     * previewable channels also get onChannelFocus after the click.
     */
    private void onItemClick(BindInfo bindInfo) {
        XLog.info("zxh", "ChannelViewHolder Click");
        if (channel == null) {
            return;
        }
        if (adapter.getListener() != null) {
            adapter.getListener().onChannelClick(adapter.getItem(getBindInfo().getPosition()), getBindInfo().getPosition());
            int oldSelectIndex = adapter.getSelectedIndex();
            adapter.setSelectedIndex(getBindInfo().getPosition());
            // When isComputingLayout() returns true, the change notifications are posted to run later instead of
            // being sent inside this callback.
            if (adapter.getRecyclerView().isComputingLayout()) {
                adapter.getRecyclerView().post(new ChannelClickTask(this, oldSelectIndex));
            } else {
                adapter.notifyItemChanged(oldSelectIndex);
                adapter.notifyItemChanged(getBindInfo().getPosition());
            }
            if (channel.isHasPreview() && FairyApplication.isPhone()) {
                adapter.getListener().onChannelFocus(true, adapter.getItem(getBindInfo().getPosition()));
            }
        }
    }

    /**
     * 撤下运动项样式，恢复普通条目的视觉。
     */
    private void resetPlayingState() {
        if (!playingMarked) {
            return;
        }
        playingMarked = false;
        iconView.setVisibility(View.VISIBLE);
        nameView.setTextColor(LiveDrawables.createColorStateList(0xFFFFFFFF));
        badgeView.setText(R.string.live_list_playing);
        badgeView.setTextColor(LiveDrawables.createColorStateList(LiveDrawables.ACCENT_COLOR));
        badgeView.setBackgroundDrawable(LiveDrawables.createFocusDrawable(0x2EF5C451));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, BindInfo bindInfo) {
        // channel is assigned before the sports check, so bindSportsItem and updateBadge read the
        // new channel.
        channel = adapter.getItem(bindInfo.getPosition());
        // Any failure while extracting or binding the sports layout is reported, and the row falls
        // back to the normal layout below.
        try {
            LiveSportsHelper.SportsItem sportsItem = LiveSportsHelper.extractItem(channel);

            if (sportsItem != null) {

                bindSportsItem(sportsItem);

                updateSelectionFrame();

                return;

            }
        } catch (Throwable t) {

            LiveSportsHelper.reportError("row", t);

        }

        // Undoes sports styling left from an earlier bind on this recycled holder before the
        // normal fields are filled.
        resetPlayingState();

        Glide.with(iconView.getContext()).load(channel.getLogoUrl()).into(iconView);

        numberView.setText(String.valueOf(channel.getSort()));

        boolean favorite = LocalFavorites.isFavorite(channel.getId());

        // The name text depends on favorite state, the adapter marquee flag and current focus, so
        // a change in any of them only shows after the next bind.
        nameView.setText(FavoriteFeedback.appendStars(channel.getLocalizedName(), favorite,

                !favorite && adapter.isMarqueeEnabled(), itemView.hasFocus()));

        updateBadge();

        refreshNowPlaying();

        updateSelectionFrame();
    }

    /**
     * Sports rows keep the subtitle set by bindSportsItem, so the method returns early for them.
     */
    void refreshNowPlaying() {

        if (channel == null || LiveSportsHelper.hasItem(channel)) {

            return;

        }

        LiveScheduleKt.ProgramTimeline timeline = null;
        // Only previewable channels look up a timeline; the others fall through to clearing the
        // text and progress.
        if (channel.isHasPreview()) {

            int channelId = channel.getId();
            LiveScheduleCache cache = LiveScheduleCache.getInstance();

            timeline = cache.getTimeline(channelId);

            // Removing first keeps at most one delayed request queued per holder; a fresh cache
            // entry leaves none queued, and the stale or missing one is shown as it is meanwhile.
            itemView.removeCallbacks(refreshRunnable);
            if (!cache.hasFreshEntry(channelId)) {
                // 缓存中没有可用节目单时，延迟请求一次。

                delayedChannelId = channelId;

                itemView.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
            }
        }

        // A currentIndex below 0 means no current programme, and the row then shows empty text and
        // progress -1, the same value sports rows use for no progress bar.
        if (timeline != null && timeline.currentIndex >= 0) {

            int currentIndex = timeline.currentIndex;

            // Joins the programme label and labelAt text with two spaces and formats them into the
            // live_list_now string.
            nowView.setText(nowView.getContext().getString(R.string.live_list_now,

                    timeline.labels[currentIndex] + "  " + timeline.labelAt(currentIndex)));

            progressView.setProgress(timeline.progressAt(currentIndex, System.currentTimeMillis()));

            return;

        }

        nowView.setText("");

        progressView.setProgress(-1f);

    }



    // 按是否正在播放以及运动项状态刷新徽章。
    void updateBadge() {
        if (channel == null) {
            return;
        }
        // playingIndex holds a channel id, so it is compared with getId() rather than with the row
        // position.
        boolean isCurrentPlaying = (channel.getId() == adapter.getPlayingIndex());
        LiveSportsHelper.SportsItem sportsItem = LiveSportsHelper.extractItem(channel);
        // A sports row that is not playing shows the live badge once the event has started, and no
        // badge before that.
        if (sportsItem != null && !isCurrentPlaying) {
            if (sportsItem.upcoming) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setText(R.string.live_sports_live);
                badgeView.setTextColor(0xFFFFFFFF);
                badgeView.setBackgroundDrawable(LiveDrawables.createFocusDrawable(0xFFE5484D));
                badgeView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Reached by normal rows and by a sports row that is playing; only the latter is
        // playingMarked, so its badge switches from the red live style back to the playing style.
        if (playingMarked) {
            badgeView.setText(R.string.live_list_playing);
            badgeView.setTextColor(LiveDrawables.createColorStateList(LiveDrawables.ACCENT_COLOR));
            badgeView.setBackgroundDrawable(LiveDrawables.createFocusDrawable(0x2EF5C451));
        }
        badgeView.setVisibility(isCurrentPlaying ? View.VISIBLE : View.GONE);
        // Keeps the flag set for sports rows, so resetPlayingState undoes their styling on the
        // next normal bind.
        if (sportsItem != null) {
            playingMarked = true;
        }
    }

    public void updateSelectionFrame() {
        // A holder with no bind info counts as not selected.
        boolean selected = getBindInfo() != null
                && getBindInfo().getPosition() == adapter.getSelectedIndex();
        // 已选中但未获焦时显示背景框，获焦时隐藏。
        backgroundView.setVisibility((selected && !itemView.hasFocus()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        onItemClick(getBindInfo());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Selecting the name while focused lets the marquee text scroll; it stops again on focus
        // loss.
        nameView.setSelected(hasFocus);
        nameView.setHorizontallyScrolling(hasFocus);
        int boundPosition = getBindInfo() == null ? -1 : getBindInfo().getPosition();
        int itemCount = adapter.getItemCount();
        // A missing or out-of-range position, such as a focus event on a row being removed, only
        // refreshes the frame and changes no selection.
        if (boundPosition < 0 || boundPosition >= itemCount) {
            updateSelectionFrame();
            return;
        }
        // The listener is called without a null check, so one must be set before rows can take
        // focus.
        if (hasFocus) {
            adapter.getListener().onChannelFocus(true, channel == null ?
                    adapter.getItem(boundPosition) : channel);
        }
        // Both focus gain and focus loss move the selection to this row, then redraw the old and
        // the new position.
        int oldSelectedIndex = adapter.getSelectedIndex();
        adapter.setSelectedIndex(boundPosition);
        if (adapter.getRecyclerView().isComputingLayout()) {
            final int newSelectedIndex = boundPosition;
            final int previousSelectedIndex = oldSelectedIndex;
            // The deferred redraw re-reads the item count when it runs, because the list may have
            // shrunk in the meantime.
            adapter.getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    int count = adapter.getItemCount();
                    if (previousSelectedIndex >= 0 && previousSelectedIndex < count) {
                        adapter.notifyItemChanged(previousSelectedIndex);
                    }
                    if (newSelectedIndex < count) {
                        adapter.notifyItemChanged(newSelectedIndex);
                    }
                }
            });
        } else {
            // The range check skips -1 (no previous selection) and positions that no longer exist.
            if (oldSelectedIndex >= 0 && oldSelectedIndex < itemCount) {
                adapter.notifyItemChanged(oldSelectedIndex);
            }
            adapter.notifyItemChanged(boundPosition);
        }
        updateSelectionFrame();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        RxBus.getInstance().post(new VisibilityEvent());
        // Changes only the adapter's selected index and calls the listener; no row is redrawn
        // here.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            // 右键时将当前可预览的频道设为选中并通知监听器
            if (channel != null && channel.isHasPreview() && getBindInfo() != null
                    && getBindInfo().getPosition() >= 0
                    && getBindInfo().getPosition() < adapter.getItemCount()) {
                adapter.setSelectedIndex(getBindInfo().getPosition());
                adapter.getListener().onChannelFocus(true, channel);
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        RxBus.getInstance().post(new VisibilityEvent());
        // 按住不放时长按会连续触发，同一频道在时间窗内的重复长按直接吃掉。
        long now = SystemClock.uptimeMillis();

        // An unbound holder uses Integer.MIN_VALUE, the same value lastLongClickChannel starts
        // with.
        int targetId = (channel == null) ? Integer.MIN_VALUE : channel.getId();

        // Ignored presses also refresh the time, so holding keeps extending the window. With
        // presses at 0, 1000 and 2200 ms on one channel, 1000 is ignored and moves the time to
        // 1000; 2200 is then only 1200 ms later and is ignored too.
        if (targetId == lastLongClickChannel
                && (now - lastLongClickTime) < LONG_PRESS_WINDOW_MS) {
            lastLongClickTime = now;//长按,又没松开，把这个时间刷新一下，进行了点击连发的拦截
            XLog.info("zxh", "ChannelViewHolder onLongClick 按住不放的重复，忽略");

            return true;

        }

        lastLongClickTime = now;

        lastLongClickChannel = targetId;

        XLog.info("zxh", "ChannelViewHolder onLongClick");

        // Returning true in both paths consumes the long press, so it never also produces a click.
        adapter.getListener().onChannelLongPress(adapter.getItem(getBindInfo().getPosition()));
        return true;
    }

}
