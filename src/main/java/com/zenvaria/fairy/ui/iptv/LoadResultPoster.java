/*
 * Runs on the main thread once a load ends: it clears the loading flag, stores the result if the
 * source still matches, and answers every callback queued during the load.
 */
package com.zenvaria.fairy.ui.iptv;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** 主线程回调分发：刷新内存缓存、清待队列、逐个发送（源已变则改按新源重拉）。 */
class LoadResultPoster implements Runnable {
    final PlaylistLoader loader;
    final Playlist result;
    final String error;

    LoadResultPoster(PlaylistLoader playlistLoader, Playlist result, String error) {
        this.loader = playlistLoader;
        this.result = result;
        this.error = error;
    }

    @Override
    public void run() {
        // Cleared first so that the refresh calls below can start a new load.
        IptvManager.loading = false;
        PlaylistLoader loader = this.loader;
        if (result != null && TextUtils.equals(loader.sourceKey, IptvManager.sourceKey(loader.context))) {
            IptvManager.cachedPlaylist = result;
            // 成功时重新计时；有错误时只保留 1 分钟（有效期 30 分钟），之后允许重拉。
            IptvManager.cachedAt = error == null ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime() - 1800000L + 60_000;
        }
        // Snapshot, then clear, so callbacks that refresh re-queues below join the new load's
        // queue instead of this loop.
        List<IptvManager.PlaylistCallback> callbacks = new ArrayList<>(IptvManager.pendingCallbacks);
        IptvManager.pendingCallbacks.clear();
        boolean sourceChanged = !TextUtils.equals(loader.sourceKey, IptvManager.sourceKey(loader.context));
        for (IptvManager.PlaylistCallback cb : callbacks) {
            if (sourceChanged) {
                // 源已变：旧结果无效，按新源重新拉取。
                IptvManager.refresh(loader.context, true, cb);
            } else {
                cb.onResult(result, error);
            }
        }
    }
}
