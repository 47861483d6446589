// Stand-in for ijkplayer (tv.danmaku.ijk, not on Maven Central; its ffmpeg decoder is a native library).
// The decoding device here is the platform's android.media.MediaPlayer: data source, prepare, playback
// control, position, size, tracks and events go to it. Options are kept as ijkplayer keeps them; those
// the platform player can follow are applied: player "start-on-prepared" (default 1), "loop" and
// "mediacodec-avc" (reported as the video decoder). The first run after prepare reports
// MEDIA_INFO_VIDEO_RENDERING_START.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Wraps one platform MediaPlayer and forwards its callbacks to the listeners set here. The flag
 * set in its prepared callback gates pause, seek, position, size and track queries, which do
 * nothing or give 0, -1 or null before prepare.
 */
public final class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int FF_PROPV_DECODER_AVCODEC = 1;
    public static final int FF_PROPV_DECODER_MEDIACODEC = 2;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Map<String, String> options = new HashMap<>();
    private String dataSource;
    private boolean prepared;
    private boolean renderingStarted;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    public IjkMediaPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
            if (getLongOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1) != 0) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(this, percent);
            }
        });
        // The platform's own rendering-start event is dropped, so the listener gets it only from
        // start(), unlike ijkplayer, which reports it when the first frame is rendered.
        mediaPlayer.setOnInfoListener((mp, what, extra) ->
                what != MEDIA_INFO_VIDEO_RENDERING_START && onInfoListener != null && onInfoListener.onInfo(this, what, extra));
        mediaPlayer.setOnErrorListener((mp, what, extra) ->
                onErrorListener != null && onErrorListener.onError(this, what, extra));
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, String.valueOf(value));
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    private long getLongOption(int category, String name, long defaultValue) {
        String value = options.get(category + ":" + name);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        mediaPlayer.setDataSource(path);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        // "loop" is a play count: 0 loops forever, 1 plays once.
        long loop = getLongOption(OPT_CATEGORY_PLAYER, "loop", 1);
        mediaPlayer.setLooping(loop != 1);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
        if (!renderingStarted) {
            renderingStarted = true;
            if (onInfoListener != null) {
                onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }

    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        if (prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
    }

    public void reset() {
        mediaPlayer.reset();
        prepared = false;
        renderingStarted = false;
        dataSource = null;
    }

    /**
     * Listeners stay set in this stub, unlike ijkplayer, whose release also clears them.
     */
    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    public void resetListeners() {
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onInfoListener = null;
        onErrorListener = null;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(long msec) {
        if (prepared) {
            mediaPlayer.seekTo((int) msec);
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getVideoWidth() {
        return prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    /** The platform player reports display sizes, so its pixels count as square. */
    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setSpeed(float speed) {
        // Below API 23, or before prepare, the speed is ignored in this stub, unlike ijkplayer,
        // which sets its playback rate either way.
        if (Build.VERSION.SDK_INT >= 23 && prepared) {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            mediaPlayer.setPlaybackParams(params.setSpeed(speed));
        }
    }

    public int getVideoDecoder() {
        return getLongOption(OPT_CATEGORY_PLAYER, "mediacodec-avc", 0) != 0
                ? FF_PROPV_DECODER_MEDIACODEC : FF_PROPV_DECODER_AVCODEC;
    }

    /** The platform player gives no frame rates. */
    public float getVideoDecodeFramesPerSecond() {
        return 0f;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0f;
    }

    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mVideoDecoder = getVideoDecoder() == FF_PROPV_DECODER_MEDIACODEC ? "MediaCodec" : "avcodec";
        info.mVideoDecoderImpl = "android.media.MediaPlayer";
        return info;
    }

    public IjkTrackInfo[] getTrackInfo() {
        if (!prepared) {
            return null;
        }
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        IjkTrackInfo[] result = new IjkTrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            result[i] = new IjkTrackInfo(type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                    ? ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT : type, tracks[i].getLanguage());
        }
        return result;
    }

    public int getSelectedTrack(int trackType) {
        return prepared && Build.VERSION.SDK_INT >= 21 ? mediaPlayer.getSelectedTrack(trackType) : -1;
    }

    public void selectTrack(int track) {
        mediaPlayer.selectTrack(track);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
