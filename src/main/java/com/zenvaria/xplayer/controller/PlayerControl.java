/*
 * Commands a controller uses to drive playback: start, pause, stop, reset and seek, setting the
 * source and URL, reading position, duration and video size, reporting state and type, release,
 * and toggling fullscreen.
 */
package com.zenvaria.xplayer.controller;

import app.player.PlayerState;
import app.player.PlayerType;

public interface PlayerControl {

    void start();

    void pause();

    void stop();

    void reset();

    void setDataSource(String url);

    void seekTo(long position);

    PlayerState getPlayerState();

    void release();

    long getCurrentPosition();

    long getDuration();

    PlayerType getPlayerType();

    int getVideoWidth();

    int getVideoHeight();

    void setVideoUrl(String url);

    String getVideoUrl();

    void toggleFullscreen();

}
