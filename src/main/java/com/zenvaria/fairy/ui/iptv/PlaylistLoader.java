/*
 * Runs on the "iptv-load" thread started by refresh. It loads each non-empty address through
 * loadWithFallback, merges the two lists, logs a summary and posts a LoadResultPoster to the main
 * thread.
 */
package com.zenvaria.fairy.ui.iptv;

import android.content.Context;

/** 后台拉取并合并 M3U 与组播列表，结果投递到主线程。 */
class PlaylistLoader implements Runnable {
    final String m3uUrl;
    final Context context;
    final String mcUrl;
    final String sourceKey;

    PlaylistLoader(String m3uUrl, Context context, String mcUrl, String sourceKey) {
        this.m3uUrl = m3uUrl;
        this.context = context;
        this.mcUrl = mcUrl;
        this.sourceKey = sourceKey;
    }

    @Override
    public void run() {
        String[] codes = new String[1];
        Playlist m3uList =
                m3uUrl.length() == 0
                        ? null
                        : IptvManager.loadWithFallback(context, m3uUrl, false, codes);
        String[] codesMc = new String[1];
        Playlist mcList =
                mcUrl.length() == 0
                        ? null
                        : IptvManager.loadWithFallback(context, mcUrl, true, codesMc);
        Playlist playlist = IptvManager.mergePlaylists(m3uList, mcList);
        // The stamped value is the source key, not a URL, because that is what getCachedPlaylist
        // and LoadResultPoster compare against.
        if (playlist != null) playlist.sourceUrl = sourceKey;
        // The M3U error takes precedence over the multicast one; if M3U loads and multicast times
        // out, the result is the M3U list with error "timeout".
        String error = codes[0] != null ? codes[0] : codesMc[0];
        com.zenvaria.support.util.DiagLog.log("iptv", "列表 "
                + (m3uUrl.length() == 0 ? "-" : IptvManager.hostOf(m3uUrl))
                + (mcUrl.length() == 0 ? "" : " + 组播 " + IptvManager.hostOf(mcUrl))
                + "："
                + (error == null ? "成功" : "失败 " + error)
                + (playlist == null ? "" : "，" + playlist.channels.size() + " 个频道"));
        IptvManager.mainHandler.post(new LoadResultPoster(this, playlist, error));
    }
}
