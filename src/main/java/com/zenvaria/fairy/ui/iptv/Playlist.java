/*
 * Keeps channels in source order plus a map from group name to its channels, in first-seen order.
 * The group map and each Channel.index reflect the channel list only as of the last
 * rebuildGroupIndex call, so that call must follow any change to channels.
 */
package com.zenvaria.fairy.ui.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 已解析的频道列表 */
public final class Playlist {
    public final List<Channel> channels = new ArrayList<>();
    private final Map<String, List<Channel>> channelsByGroup = new LinkedHashMap<>();
    /** 列表下载完成时间（epoch ms） */
    public long updatedAt;
    /** 这份列表来自哪个源地址 */
    public String sourceUrl;
    /** 下载时的原始内容（写入磁盘缓存后即清空） */
    byte[] rawBytes;

    Playlist() {}

    void rebuildGroupIndex() {
        channelsByGroup.clear();
        int i = 0;
        for (Channel c : channels) {
            // Numbering is 1-based and continuous across groups, unlike indexOf, which returns a
            // 0-based position.
            c.index = ++i;
            List<Channel> lst = channelsByGroup.get(c.group);
            if (lst == null) {
                lst = new ArrayList<>();
                channelsByGroup.put(c.group, lst);
            }
            lst.add(c);
        }
    }

    /** 分组名列表（保持出现顺序） */
    public List<String> getGroupNames() {
        return new ArrayList<>(channelsByGroup.keySet());
    }

    public List<Channel> getChannelsInGroup(String group) {
        List<Channel> lst = channelsByGroup.get(group == null ? "" : group);
        // Returns the map's own list, not a copy; an unknown group gives an empty immutable list.
        return lst == null ? Collections.emptyList() : lst;
    }

    public int indexOf(Channel channel) {
        return channels.indexOf(channel);
    }

    /** 按上次展示名查找频道；找不到返回 null（不做模糊匹配） */
    public Channel findChannel(String displayName) {
        if (displayName == null) return null;
        for (Channel c : channels) {
            if (displayName.equals(c.getDisplayName())) return c;
        }
        // Second pass: a channel named "A" with alias "A HD" displays as "A HD", so a lookup for
        // "A" misses the first pass and is found here by its raw name.
        for (Channel c : channels) {
            if (c.aliases.contains(displayName) || displayName.equals(c.name)) return c;
        }
        return null;
    }

    /** 解析结果是否有可播频道 */
    public boolean isEmpty() {
        return channels.isEmpty();
    }
}
