// Stand-in for ExoPlayer 2 (not on Maven Central): writes a player's decoder events to the log.
package com.google.android.exoplayer2.util;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Only decoder input format changes are logged in this stub, and trackSelector is never read,
 * unlike ExoPlayer's EventLogger, which also logs player state, loading and track events.
 */
public class EventLogger implements AnalyticsListener {

    private static final String TAG = "EventLogger";

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
        Log.d(TAG, "decoderInputFormat [" + eventTime.currentPlaybackPositionMs + "ms, type " + trackType + "] " + format);
    }
}
