/*
 * Holds one external subtitle track's display name and file URL, readable only within this
 * package.
 */
package com.zenvaria.fairy.ui.player.subtitle;

/**
 * 一条外挂字幕轨：显示名与字幕文件地址。
 */
final class SubtitleTrack {
    final String name;
    final String url;

    SubtitleTrack(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
