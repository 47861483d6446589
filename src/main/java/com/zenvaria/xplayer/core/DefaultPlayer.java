package com.zenvaria.xplayer.core;

import android.content.Context;
import android.view.Surface;

import com.zenvaria.xplayer.PlayerManager;
import com.zenvaria.xplayer.controller.ControllerEventListener;
import com.zenvaria.xplayer.player.ExoMediaPlayer;
import com.zenvaria.xplayer.player.IjkPlayerImpl;
import com.zenvaria.xplayer.player.PlaybackMonitor;
import com.zenvaria.xplayer.player.SystemPlayer;
import com.zenvaria.xplayer.subtitle.CueListener;

import app.player.PlayerState;
import app.player.PlayerType;
import app.player.listener.CompletionListener;
import app.player.listener.ErrorListener;
import app.player.listener.InfoListener;
import app.player.listener.OnErrorListener;
import app.player.listener.OnVideoSizeChangedListener;
import app.track.TrackLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player PlayerManager hands out. It runs one engine at a time, of the type the manager's
 * options name (ExoPlayer, ijkplayer soft or hard decoding, or the system MediaPlayer), turns the
 * engine's callbacks into PlayerState changes for its controller, and builds a new engine when the
 * configured type has changed since the last one.
 */
public class DefaultPlayer implements VideoPlayer, OnErrorListener, InfoListener, ErrorListener,
        CompletionListener, OnVideoSizeChangedListener {

    /** Buffering start/end, as in android.media.MediaPlayer. */
    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;

    private Context context;
    private PlayerControl engine;
    private PlayerType engineType = PlayerType.UNKNOWN_PLAYER;
    private PlayerState state = PlayerState.PLAYER_STATE_IDLE;
    private ControllerEventListener controller;
    private Object userData;
    /** A seek asked for while PREPARING, made once the engine has prepared (its prepare resets the position). */
    private long preparingSeek;

    public DefaultPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    private void createEngine(PlayerType type) {
        switch (type) {
            case IJK_PLAYER_SOFT:
            case IJK_PLAYER_HARD:
                engine = new IjkPlayerImpl(type == PlayerType.IJK_PLAYER_HARD);
                break;
            case SYSTEM_PLAYER:
                engine = new SystemPlayer();
                break;
            default:
                engine = new ExoMediaPlayer(context);
                break;
        }
        engineType = type;
        engine.setPreparedListener(this);
        engine.setInfoListener(this);
        engine.setErrorListener(this);
        engine.setCompletionListener(this);
        engine.setFirstFrameListener(this);
        setUserData(userData);
    }

    private void releaseEngine() {
        PlaybackMonitor.detach(this);
        engine.release();
        engine = null;
        engineType = PlayerType.UNKNOWN_PLAYER;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (controller != null) {
            controller.onStateChanged(newState);
        }
    }

    /**
     * Leaves the player IDLE with the new source set, ready for prepareAsync. A changed player type
     * replaces the engine: the controller drops its render view for the old one (onCompletion) and
     * builds one for the new (onTypeChanged).
     */
    @Override
    public void setDataSource(String url) throws IOException {
        PlayerType type = PlayerManager.getInstance().getOptions().getPlayerTypes()[PlayerManager.getInstance().getPlayerType()];
        if (engine != null && type != engineType) {
            releaseEngine();
            if (controller != null) {
                controller.onCompletion();
            }
        } else if (engine != null && state != PlayerState.PLAYER_STATE_IDLE) {
            engine.reset();
        }
        boolean created = engine == null;
        if (created) {
            createEngine(type);
        }
        engine.setDataSource(url);
        setState(PlayerState.PLAYER_STATE_IDLE);
        if (created && controller != null) {
            controller.onTypeChanged(this);
        }
    }

    /**
     * A new controller takes the player over: the previous one drops its render view, the new one
     * gets the player through onTypeChanged.
     */
    @Override
    public void setMediaController(ControllerEventListener mc) {
        if (mc == controller) {
            return;
        }
        if (controller != null) {
            controller.onCompletion();
        }
        controller = mc;
        if (controller != null && engine != null) {
            controller.onTypeChanged(this);
        }
    }

    @Override
    public PlayerState getOptions() {
        return state;
    }

    @Override
    public void setOptions(PlayerState options) {
        setState(options);
    }

    @Override
    public void prepareAsync() {
        preparingSeek = 0;
        setState(PlayerState.PLAYER_STATE_PREPARING);
        engine.prepareAsync();
    }

    // ------------------------- engine callbacks -------------------------

    @Override
    public void onPrepared(PlayerControl player) {
        if (player == engine) {
            if (preparingSeek > 0) engine.seekTo(preparingSeek);
            setState(PlayerState.PLAYER_STATE_PREPARED);
        }
    }

    @Override
    public void onFirstFrameRendered() {
        if (state == PlayerState.PLAYER_STATE_PREPARING || state == PlayerState.PLAYER_STATE_PREPARED) {
            setState(PlayerState.PLAYER_STATE_PLAYING_CLEAR);
            PlaybackMonitor.attach(this, engine, getPlayerType());
        }
    }

    /** Buffering while playing shows as seeking, keeping whether the controls are shown. */
    @Override
    public void onInfo(PlayerControl player, int what) {
        if (player != engine) {
            return;
        }
        if (what == MEDIA_INFO_BUFFERING_START) {
            if (state == PlayerState.PLAYER_STATE_PLAYING_CLEAR) {
                setState(PlayerState.PLAYER_STATE_SEEKING_CLEAR);
            } else if (state == PlayerState.PLAYER_STATE_PLAYING_SHOW) {
                setState(PlayerState.PLAYER_STATE_SEEKING_SHOW);
            }
        } else if (what == MEDIA_INFO_BUFFERING_END) {
            if (state == PlayerState.PLAYER_STATE_SEEKING_CLEAR) {
                setState(PlayerState.PLAYER_STATE_PLAYING_CLEAR);
            } else if (state == PlayerState.PLAYER_STATE_SEEKING_SHOW) {
                setState(PlayerState.PLAYER_STATE_PLAYING_SHOW);
            }
        }
    }

    @Override
    public void onCompletion(PlayerControl player) {
        if (player == engine) {
            PlaybackMonitor.detach(this);
            setState(PlayerState.PLAYER_STATE_COMPLETED);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        reportError(throwable);
    }

    @Override
    public void reportError(Throwable err) {
        PlaybackMonitor.detach(this);
        setState(PlayerState.PLAYER_STATE_ERROR);
        if (controller != null) {
            controller.onError(err);
        }
    }

    // ------------------------- playback control -------------------------

    @Override
    public void start() {
        engine.start();
        if (state == PlayerState.PLAYER_STATE_PAUSED) {
            setState(PlayerState.PLAYER_STATE_PLAYING_CLEAR);
        }
    }

    @Override
    public void pause() {
        engine.pause();
        switch (state) {
            case PLAYER_STATE_PLAYING_CLEAR:
            case PLAYER_STATE_PLAYING_SHOW:
            case PLAYER_STATE_SEEKING_CLEAR:
            case PLAYER_STATE_SEEKING_SHOW:
                setState(PlayerState.PLAYER_STATE_PAUSED);
                break;
        }
    }

    @Override
    public void stop() {
        engine.stop();
        PlaybackMonitor.detach(this);
        setState(PlayerState.PLAYER_STATE_STOPPED);
    }

    @Override
    public void reset() {
        engine.reset();
        setState(PlayerState.PLAYER_STATE_IDLE);
    }

    /**
     * Releases the engine; the controller drops its render view and this player (onCompletion) and
     * is let go, so the next setMediaController hands the player over again.
     */
    @Override
    public void release() {
        if (engine != null) {
            releaseEngine();
        }
        state = PlayerState.PLAYER_STATE_IDLE;
        ControllerEventListener released = controller;
        controller = null;
        if (released != null) {
            released.onCompletion();
        }
    }

    @Override
    public void seekTo(long msec) {
        if (state == PlayerState.PLAYER_STATE_PREPARING) preparingSeek = msec;
        else engine.seekTo(msec);
    }

    @Override
    public boolean isPrepared() {
        switch (state) {
            case PLAYER_STATE_IDLE:
            case PLAYER_STATE_PREPARING:
            case PLAYER_STATE_STOPPED:
            case PLAYER_STATE_ERROR:
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean isPlaying() {
        return engine != null && engine.isPlaying();
    }

    @Override
    public void setSurface(Surface surface) {
        engine.setSurface(surface);
    }

    @Override
    public void clearVideoSurface() {
        engine.clearVideoSurface();
    }

    /** The render view's surface is gone. */
    @Override
    public void resume() {
        engine.clearVideoSurface();
    }

    @Override
    public String getDataSource() {
        return engine == null ? null : engine.getDataSource();
    }

    @Override
    public long getCurrentPosition() {
        return engine == null ? 0 : engine.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return engine == null ? 0 : engine.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return engine == null ? 0 : engine.getBufferedPosition();
    }

    @Override
    public int getVideoWidth() {
        return engine == null ? 0 : engine.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return engine == null ? 0 : engine.getVideoHeight();
    }

    @Override
    public void setVolume(float volume) {
        engine.setVolume(volume);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        engine.setPlaybackSpeed(speed);
    }

    @Override
    public void setScaleMode(int mode) {
        engine.setScaleMode(mode);
    }

    @Override
    public PlayerType getPlayerType() {
        if (engine instanceof IjkPlayerImpl) {
            return ((IjkPlayerImpl) engine).getPlayerType();
        }
        return engineType;
    }

    /** Whether the engine can switch audio tracks. */
    @Override
    public boolean isInitialized() {
        return engine instanceof ExoMediaPlayer || engine instanceof IjkPlayerImpl;
    }

    // ------------------------- tracks and subtitles -------------------------

    /** The subtitle view, which ExoPlayer's embedded text tracks are drawn on. */
    @Override
    public void setUserData(Object data) {
        userData = data;
        if (engine instanceof ExoMediaPlayer) {
            ((ExoMediaPlayer) engine).setSubtitleListener(data instanceof CueListener ? (CueListener) data : null);
        }
    }

    /** Audio track names; an empty name is numbered by the caller. */
    @Override
    public List<String> getAudioTracks() {
        List<String> names = new ArrayList<>();
        if (engine instanceof ExoMediaPlayer) {
            for (com.google.android.exoplayer2.Format format : ((ExoMediaPlayer) engine).getAudioTracks()) {
                names.add(TrackLabels.getTrackLanguageLabel(format));
            }
        } else if (engine instanceof IjkPlayerImpl) {
            names.addAll(((IjkPlayerImpl) engine).getAudioTrackLanguages());
        }
        return names;
    }

    /** Selects the audio track at index in getAudioTracks(). */
    @Override
    public void setDisplayMode(int mode) {
        if (engine instanceof ExoMediaPlayer) {
            ((ExoMediaPlayer) engine).selectAudioTrack(mode);
        } else if (engine instanceof IjkPlayerImpl) {
            ((IjkPlayerImpl) engine).selectTrack(mode);
        }
    }

    /** Index of the selected audio track in getAudioTracks(), or -1. */
    @Override
    public int getBufferedPercent() {
        if (engine instanceof ExoMediaPlayer) {
            return ((ExoMediaPlayer) engine).getCurrentAudioTrackIndex();
        } else if (engine instanceof IjkPlayerImpl) {
            return ((IjkPlayerImpl) engine).getSelectedTrackIndex();
        }
        return -1;
    }

    /** Embedded subtitle track names. */
    @Override
    public List<String> getTrackNames() {
        List<String> names = new ArrayList<>();
        if (engine instanceof ExoMediaPlayer) {
            List<com.google.android.exoplayer2.Format> tracks = ((ExoMediaPlayer) engine).getSubtitleTracks();
            for (int i = 0; i < tracks.size(); i++) {
                names.add(TrackLabels.buildTrackLabel(tracks.get(i), i));
            }
        }
        return names;
    }

    /** Index of the selected subtitle track in getTrackNames(), or -1. */
    @Override
    public int getState() {
        return engine instanceof ExoMediaPlayer ? ((ExoMediaPlayer) engine).getCurrentSubtitleTrackIndex() : -1;
    }

    /** Selects the subtitle track at index in getTrackNames(); -1 turns subtitles off. */
    @Override
    public void setDecoderType(int type) {
        if (engine instanceof ExoMediaPlayer) {
            ((ExoMediaPlayer) engine).selectSubtitleTrack(type);
        }
    }

    // The engine's listeners are this player itself (createEngine); callers of a VideoPlayer get its
    // events through setMediaController.

    @Override
    public void setPreparedListener(OnErrorListener listener) {
    }

    @Override
    public void setInfoListener(InfoListener listener) {
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
    }

    @Override
    public void setFirstFrameListener(OnVideoSizeChangedListener listener) {
    }
}
