/*
 * Extends PlayerControl with context attachment, display and decoder selection, track and
 * buffering queries, error reporting and a PlayerState options object, so one interface covers
 * both playback control and player setup.
 */
package com.zenvaria.xplayer.core;

import android.content.Context;

import app.player.PlayerState;
import app.player.PlayerType;

import com.zenvaria.xplayer.controller.ControllerEventListener;

import java.util.List;

public interface VideoPlayer extends PlayerControl {

    void attachContext(Context context);

    /**
     * Called when the display surface is destroyed.
     */
    void resume();

    void setDisplayMode(int mode);

    void setDecoderType(int type);

    void setUserData(Object data);

    boolean isInitialized();

    /**
     * Reports buffering as a percentage, beside the time-based getBufferedPosition inherited from
     * PlayerControl.
     */
    int getBufferedPercent();

    void reportError(Throwable err);

    PlayerType getPlayerType();

    List<String> getTrackNames();

    int getState();

    List<String> getAudioTracks();

    void setOptions(PlayerState options);

    void setMediaController(ControllerEventListener mc);

    PlayerState getOptions();
}
