// Stand-in for ExoPlayer 2 (not on Maven Central): chooses, for each renderer, the track it plays.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    /**
     * Selects one track per renderer out of the source's groups; an entry is null when the renderer plays
     * nothing. rendererTypes holds the C.TRACK_TYPE_* of each renderer.
     */
    public abstract TrackSelection[] selectTracks(int[] rendererTypes, TrackGroupArray trackGroups);
}
