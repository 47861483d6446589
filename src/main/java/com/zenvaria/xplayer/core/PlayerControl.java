package com.zenvaria.xplayer.core;

import android.view.Surface;

import java.io.IOException;

import app.player.listener.CompletionListener;
import app.player.listener.ErrorListener;
import app.player.listener.InfoListener;
import app.player.listener.OnErrorListener;
import app.player.listener.OnVideoSizeChangedListener;

/**
 * Base playback contract that VideoPlayer extends. All time values here (getCurrentPosition,
 * getDuration, getBufferedPosition and the seekTo argument) are longs, and seekTo names its
 * argument msec.
 */
public interface PlayerControl {

    /**
     * The javadoc of release() links here. The two are declared as separate calls, so a caller
     * cannot assume that calling one of them also does the work of the other.
     */
    void reset();

    /**
     * Prepare the params playing
     *
     * @see #setDataSource(String)
     */
    void prepareAsync();

    /**
     * Releases the resources of this instance.
     *
     * @see #reset()
     */
    void release();

    /**
     * Stops playback.
     */
    void stop();

    /**
     * prepareAsync returns void and takes no callback, so readiness is observable only through
     * this query or the listener given to setPreparedListener. It is declared separately from
     * isPlaying.
     */
    boolean isPrepared();

    /**
     * Set the listener notified on info events.
     *
     * @param listener Add an {@link InfoListener} implementation class.
     */
    void setInfoListener(InfoListener listener);

    /**
     * Set the listener notified when the first frame is rendered.
     *
     * @param listener Add an {@link OnVideoSizeChangedListener} implementation class.
     */
    void setFirstFrameListener(OnVideoSizeChangedListener listener);

    /**
     * Set the listener notified when the player is prepared.
     *
     * @param listener Add an {@link OnErrorListener} implementation class.
     */
    void setPreparedListener(OnErrorListener listener);

    /**
     * Set the listener notified when playback completes.
     *
     * @param listener Add a {@link CompletionListener} implementation class.
     */
    void setCompletionListener(CompletionListener listener);

    /**
     * Set the listener notified on errors.
     *
     * @param listener Add an {@link ErrorListener} implementation class.
     */
    void setErrorListener(ErrorListener listener);

    /**
     * Return the current position during playing.
     *
     * @return the currently time of playback.
     */
    long getCurrentPosition();

    /**
     * Return the total length of media.
     *
     * @return the total length
     */
    long getDuration();

    /**
     * Set the display surface.
     *
     * @param surface The {@link Surface} for video.
     */
    void setSurface(Surface surface);

    /**
     * Detach the display surface.
     */
    void clearVideoSurface();

    /**
     * Set the source of media resource.
     * @param url A valid path of media resource.
     * @throws IOException
     */
    void setDataSource(String url) throws IOException;

    /**
     * Return the source of media resource.
     */
    String getDataSource();

    /**
     * Set playing volume of player.
     *
     * @param volume The volume to set.
     */
    void setVolume(float volume);
    /**
     * Determines whether the player is currently playing a video.
     *
     * @return <tt>true</tt> if the player is currently playing, <tt>false</tt> otherwise
     */
    boolean isPlaying();
    /**
     * Start Playing video.
     */
    void start();

    /**
     * Pauses playback.
     */
    void pause();

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset from the start to seek to.
     */
    void seekTo(long msec);

    /**
     * 设置播放速度
     *
     * @param speed 播放速度
     */
    void setPlaybackSpeed(float speed);

    /**
     * 设置缩放模式
     *
     * @param mode 缩放模式
     */
    void setScaleMode(int mode);

    /**
     * Return the playing video width;
     *
     * @return value of width
     */
    int getVideoWidth();

    /**
     * Return the playing video height;
     *
     * @return The value of height.
     */
    int getVideoHeight();

    /**
     * 获取这个视频已下载的缓冲时长
     */
    long getBufferedPosition();
}
