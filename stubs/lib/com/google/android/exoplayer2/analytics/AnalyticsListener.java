// Stand-in for ExoPlayer 2 (not on Maven Central): listener for a player's decoder events.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;

public interface AnalyticsListener {

    /** When an event happened: the elapsed real time and the playback position then, in ms. */
    final class EventTime {

        public final long realtimeMs;
        public final long currentPlaybackPositionMs;

        public EventTime(long realtimeMs, long currentPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    /** The format fed to the decoder of a track type changed. */
    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }

    /** A decoder of a track type was initialized. */
    default void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
    }
}
