/*
 * Holds one channel's name, group, address and 1-based list position, plus aliases whose first
 * entry replaces the name wherever the display name is shown or matched.
 */
package com.zenvaria.fairy.ui.iptv;

import java.util.ArrayList;
import java.util.List;

/** 一个直播频道 */
public final class Channel {
    /** 频道名称 */
    public final String name;
    /** 所属分组 */
    public final String group;
    /** 播放地址 */
    public String url;
    /** 列表中从 1 开始的序号，跨分组连续编号 */
    public int index;
    /** 备用名称，第一个作为展示名 */
    public final List<String> aliases = new ArrayList<>();

    Channel(String name, String group, String url) {
        // Null name or group becomes an empty string, so grouping and name matching never meet
        // null.
        this.name = name == null ? "" : name;
        this.group = group == null ? "" : group;
        this.url = url;
    }

    /** 对外展示名：有别名时取第一个别名，否则用原名 */
    public String getDisplayName() {
        return aliases.isEmpty() ? name : aliases.get(0);
    }
}
