// Stand-in for ExoPlayer 2 (not on Maven Central). Loading is real: prepare() reads the media source
// through its data sources on a loading thread (playlist or container header: duration and tracks) and
// fails with the source's IOException. Rendering is a device: once ready the player's clock runs at the
// playback speed while it plays (position from SystemClock), the first frame is reported when playback
// first runs, and the state goes to ENDED when the position reaches a known duration. Events arrive on
// the thread that created the player.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final Renderer[] renderers;
    private final int[] rendererTypes;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TextOutput> textOutputs = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float speed = 1f;
    private float volume = 1f;
    private Surface surface;

    /** Bumped by every prepare/stop/release, so a load that finishes late is dropped. */
    private int loadGeneration;
    private long durationMs = C.TIME_UNSET;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private boolean firstFrameRendered;
    /** The position at baseRealtimeMs; while playing the position runs on from there. */
    private long basePositionMs;
    private long baseRealtimeMs;

    private final Runnable endCheck = this::checkEnded;

    SimpleExoPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
        this.trackSelector = trackSelector;
        this.renderers = renderersFactory.createRenderers(handler);
        this.rendererTypes = new int[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            rendererTypes[i] = renderers[i].getTrackType();
        }
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.addIfAbsent(listener);
    }

    /**
     * Text outputs are kept but never given cues in this stub; ExoPlayer passes them the text
     * renderer's output.
     */
    public void addTextOutput(TextOutput output) {
        textOutputs.addIfAbsent(output);
    }

    public void prepare(MediaSource mediaSource) {
        final int generation = ++loadGeneration;
        handler.removeCallbacks(endCheck);
        durationMs = C.TIME_UNSET;
        trackGroups = TrackGroupArray.EMPTY;
        trackSelector.selectTracks(rendererTypes, trackGroups);
        firstFrameRendered = false;
        basePositionMs = 0;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        setPlaybackState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            MediaSource.SourceInfo info = null;
            Exception error = null;
            try {
                info = mediaSource.prepareSource();
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final MediaSource.SourceInfo result = info;
            final Exception failure = error;
            handler.post(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                if (failure != null) {
                    onLoadError(failure);
                } else {
                    onSourcePrepared(result);
                }
            });
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onSourcePrepared(MediaSource.SourceInfo info) {
        durationMs = info.durationMs;
        trackGroups = info.trackGroups;
        TrackSelection[] selections = trackSelector.selectTracks(rendererTypes, trackGroups);
        AnalyticsListener.EventTime eventTime = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), 0);
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == null) {
                continue;
            }
            Format format = selections[i].getSelectedFormat();
            // Analytics listeners hear only input-format changes here, once per selected track
            // when the source is prepared; ExoPlayer reports many more analytics events.
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDecoderInputFormatChanged(eventTime, rendererTypes[i], format);
            }
            if (rendererTypes[i] == C.TRACK_TYPE_VIDEO && format.width > 0 && format.height > 0) {
                for (VideoListener listener : videoListeners) {
                    // Rotation and pixel aspect ratio are always 0 and 1 in this stub; ExoPlayer
                    // reports the video's own values.
                    listener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
            }
        }
        baseRealtimeMs = SystemClock.elapsedRealtime();
        setPlaybackState(STATE_READY);
        onPlayingChanged();
    }

    private void onLoadError(Exception error) {
        ExoPlaybackException exception = error instanceof IOException
                ? ExoPlaybackException.createForSource((IOException) error)
                : ExoPlaybackException.createForUnexpected((RuntimeException) error);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(exception);
        }
        setPlaybackState(STATE_IDLE);
    }

    private boolean isRunning() {
        return playbackState == STATE_READY && playWhenReady;
    }

    /** Reports the first frame when playback first runs, and schedules the end of a known duration. */
    private void onPlayingChanged() {
        handler.removeCallbacks(endCheck);
        if (!isRunning()) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            for (VideoListener listener : videoListeners) {
                listener.onRenderedFirstFrame();
            }
        }
        if (durationMs != C.TIME_UNSET) {
            long remainingMs = Math.max(0, durationMs - getCurrentPosition());
            handler.postDelayed(endCheck, (long) Math.ceil(remainingMs / speed));
        }
    }

    private void checkEnded() {
        if (!isRunning() || durationMs == C.TIME_UNSET) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            onPlayingChanged();
        } else if (repeatMode != REPEAT_MODE_OFF) {
            rebase(0);
            onPlayingChanged();
        } else {
            rebase(durationMs);
            setPlaybackState(STATE_ENDED);
        }
    }

    private void rebase(long positionMs) {
        basePositionMs = positionMs;
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        onPlayingChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Seeking re-buffers: the state goes to BUFFERING and back to READY on the next loop turn. */
    public void seekTo(long positionMs) {
        long target = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        rebase(target);
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            handler.removeCallbacks(endCheck);
            setPlaybackState(STATE_BUFFERING);
            final int generation = loadGeneration;
            handler.post(() -> {
                if (generation == loadGeneration && playbackState == STATE_BUFFERING) {
                    rebase(target);
                    setPlaybackState(STATE_READY);
                    onPlayingChanged();
                }
            });
        }
    }

    public long getCurrentPosition() {
        long position = basePositionMs;
        if (isRunning()) {
            position += (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * speed);
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    /** The stand-in loads the whole header up front, so a known duration counts as buffered. */
    public long getBufferedPosition() {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            return durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs;
        }
        return getCurrentPosition();
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        rebase(getCurrentPosition());
        // Only the speed is used: the pitch is ignored and no listener hears of the change, unlike
        // ExoPlayer, which applies the pitch and tells its listeners.
        speed = parameters.speed;
        onPlayingChanged();
    }

    public void setRepeatMode(int repeatMode) {
        // The mode is stored without telling listeners, unlike ExoPlayer; checkEnded restarts from
        // zero for any mode other than off.
        this.repeatMode = repeatMode;
    }

    public void setVolume(float volume) {
        // The volume is only stored and reaches no renderer, where ExoPlayer applies it to its
        // audio renderers.
        this.volume = volume;
    }

    public void setVideoSurface(Surface surface) {
        // The surface is only stored and nothing draws on it, so the first frame is reported even
        // when no surface is set.
        this.surface = surface;
    }

    public void clearVideoSurface() {
        this.surface = null;
    }

    public int getRendererCount() {
        return renderers.length;
    }

    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray(trackSelector.selectTracks(rendererTypes, trackGroups));
    }

    public Format getVideoFormat() {
        return selectedFormat(C.TRACK_TYPE_VIDEO);
    }

    public Format getAudioFormat() {
        return selectedFormat(C.TRACK_TYPE_AUDIO);
    }

    private Format selectedFormat(int trackType) {
        if (playbackState != STATE_READY && playbackState != STATE_ENDED) {
            return null;
        }
        TrackSelection[] selections = trackSelector.selectTracks(rendererTypes, trackGroups);
        for (int i = 0; i < selections.length; i++) {
            if (rendererTypes[i] == trackType && selections[i] != null) {
                return selections[i].getSelectedFormat();
            }
        }
        return null;
    }

    /** The stand-in's renderers decode nothing, so there are no decoder counters. */
    public DecoderCounters getVideoDecoderCounters() {
        return null;
    }

    public void stop() {
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        rebase(getCurrentPosition());
        if (playbackState != STATE_IDLE) {
            setPlaybackState(STATE_IDLE);
        }
    }

    public void release() {
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        playbackState = STATE_IDLE;
        listeners.clear();
        videoListeners.clear();
        analyticsListeners.clear();
        textOutputs.clear();
        surface = null;
    }
}
