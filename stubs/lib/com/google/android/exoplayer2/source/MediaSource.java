// Stand-in for ExoPlayer 2 (not on Maven Central): a piece of media a player can play.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** What a player needs before playing: the duration (C.TIME_UNSET when unknown, e.g. live) and tracks. */
    final class SourceInfo {

        public final long durationMs;
        public final TrackGroupArray trackGroups;

        public SourceInfo(long durationMs, TrackGroupArray trackGroups) {
            this.durationMs = durationMs;
            this.trackGroups = trackGroups;
        }
    }

    /** Opens the media and reads its SourceInfo. Blocks; a player calls it on its loading thread. */
    SourceInfo prepareSource() throws IOException;
}
