/*
 * Player controller for short videos that forwards each fullscreen state change and each progress
 * update to a ShortVideoListener; the normal-mode callbacks do nothing. disableKeepScreenOn sets
 * render mode 13 and installs the view as its own touch listener, so each finger lift toggles the
 * overlay. playNext and playPrevious record an interaction and leave the actual switch to the
 * listener.
 */
package com.zenvaria.fairy.ui.live.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvaria.xplayer.controller.AbstractFullscreenController;
import com.newsunshine.turbo.R;

public class ShortVideoView extends AbstractFullscreenController implements View.OnTouchListener, View.OnClickListener {
    private static final String TAG = "ShortVideoView";
    //interface ShortVideoListener
    ShortVideoListener shortVideoListener;

    public ShortVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShortVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortVideoView(Context context) {
        super(context);
    }


    @Override
    protected void showFullscreenBuffering() {
        // shortVideoListener is used without a check in every forwarding method, so
        // setShortVideoViewListener must run before any state callback.
        shortVideoListener.onBuffering();
    }

    @Override
    public void disableKeepScreenOn() {
        super.disableKeepScreenOn();
        // ZuiVideoView sets 12 here; the touch listener is installed only in this method, not in
        // the constructors.
        this.renderMode = 13;
      this.setOnTouchListener(this);
    }

    @Override
    protected void showFullscreenError() {
        shortVideoListener.onError();
    }

    @Override
    protected void showFullscreenCompleted() {
        shortVideoListener.onCompleted();
    }

    @Override
    protected void showFullscreenIdle() {
        shortVideoListener.onIdle();
    }

    @Override
    protected void showFullscreenPrepared() {
        shortVideoListener.onPrepared();

    }

    @Override
    protected void showFullscreenPaused() {
        shortVideoListener.onPaused();
    }

    @Override
    protected void showNormalPlaying() {
    }

    @Override
    protected void showNormalBuffering() {
    }

    @Override
    protected void showNormalError() {

    }

    @Override
    protected void showNormalCompleted() {

    }

    @Override
    protected void showNormalIdle() {
    }

    @Override
    protected void showNormalPrepared() {
    }

    @Override
    protected void showNormalPaused() {

    }

    /**
     * The listener picks the next video; this view only marks the interaction before asking.
     */
    public void playNext() {
        markInteraction();
        shortVideoListener.requestNext();
    }


    public void playPrevious() {
        markInteraction();
        shortVideoListener.requestPrevious();

    }



    @Override
    public void onClick(View v) {
        // Only the play-status icon is handled: either playing state calls reset and the paused
        // state calls pause; other views and states do nothing.
        if (v.getId()==R.id.view_fullscreen_video_play_status_iv)
            switch (getPlayerState()) {
                case PLAYER_STATE_PLAYING_CLEAR:
                case PLAYER_STATE_PLAYING_SHOW:
                    reset();
                    break;
                case PLAYER_STATE_PAUSED:
                    pause();
                    break;

            }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                toggleOverlay();
                break;
        }
        // Returning true consumes the whole gesture, which Android needs before it delivers the
        // ACTION_UP that follows ACTION_DOWN.
        return true;
    }

    public void setShortVideoViewListener(ShortVideoListener shortVideoListener) {
        this.shortVideoListener = shortVideoListener;
    }

    @Override
    protected void updateProgress(int progress) {
        shortVideoListener.onProgress(progress);
    }

    @Override
    protected void showFullscreenPlaying() {
        shortVideoListener.onPlaying();
    }


    /**
     * onProgress receives the value given to updateProgress unchanged; requestNext and
     * requestPrevious come only from playNext and playPrevious.
     */
    public interface ShortVideoListener {
        void onPlaying();

        void onIdle();

        void requestPrevious();

        void requestNext();

        void onError();

        void onPaused();

        void onProgress(int progress);

        void onCompleted();

        void onPrepared();

        void onBuffering();
    }

}
