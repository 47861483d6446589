/*
 * Keeps up to 15 recently used channel ids in preferences as one comma-separated string, most
 * recent first. addRecentChannel reads the list through getRecentChannels, edits it and writes it
 * back. Both methods synchronize on the class, so two concurrent adds cannot overwrite each
 * other's update.
 */
package com.zenvaria.fairy.ui.live;

import android.text.TextUtils;

import com.zenvaria.dal.prefs.SpUtils;

import java.util.ArrayList;
import java.util.List;

public final class RecentChannels {

    private static final String RECENT_CHANNELS_KEY = "live_recent_channels";
    private static final int MAX_RECENT_CHANNELS = 15;

    private RecentChannels() {
    }

    public static synchronized void addRecentChannel(int channelId) {
        // Ids of zero or below are ignored, and getRecentChannels also drops them when reading.
        if (channelId <= 0) {
            return;
        }

        List<Integer> recentChannelIds = getRecentChannels();
        // Removing by Integer deletes the value rather than an index, so a repeated id moves to
        // the front instead of appearing twice.
        recentChannelIds.remove(Integer.valueOf(channelId));
        recentChannelIds.add(0, channelId);

        // Trims from the oldest end; adding a 16th distinct id drops the id at the last position.
        while (recentChannelIds.size() > MAX_RECENT_CHANNELS) {
            recentChannelIds.remove(recentChannelIds.size() - 1);
        }

        StringBuilder value = new StringBuilder();
        for (Integer recentChannelId : recentChannelIds) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(recentChannelId);
        }
        SpUtils.getInstance().putString(RECENT_CHANNELS_KEY, value.toString());
    }

    public static synchronized List<Integer> getRecentChannels() {
        List<Integer> recentChannelIds = new ArrayList<>();
        String value = SpUtils.getInstance().getString(RECENT_CHANNELS_KEY);
        if (TextUtils.isEmpty(value)) {
            return recentChannelIds;
        }

        // Entries that do not parse, are not positive or repeat are skipped, so "4, x,4,-2,9"
        // reads as [4, 9].
        String[] parts = value.split(",");
        for (String part : parts) {
            try {
                int channelId = Integer.parseInt(part.trim());
                if (channelId > 0 && !recentChannelIds.contains(channelId)) {
                    recentChannelIds.add(channelId);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return recentChannelIds;
    }
}
