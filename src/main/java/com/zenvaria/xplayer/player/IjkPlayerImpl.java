/*
 * Runs playback on an IjkMediaPlayer behind the PlayerControl interface. The constructor registers
 * this object as the player's prepared, completion, info, error and buffering callback, then sets
 * decoder, sound and header options. Those callbacks are passed on to the listeners set through
 * the setters. The object keeps three kinds of state: a speed that is applied again on prepare,
 * the last buffering percentage used for the buffered position, and a map of audio tracks.
 * getAudioTrackLanguages fills that map, and selectTrack and getSelectedTrackIndex read it. A
 * volatile released flag makes the diagnostic getters return empty values once release has begun.
 */
package com.zenvaria.xplayer.player;

import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;

import com.zenvaria.xplayer.PlayerManager;
import com.zenvaria.xplayer.core.PlayerControl;

import app.player.PlayerType;
import app.track.TrackLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.player.listener.CompletionListener;
import app.player.listener.ErrorListener;
import app.player.listener.InfoListener;
import app.player.listener.OnErrorListener;
import app.player.listener.OnVideoSizeChangedListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkPlayerImpl implements PlayerControl,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnErrorListener {
    private static final String TAG = "IjkPlayer";
    private final IjkMediaPlayer player;
    private InfoListener infoListener;
    private ErrorListener errorListener;
    private OnErrorListener preparedListener;
    private CompletionListener completionListener;
    private OnVideoSizeChangedListener renderStartListener;
    /**
     * Set by release and read by getFrameRates, getMediaInfoText and getVideoFrameRate. Being
     * volatile, the write is visible to those getters even when they run on another thread.
     */
    private volatile boolean released;
    /**
     * 0-100, from IMediaPlayer.OnBufferingUpdateListener
     */
    private int bufferPercent;

    /**
     * Kept so that a speed set before preparation can be applied again in onPrepared.
     */
    private float speed = 1f;

    /**
     * Entry i is the index, in the player's full track array, of the i-th audio track in the list
     * returned by getAudioTrackLanguages.
     */
    private final List<Integer> trackIndices = new ArrayList<>();

    /**
     * Prefers the stream's fps fraction and falls back to its tbr fraction. For example,
     * 30000/1001 gives about 29.97. A null stream, or a zero or negative part in both fractions,
     * gives -1, which callers treat as unknown.
     */
    private static float computeFrameRate(IjkMediaMeta.IjkStreamMeta stream) {
        if (stream == null) return -1f;
        if (stream.mFpsNum > 0 && stream.mFpsDen > 0) {
            return (float) stream.mFpsNum / (float) stream.mFpsDen;
        }
        if (stream.mTbrNum > 0 && stream.mTbrDen > 0) {
            return (float) stream.mTbrNum / (float) stream.mTbrDen;
        }
        return -1f;
    }

    /**
     * configureOptions reads the PlayerManager singleton's options, so those options must be set
     * before an instance is created.
     */
    public IjkPlayerImpl(boolean useMediaCodec) {
        player = new IjkMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        configureOptions(useMediaCodec);
    }

    private void configureOptions(boolean useMediaCodec) {
        if (useMediaCodec) {
            // Asks ijk to decode AVC video with MediaCodec. Without this option the player's
            // default decoder is used.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1L);
        }

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1L);

        int frameDrop = PlayerManager.getInstance().getOptions().getFrameDrop();
        // Values outside -1..120, including the Builder default of -2, leave the "framedrop"
        // option unset.
        if (frameDrop >= -1 && frameDrop <= 120) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", frameDrop);
        }

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "headers", "Accept-Language: zh-CN,zh;q=0.9\r\n");
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * index is a position in the list last returned by getAudioTrackLanguages. If that method has
     * not been called, trackIndices is empty and every index is ignored.
     */
    public void selectTrack(int index)
    {
        if (index < 0 || index >= trackIndices.size()) {
            return;
        }
        int trackIndex = trackIndices.get(index);

        int selectedTrack = player.getSelectedTrack(
                ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // Returns early when this track is already the selected audio track, which avoids a
        // needless switch and seek.
        if (selectedTrack == trackIndex)
        {
            return;
        }

        // The position is read before switching and sought back afterwards so playback continues
        // from the same point on the new track. The seek is skipped when the duration or the
        // position is not positive, for example when playback has not started.
        long currentPosition = player.getCurrentPosition();
        player.selectTrack(trackIndex);
        if (player.getDuration() > 0 && currentPosition > 0) {
            player.seekTo(currentPosition);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Zero or negative speeds are ignored. A valid speed is stored even if setSpeed throws, so
        // onPrepared will try to apply it again.
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        try {
            player.setSpeed(speed);
        } catch (Throwable t) {
            Log.e(TAG, "setSpeed-->", t);
        }
    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    /**
     * Returns the list position of the selected audio track, or -1 when the track map is empty or
     * the selected track is not in it (indexOf gives -1).
     */
    public int getSelectedTrackIndex() {
        if (trackIndices.isEmpty()) {
            return -1;
        }
        int selectedTrack = player.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        return trackIndices.indexOf(selectedTrack);
    }

    /**
     * Chooses the type from the decoder ijk reports: avcodec maps to soft, MediaCodec to hard, and
     * any other value to UNKNOWN_PLAYER.
     */
    public PlayerType getPlayerType() {
        switch (player.getVideoDecoder()) {
            case IjkMediaPlayer.FF_PROPV_DECODER_AVCODEC:
                return PlayerType.IJK_PLAYER_SOFT;
            case IjkMediaPlayer.FF_PROPV_DECODER_MEDIACODEC:
                return PlayerType.IJK_PLAYER_HARD;
        }
        return PlayerType.UNKNOWN_PLAYER;
    }

    @Override
    public void setVolume(float volume) {
        // Clamps the volume to 0..1 and uses it for both channels. For example, 1.5 becomes 1 and
        // -0.2 becomes 0.
        float v = Math.max(0f, Math.min(1f, volume));
        try {
            player.setVolume(v, v);
        } catch (Throwable t) {
            Log.e(TAG, "setVolume-->", t);
        }
    }

    /**
     * Returns {decode fps, output fps}. Returns null once released, or if either getter throws.
     */
    float[] getFrameRates() {
        if (released) return null;
        try {
            return new float[] {
                    player.getVideoDecodeFramesPerSecond(),
                    player.getVideoOutputFramesPerSecond()
            };
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a one-line summary, for example "1920×1080 h264（High） 25 帧 码率 … 格式 … · 解码器 … · 声音 … ·
     * CPU 8 核". Each part is left out when its source value is missing. Without video stream meta,
     * the text falls back to the player's width and height, or to "分辨率未知".
     */
    String getMediaInfoText() {
        if (released) return null;
        MediaInfo info = player.getMediaInfo();
        IjkMediaMeta meta = info == null ? null : info.mMeta;
        IjkMediaMeta.IjkStreamMeta video = meta == null ? null : meta.mVideoStream;
        IjkMediaMeta.IjkStreamMeta audio = meta == null ? null : meta.mAudioStream;
        StringBuilder sb = new StringBuilder();
        if (video != null) {
            if (video.mWidth > 0 && video.mHeight > 0) {
                sb.append(video.mWidth).append('×').append(video.mHeight).append(' ');
            }
            sb.append(PlaybackMonitor.formatCodecName(video.mCodecName));
            if (video.mCodecProfile != null && video.mCodecProfile.length() > 0) {
                sb.append('（').append(video.mCodecProfile).append('）');
            }
            float fps = computeFrameRate(video);
            if (fps > 0) {
                sb.append(' ').append(PlaybackMonitor.formatFloat(fps)).append(" 帧");
            }
            // prefer the video stream bitrate, fall back to the container's
            long bitrate = video.mBitrate > 0 ? video.mBitrate : meta.mBitrate;
            // When formatCount returns null, the bitrate part is left out.
            String br = PlaybackMonitor.formatCount(bitrate);
            if (br != null) sb.append(" 码率 ").append(br);
        } else {
            // no stream meta: fall back to the player's video dimensions
            int dw = player.getVideoWidth();
            int dh = player.getVideoHeight();
            if (dw > 0 && dh > 0) sb.append(dw).append('×').append(dh);
            else sb.append("分辨率未知");
        }
        if (meta != null && meta.mFormat != null && meta.mFormat.length() > 0) {
            sb.append(" 格式 ").append(meta.mFormat);
        }
        if (info != null) {
            sb.append(" · 解码器 ").append(info.mVideoDecoder == null ? "?" : info.mVideoDecoder);
            if (info.mVideoDecoderImpl != null && info.mVideoDecoderImpl.length() > 0) {
                sb.append(' ').append(info.mVideoDecoderImpl);
            }
        }
        if (audio != null) {
            sb.append(" · 声音 ").append(PlaybackMonitor.formatCodecName(audio.mCodecName));
        }
        // The core count comes from the JVM, not from the media, and is always appended.
        int cores = Runtime.getRuntime().availableProcessors();
        sb.append(" · CPU ").append(cores).append(" 核");
        return sb.toString();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public String getDataSource() {
        return player.getDataSource();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        // Scales the width by the sample aspect ratio so that non-square pixels are shown with the
        // correct shape. For example, 720 with SAR 16/11 gives round(1047.27) = 1047. If the SAR
        // is missing, square or cannot be read, the raw width is returned.
        int w = player.getVideoWidth();
        try {
            int sarNum = player.getVideoSarNum();
            int sarDen = player.getVideoSarDen();
            if (w > 0 && sarNum > 0 && sarDen > 0 && sarNum != sarDen) {
                w = Math.round(w * (float) sarNum / (float) sarDen);
            }
        } catch (Throwable ignored) {
        }
        return w;
    }

    /**
     * Returns -1 after release, when media info is missing, or when reading it throws. Otherwise
     * the result comes from computeFrameRate on the video stream.
     */
    float getVideoFrameRate() {
        if (released) return -1f;
        try {
            MediaInfo info = player.getMediaInfo();
            if (info != null && info.mMeta != null) {
                return computeFrameRate(info.mMeta.mVideoStream);
            }
        } catch (Throwable ignored) {
        }
        return -1f;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void resume() {
    }

    @Override
    public long getBufferedPosition() {
        // Estimates the buffered position from the last reported percentage. For example, a
        // duration of 200000 ms at 45% gives 90000. An unknown or zero duration gives 0.
        long duration = player.getDuration();
        if (duration <= 0) {
            return 0;
        }
        return duration * bufferPercent / 100;
    }

    float getSpeed() {
        return speed;
    }

    /**
     * Rebuilds trackIndices on every call, so selectTrack and getSelectedTrackIndex always use the
     * mapping from the latest call. Null track entries and non-audio tracks are skipped, so list
     * position i matches trackIndices entry i.
     */
    public List<String> getAudioTrackLanguages() {
        trackIndices.clear();

        List<String> langs = new ArrayList<>();
        IjkTrackInfo[] trackInfos = player.getTrackInfo();
        if (trackInfos == null) {
            return langs;
        }
        for (int i = 0; i < trackInfos.length; i++) {
            IjkTrackInfo info = trackInfos[i];
            if (info == null)
                continue;
            if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                trackIndices.add(i);
                langs.add(TrackLabels.getLanguageName(info.getLanguage()));
            }
        }
        return langs;
    }

    @Override
    public void setScaleMode(int scaleMode) {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "loop", scaleMode > 1 ? scaleMode : 1);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Clamps the reported value into 0..100 before getBufferedPosition uses it.
        bufferPercent = Math.max(0, Math.min(100, percent));
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        if (errorListener != null) {
            errorListener.onError(new Throwable("ijk player exception!"));
        }
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            infoListener.onInfo(this, what);
        }
        // Every info code goes to infoListener. Only the rendering-start code also calls the
        // first-frame listener.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && renderStartListener != null) {
            renderStartListener.onFirstFrameRendered();
        }
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Applies a speed that was set before preparation. The call is skipped at the normal speed
        // of 1.
        if (speed != 1f) {
            try {
                player.setSpeed(speed);
            } catch (Throwable t) {
                Log.e(TAG, "onPrepared setSpeed-->", t);
            }
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void release() {
        // The flag is set first so that the diagnostic getters stop touching the player at once.
        // The listeners are cleared so that no callbacks reach this object during teardown. The
        // native release is then passed to PlayerReleaser.releaseWithTimeout under the tag "ijk".
        released = true;
        try { player.resetListeners(); } catch (Exception ignored) {}
        final IjkMediaPlayer p = player;
        PlayerReleaser.releaseWithTimeout("ijk", () -> p.release());
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo(msec);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void clearVideoSurface() {
        player.setSurface(null);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void setPreparedListener(OnErrorListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setFirstFrameListener(OnVideoSizeChangedListener listener) {
        renderStartListener = listener;
    }

}
