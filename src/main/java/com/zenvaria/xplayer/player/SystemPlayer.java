/*
 * Adapts an Android MediaPlayer to the PlayerControl interface. setDataSource releases any
 * previous player and builds a fresh one, and prepareAsync starts preparation. onPrepared then
 * attaches the cached surface, starts playback, applies the cached speed, calls the prepared
 * listener and schedules first-frame polling on a main-thread handler. The first frame is reported
 * from a rendering-start info event, a buffering-end event while playing, or the poll. The
 * prepared and preparing flags gate the query and control methods, while surface, volume and speed
 * are kept across player instances and reapplied to each new one; old players are released through
 * PlayerReleaser.
 */
package com.zenvaria.xplayer.player;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.zenvaria.xplayer.core.PlayerControl;

import java.io.IOException;

import app.player.listener.CompletionListener;
import app.player.listener.ErrorListener;
import app.player.listener.InfoListener;
import app.player.listener.OnErrorListener;
import app.player.listener.OnVideoSizeChangedListener;

public class SystemPlayer implements PlayerControl,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {

    private static final String TAG = "SystemPlayer";
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private OnVideoSizeChangedListener firstFrameListener;
    /**
     * Receives onPrepared after the player is prepared and started.
     */
    private OnErrorListener preparedListener;
    private InfoListener infoListener;
    private MediaPlayer mediaPlayer;
    private String dataSourcePath;
    private Surface surface;
    /**
     * Cached across MediaPlayer instances: volume is clamped to 0..1, speed is the requested rate,
     * and appliedSpeed the rate last set on the current player, reset to 1 for each new player so
     * a non-1 speed is applied again.
     */
    private float volume = 1f;
    private float speed = 1f;
    private float appliedSpeed = 1f;
    /**
     * prepared is true from onPrepared until stop or release; preparing is true between
     * prepareAsync and onPrepared or an error, and while it holds, surface changes are only
     * cached.
     */
    private boolean prepared;
    private boolean preparing;
    private int bufferingPercent;
    /**
     * All first-frame polling runs on the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 是否已通知首帧；收不到渲染事件时由 firstFrameCheck 轮询判断。 */
    private boolean firstFrameRendered;
    private int firstFrameChecks;
    /**
     * With the 1500 ms first delay, 500 ms spacing and 60 checks, polling runs from 1.5 s to about
     * 31 s after onPrepared (1500 + 59 × 500 ms) and then stops.
     */
    private static final long FIRST_FRAME_POLL_INTERVAL_MS = 500;
    private static final int MAX_FIRST_FRAME_CHECKS = 60;
    /** onPrepared 后首次检查首帧的延迟。 */
    private static final long FIRST_FRAME_CHECK_DELAY_MS = 1500L;

    /** setPlaybackParams 仅 API 23+ 可用。 */
    @TargetApi(23)
    private static final class PlaybackParamsHelper {
        /**
         * Kept in its own API-23 class so the PlaybackParams calls sit behind applySpeed's SDK
         * check; any failure is logged and reported as false.
         */
        static boolean setPlaybackSpeed(MediaPlayer mediaPlayer, float speed) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(speed));
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "setPlaybackParams-->", t);
                return false;
            }
        }
    }

    /**
     * Sets the speed only when it differs from what the current player already has; on failure
     * appliedSpeed is left unchanged, so the next start, onPrepared or setPlaybackSpeed tries
     * again.
     */
    private void applySpeed() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;
        if (speed == appliedSpeed) return;
        if (Build.VERSION.SDK_INT < 23) return;
        if (PlaybackParamsHelper.setPlaybackSpeed(mp, speed)) {
            appliedSpeed = speed;
        }
    }

    private void initMediaPlayer() {
        // Resets all per-player state before the new player is created, and cancels any poll left
        // from the previous one.
        appliedSpeed = 1f;
        prepared = false;
        preparing = false;
        bufferingPercent = 0;
        firstFrameRendered = false;
        firstFrameChecks = 0;
        handler.removeCallbacks(firstFrameCheck);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);

        // Reattaches a cached, still-valid surface to the new player.
        applySurface();

        // When volume is 1 the new player keeps its own default; otherwise the cached level is
        // reapplied.
        if (volume != 1f) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                Log.e(TAG, "initMediaPlayer setVolume-->", e);
            }
        }
    }

    private void applySurface() {
        if (mediaPlayer == null || surface == null) return;
        try {
            if (surface.isValid()) {
                mediaPlayer.setSurface(surface);
            }
        } catch (Exception e) {
            Log.e(TAG, "applySurface-->", e);
        }
    }

    /**
     * Cancels polling and clears both flags before the player is detached.
     */
    private void releaseMediaPlayer() {
        handler.removeCallbacks(firstFrameCheck);
        prepared = false;
        preparing = false;
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            // The field is nulled first, so firstFrameCheck and the query methods see no player
            // while the old one is released.
            mediaPlayer = null;
            // 先卸监听，再交给 PlayerReleaser 限时释放
            try {
                mp.setOnErrorListener(null);
                mp.setOnCompletionListener(null);
                mp.setOnPreparedListener(null);
                mp.setOnSeekCompleteListener(null);
                mp.setOnBufferingUpdateListener(null);
                mp.setOnInfoListener(null);
            } catch (Exception e) {
                Log.e(TAG, "release listeners-->", e);
            }
            // The old instance is released on a daemon thread; this call returns after at most 1.5
            // s whether or not release has finished.
            PlayerReleaser.releaseWithTimeout("system", new Runnable() {
                @Override public void run() { mp.release(); }
            });
        }
    }

    private final Runnable firstFrameCheck = new Runnable() {
        @Override
        public void run() {
            // Stops when the player is gone or the first frame was already reported; otherwise a
            // playing player with a position above 0 counts as having shown its first frame.
            if (mediaPlayer == null || firstFrameRendered) return;
            try {
                if (mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 0) {
                    notifyFirstFrame();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "firstFrameCheck-->", e);
            }
            // Counts failed checks, including ones that threw, and reposts until
            // MAX_FIRST_FRAME_CHECKS is reached.
            firstFrameChecks++;
            if (firstFrameChecks < MAX_FIRST_FRAME_CHECKS) {
                handler.postDelayed(this, FIRST_FRAME_POLL_INTERVAL_MS);
            }
        }
    };

    /**
     * Sets the flag and cancels polling before calling the listener, so no later poll reports it
     * again.
     */
    private void notifyFirstFrame() {
        firstFrameRendered = true;
        handler.removeCallbacks(firstFrameCheck);
        OnVideoSizeChangedListener callback = firstFrameListener;
        if (callback != null) callback.onFirstFrameRendered();
    }

    @Override
    public void setPreparedListener(OnErrorListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setFirstFrameListener(OnVideoSizeChangedListener listener) {
        this.firstFrameListener = listener;
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Non-positive speeds are ignored. The speed is stored, and applied now only while
        // prepared and playing; otherwise start or onPrepared applies it later.
        if (speed <= 0) return;
        this.speed = speed;
        try {
            MediaPlayer mp = mediaPlayer;
            if (mp != null && prepared && mp.isPlaying()) {
                applySpeed();
            }
        } catch (Exception e) {
            Log.e(TAG,"setSpeed-->", e);
        }
    }

    public boolean isSpeedSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }

    @Override
    public void setVolume(float volume) {
        // Clamped into 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0, and applied at once when a
        // player exists.
        this.volume = Math.max(0f, Math.min(1f, volume));
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.setVolume(this.volume, this.volume);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Position, duration and video size report 0 until prepared, and again after stop or
        // release.
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public String getDataSource() {
        return dataSourcePath;
    }

    @Override
    public long getDuration() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void clearVideoSurface() {
        // The cached surface is forgotten so the next player gets none; the current player is
        // detached only when prepared.
        surface = null;
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared) {
            try {
                mp.setSurface(null);
            } catch (Exception e) {
                Log.e(TAG, "clearVideoSurface-->", e);
            }
        }
    }

    @Override
    public long getBufferedPosition() {
        // Duration scaled by the last buffering percent, e.g. 120000 ms at 25 % gives 30000 ms; an
        // unknown or zero duration gives 0.
        long duration = getDuration();
        if (duration <= 0) return 0;
        return duration * bufferingPercent / 100L;
    }

    @Override
    public void setScaleMode(int mode) {
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            // Mode values above 1 turn looping on; all others turn it off.
            mp.setLooping(mode > 1);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The percent is clamped into 0..100 before it is stored.
        bufferingPercent = Math.max(0, Math.min(100, percent));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Not reported while looping, nor after release, since mediaPlayer is then null.
        if (completionListener != null && mediaPlayer != null && !mediaPlayer.isLooping()) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error cancels first-frame polling and clears preparing; the listener gets a Throwable
        // naming both error codes.
        handler.removeCallbacks(firstFrameCheck);
        preparing = false;
        if (errorListener != null) {
            errorListener.onError(new Throwable("MediaPlayer..."+what+"..."+extra));
        }
        // Returning true keeps MediaPlayer from also calling onCompletion after the error.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Rendering start always reports the first frame; buffering end reports it only when it
        // has not been reported yet and the prepared player is playing.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            notifyFirstFrame();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && !firstFrameRendered) {
            try {
                if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) notifyFirstFrame();
            } catch (Exception e) {
                Log.e(TAG, "onInfo-->", e);
            }
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The flags are updated even if the player was released meanwhile; everything else runs
        // only while a player exists.
        prepared = true;
        preparing = false;
        if (mediaPlayer == null) return;

        // The surface cached during preparation is attached before start, and the speed is applied
        // after start, the same order start() uses.
        applySurface();
        mediaPlayer.start();
        applySpeed();

        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }

        if (!firstFrameRendered) {
            // 延迟后开始轮询首帧，每 FIRST_FRAME_POLL_INTERVAL_MS 一次，最多 MAX_FIRST_FRAME_CHECKS 次
            firstFrameChecks = 0;
            // Resets the count and drops any pending poll so only one poll chain runs.
            handler.removeCallbacks(firstFrameCheck);
            handler.postDelayed(firstFrameCheck, FIRST_FRAME_CHECK_DELAY_MS);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seek completion reports MEDIA_INFO_BUFFERING_END, closing the BUFFERING_START sent by
        // seekTo.
        if (infoListener != null) {
            infoListener.onInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_END);
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void prepareAsync() {
        if (mediaPlayer != null) {
            // Does nothing without a player; preparing is set only after prepareAsync returns, so
            // a call that throws leaves it false.
            mediaPlayer.prepareAsync();
            preparing = true;
        }
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        surface = null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer != null && prepared) {
            // The millisecond position is cast to int because MediaPlayer.seekTo takes an int.
            mediaPlayer.seekTo((int) time);
            if (infoListener != null) {
                infoListener.onInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_START);
            }
        }
    }

    @Override
    public void setDataSource(String mediaUrl) throws IOException {
        // The path is recorded first, so getDataSource reports the new path even if
        // MediaPlayer.setDataSource throws.
        this.dataSourcePath = mediaUrl;
        releaseMediaPlayer();
        initMediaPlayer();
        mediaPlayer.setDataSource(mediaUrl);
    }

    @Override
    public void setSurface(Surface surface) {
        // Null or invalid surfaces are ignored, and any cached surface is kept.
        if (surface == null || !surface.isValid()) return;
        this.surface = surface;
        // 正在准备时只缓存 Surface，onPrepared() 里再设置
        if (preparing && !prepared) return;
        applySurface();
    }

    @Override
    public void start() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;
        mp.start();
        applySpeed();
    }

    @Override
    public void stop() {
        // Cancels polling and clears both flags even without a player, so the query methods return
        // 0 afterwards.
        handler.removeCallbacks(firstFrameCheck);
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared) {
            mp.stop();
        }
        prepared = false;
        preparing = false;
    }
}
