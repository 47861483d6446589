/*
 * Callback contract for player events: errors, completion, state changes, and replacement of the
 * active VideoPlayer, which is passed as the new instance.
 */
package com.zenvaria.xplayer.controller;

import com.zenvaria.xplayer.core.VideoPlayer;

import app.player.PlayerState;

public interface ControllerEventListener {
    /**
     * 发生错误
     */
    void onError(Throwable e);

    /**
     * 播放完成
     */
    void onCompletion();

    /**
     * 播放状态发生改变
     */
    void onStateChanged(PlayerState playerState);

    /**
     * 播放器种类发生改变
     */
    void onTypeChanged(VideoPlayer newPlayer);
}
