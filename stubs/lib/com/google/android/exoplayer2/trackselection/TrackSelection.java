// Stand-in for ExoPlayer 2 (not on Maven Central): the track a renderer plays out of one track group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public final class TrackSelection {

    private final TrackGroup group;
    private final int index;

    public TrackSelection(TrackGroup group, int index) {
        this.group = group;
        this.index = index;
    }

    public TrackGroup getTrackGroup() {
        return group;
    }

    public int getSelectedIndexInTrackGroup() {
        return index;
    }

    public Format getSelectedFormat() {
        return group.getFormat(index);
    }
}
