/*
 * Immutable history row pairing a MovieInfo with its playback position, episode and display
 * strings; hasProgress decides whether there is anything to resume.
 */
package com.zenvaria.fairy.ui.main;

import com.zenvaria.dal.entity.MovieInfo;

/**
 * 观看记录条目：影片与其本地进度（秒）、集号（从 0 开始）、总集数（-1 表示未知）。
 */
public class MediaItem {
    public final MovieInfo movieInfo;
    public final int mediaId;
    public final int watchedSeconds;
    public final int episodeIndex;
    public final int totalEpisodes;
    public final String episodeLabel;
    public final String posterUrl;

    public MediaItem(MovieInfo movieInfo, int mediaId, int watchedSeconds, int episodeIndex,
                     int totalEpisodes, String episodeLabel, String posterUrl) {
        this.movieInfo = movieInfo;
        this.mediaId = mediaId;
        this.watchedSeconds = watchedSeconds;
        this.episodeIndex = episodeIndex;
        this.totalEpisodes = totalEpisodes;
        this.episodeLabel = episodeLabel;
        this.posterUrl = posterUrl;
    }

    /** 有观看位置，或已看到第二集以后。 */
    public boolean hasProgress() {
        // Either a nonzero position or any episode past the first counts: episodeIndex 1 at 0
        // seconds has progress, while index 0 at 0 seconds has none.
        return watchedSeconds > 0 || episodeIndex > 0;
    }
}
