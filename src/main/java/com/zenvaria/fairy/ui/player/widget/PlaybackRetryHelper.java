/*
 * Decides whether a playback error on a ShortVideoView is retried by reopening it with the same
 * decoder. onPlaybackError allows MAX_REOPENS reopens per run of failures: it schedules
 * videoView.reopenCurrent() 300 ms later, shows a toast and returns true, and returns false once that
 * allowance is used up. The allowance is restored when playback has moved at least 30 s since the
 * last recorded position, or when reset() is called. resetForFallback cancels any pending reopen
 * and uses up the allowance. Static helpers map the saved player type to a supported one and
 * recognize p2p errors from the message text.
 */
package com.zenvaria.fairy.ui.player.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.player.PlayerType;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

final class PlaybackRetryHelper {

    private static final String FALLBACK_TAG = "DecoderFallback";

    private static final String P2P_ERROR_TEXT = "p2p source error";

    private static final int MAX_REOPENS = 1;

    private static final long STALL_THRESHOLD_MS = 30_000L;

    /**
     * Ordinals of the player types accepted from saved preferences.
     */
    static final int[] SUPPORTED_PLAYER_TYPES = {
            PlayerType.EXO_PLAYER.ordinal(),
            PlayerType.IJK_PLAYER_SOFT.ordinal(),
            PlayerType.SYSTEM_PLAYER.ordinal(),
    };

    /**
     * Any saved value not in SUPPORTED_PLAYER_TYPES falls back to the system player.
     */
    static int resolvePlayerType() {
        int saved = SpUtils.getInstance().getInt("playerType");
        for (int supported : SUPPORTED_PLAYER_TYPES) {
            if (supported == saved) {
                return supported;
            }
        }
        return PlayerType.SYSTEM_PLAYER.ordinal();
    }

    /**
     * Matches either p2p phrase anywhere in the message; a null throwable or a null or empty
     * message gives false.
     */
    static boolean isP2pError(Throwable throwable) {
        String message = (throwable == null) ? null : throwable.getMessage();
        return !TextUtils.isEmpty(message)
                && (message.contains(P2P_ERROR_TEXT) || message.contains("p2p dns error"));
    }

    private final Context appContext;

    private ShortVideoView videoView;

    private int reopenCount;

    /**
     * -1 means no position has been recorded yet, which turns off the 30 s check.
     */
    private long lastPosition = -1L;

    /**
     * True from the moment a reopen is scheduled until it runs; errors arriving in between return
     * true without using up the allowance.
     */
    private boolean retryPending;

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before reopening, so an error raised during the reopen is
            // counted normally.
            retryPending = false;
            if (videoView != null) {
                videoView.reopenCurrent();
            }
        }
    };

    PlaybackRetryHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    void setVideoView(ShortVideoView view) {
        this.videoView = view;
    }

    int getPlayerType() {
        return resolvePlayerType();
    }

    void release() {
    }

    boolean onPlaybackError(Throwable throwable) {
        if (videoView == null) {
            return false;
        }
        if (retryPending) {
            return true;
        }

        String reason = (throwable == null) ? null : throwable.getMessage();
        long position = -1;
        try {
            // If reading the position throws, position stays -1 and neither the 30 s check nor the
            // recording below happens.
            position = videoView.getCurrentPosition();
        } catch (Throwable ignored) {
            // position unknown
        }
        // Example: last recorded 10000, now 45000, a difference of 35000, which is at least 30000,
        // so the count goes back to 0.
        if (position > 0 && lastPosition >= 0
                && Math.abs(position - lastPosition) >= STALL_THRESHOLD_MS) {
            // Playback advanced for a long while — treat this as a new distinct
            // failure, not a rapid repeat, and grant a fresh reopen.
            reopenCount = 0;
        }
        // Only positive positions are recorded, so a zero or failed read keeps the previous value.
        if (position > 0) {
            lastPosition = position;
        }

        // Only a limited number of reopens with the same decoder is attempted.
        if (reopenCount >= MAX_REOPENS) {
            new StringBuilder().append("still failing after ").append(reopenCount).append(" reopen(s): ")
                    .append(reason);
            // Returning false tells the caller this error was not handled here.
            return false;
        }

        reopenCount++;
        new StringBuilder().append("playback error, reopen with the same decoder (").append(reopenCount)
                .append("): ").append(reason);
        ToastCompat.makeToast(appContext, R.string.play_fail_reopening, Toast.LENGTH_SHORT).show();
        retryPending = true;
        // Removing the callback before posting ensures at most one reopen is queued.
        videoView.removeCallbacks(retryRunnable);
        videoView.postDelayed(retryRunnable, 300);
        return true;
    }

    void resetForFallback() {
        if (videoView != null) {
            videoView.removeCallbacks(retryRunnable);
        }
        retryPending = false;
        // Setting the count to MAX_REOPENS makes every later error return false until reset()
        // runs.
        reopenCount = MAX_REOPENS;
    }

    /**
     * Restores the full allowance, forgets the recorded position and cancels any queued reopen.
     */
    void reset() {
        reopenCount = 0;
        lastPosition = -1L;
        if (videoView != null) {
            videoView.removeCallbacks(retryRunnable);
        }
        retryPending = false;
    }

}
