// Stand-in for ExoPlayer 2 (not on Maven Central): hands each track group of a source to the first renderer
// of its track type, then lets the subclass select within each renderer's groups.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /** The mapping of the last selection, or null before a source has been prepared. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelection[] selectTracks(int[] rendererTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> perRenderer = new ArrayList<>();
        for (int ignored : rendererTypes) {
            perRenderer.add(new ArrayList<>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int type = group.length == 0 ? -1 : group.getFormat(0).getTrackType();
            for (int r = 0; r < rendererTypes.length; r++) {
                // A group goes to the first renderer of its track type and is dropped when none
                // matches. ExoPlayer maps groups by the renderers' reported format support and
                // keeps unmapped groups apart.
                if (rendererTypes[r] == type) {
                    perRenderer.get(r).add(group);
                    break;
                }
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            rendererTrackGroups[r] = new TrackGroupArray(perRenderer.get(r).toArray(new TrackGroup[0]));
        }
        MappedTrackInfo mappedTrackInfo = new MappedTrackInfo(rendererTypes.clone(), rendererTrackGroups);
        currentMappedTrackInfo = trackGroups.length == 0 ? null : mappedTrackInfo;
        return selectTracks(mappedTrackInfo);
    }

    protected abstract TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo);

    public static final class MappedTrackInfo {

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }
}
