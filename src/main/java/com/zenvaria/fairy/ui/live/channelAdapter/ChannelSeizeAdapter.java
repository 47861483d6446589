/*
 * RecyclerView adapter for the live channel list that creates ChannelViewHolder rows and holds the
 * state they read while binding: the selected row position, the playing channel's id, the marquee
 * flag and the action listener. Each holder registers itself on creation, so refreshItem and
 * setPlayingIndex can reach every live holder directly and update rows in place without an adapter
 * notification. Selection changes made by holders go through setSelectedIndex, and the holders
 * then issue their own item-change notifications; changeChannel does both steps itself.
 */
package com.zenvaria.fairy.ui.live.channelAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import android.support.annotation.NonNull;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.xlog.XLog;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class ChannelSeizeAdapter extends BaseRecyclerAdapter<ChannelInfo> {

    public interface ChannelActionListener {
        void onChannelClick(ChannelInfo channelInfo, int pos);

        void onChannelLongPress(ChannelInfo channelInfo);

        void onChannelFocus(boolean isFocus, ChannelInfo channelInfo);
    }

    private ChannelActionListener listener;
    RecyclerView recyclerView;
    public int selectedIndex = -1;

    public boolean marqueeEnabled = false;

    private int playingIndex = -1;

    /**
     * Used as a weak set in which every value is TRUE; weak keys let holders that RecyclerView
     * discards be garbage collected without explicit unregistering.
     */
    private final Map<ChannelViewHolder, Boolean> holders = new WeakHashMap<>();

    public ChannelSeizeAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ChannelActionListener getListener() {
        return listener;
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isMarqueeEnabled() {
        return marqueeEnabled;
    }

    /**
     * 刷新指定频道的当前节目信息。
     */
    public void refreshItem(int channelId) {
        // Iterates over a copy of the keys so entries cleared by the garbage collector during the
        // loop do not disturb it. Matching is by channel id, so every holder bound to that channel
        // refreshes.
        for (ChannelViewHolder holder : new ArrayList<>(holders.keySet())) {
            ChannelInfo bound = holder.channel;
            if (bound != null && bound.getId() == channelId) {
                holder.refreshNowPlaying();
            }
        }
    }

    void registerHolder(ChannelViewHolder holder) {
        holders.put(holder, Boolean.TRUE);
    }

    public void setMarqueeEnabled(boolean marqueeEnabled) {
        this.marqueeEnabled = marqueeEnabled;
    }

    public void setListener(ChannelActionListener listener) {
        this.listener = listener;
    }

    /**
     * 更新正在播放的频道并即时刷新各条目的徽章。
     */
    public void setPlayingIndex(int playingIndex) {
        // The value is compared with channel ids in ChannelViewHolder.updateBadge, not with list
        // positions: setPlayingIndex(1005) shows the playing badge on the row whose channel id is
        // 1005.
        this.playingIndex = playingIndex;
        for (ChannelViewHolder holder : new ArrayList<>(holders.keySet())) {
            holder.updateBadge();
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        XLog.info("zxh", "ChannelSeizeAdapter setSelectIndex :" + selectedIndex);
        this.selectedIndex = selectedIndex;
    }

    /** Moves the highlight to the row at position and redraws the old and the new row. */
    public void changeChannel(int position) {
        int old = selectedIndex;
        selectedIndex = position;
        // old is -1 before any selection has been made, and that case skips the first
        // notification.
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Each call creates a new holder, which registers itself with this adapter in its
        // constructor.
        return new ChannelViewHolder(parent, this);
    }
}
