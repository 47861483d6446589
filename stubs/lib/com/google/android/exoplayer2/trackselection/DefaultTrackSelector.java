// Stand-in for ExoPlayer 2 (not on Maven Central): selects per renderer from its parameters - a renderer
// can be disabled, a selection override wins, a text renderer plays the preferred language (or an
// undetermined one when allowed) and other renderers the first track of their first group.
package com.google.android.exoplayer2.trackselection;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Behaviour differs from ExoPlayer's DefaultTrackSelector: renderers' format support is never
 * checked, and selection rules are simplified as noted below.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private volatile Parameters parameters = new Parameters(new ParametersBuilder());

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo) {
        Parameters params = parameters;
        TrackSelection[] selections = new TrackSelection[mappedTrackInfo.getRendererCount()];
        for (int r = 0; r < selections.length; r++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
            if (params.disabledRenderers.contains(r) || groups.length == 0) {
                continue;
            }
            Map<TrackGroupArray, SelectionOverride> overrides = params.selectionOverrides.get(r);
            SelectionOverride override = overrides == null ? null : overrides.get(groups);
            if (override != null) {
                if (override.groupIndex < groups.length && override.tracks.length > 0
                        && override.tracks[0] < groups.get(override.groupIndex).length) {
                    // Only the first track of an override is played. ExoPlayer builds an adaptive
                    // selection over all the listed tracks when more than one is given.
                    selections[r] = new TrackSelection(groups.get(override.groupIndex), override.tracks[0]);
                }
            } else if (mappedTrackInfo.getRendererType(r) == C.TRACK_TYPE_TEXT) {
                selections[r] = selectTextTrack(groups, params);
            } else if (groups.get(0).length > 0) {
                // Each non-text renderer takes track 0 of group 0, with no ranking. ExoPlayer
                // picks the best supported track, for example by resolution or bitrate.
                selections[r] = new TrackSelection(groups.get(0), 0);
            }
        }
        return selections;
    }

    private static TrackSelection selectTextTrack(TrackGroupArray groups, Parameters params) {
        TrackSelection undetermined = null;
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                Format format = group.getFormat(t);
                String language = format.language == null ? "" : format.language.toLowerCase(Locale.US);
                if (!TextUtils.isEmpty(params.preferredTextLanguage) && !language.isEmpty()
                        && (language.startsWith(params.preferredTextLanguage) || params.preferredTextLanguage.startsWith(language))) {
                    // The first track with a matching language wins. ExoPlayer scores every text
                    // track, also weighing the default and forced flags, and keeps the highest
                    // score.
                    return new TrackSelection(group, t);
                }
                if (undetermined == null && params.selectUndeterminedTextLanguage
                        && (language.isEmpty() || "und".equals(language))) {
                    undetermined = new TrackSelection(group, t);
                }
            }
        }
        return undetermined;
    }

    /** An immutable set of selection parameters. */
    public static final class Parameters {

        private final String preferredTextLanguage;
        private final boolean selectUndeterminedTextLanguage;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private Parameters(ParametersBuilder builder) {
            preferredTextLanguage = builder.preferredTextLanguage;
            selectUndeterminedTextLanguage = builder.selectUndeterminedTextLanguage;
            disabledRenderers = new HashSet<>(builder.disabledRenderers);
            selectionOverrides = copy(builder.selectionOverrides);
        }
    }

    public static final class ParametersBuilder {

        private String preferredTextLanguage;
        private boolean selectUndeterminedTextLanguage;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private ParametersBuilder() {
            disabledRenderers = new HashSet<>();
            selectionOverrides = new HashMap<>();
        }

        private ParametersBuilder(Parameters initialValues) {
            preferredTextLanguage = initialValues.preferredTextLanguage;
            selectUndeterminedTextLanguage = initialValues.selectUndeterminedTextLanguage;
            disabledRenderers = new HashSet<>(initialValues.disabledRenderers);
            selectionOverrides = copy(initialValues.selectionOverrides);
        }

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage == null ? null : preferredTextLanguage.toLowerCase(Locale.US);
            return this;
        }

        public ParametersBuilder setSelectUndeterminedTextLanguage(boolean selectUndeterminedTextLanguage) {
            this.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(this);
        }
    }

    /** Plays the given tracks of the group at groupIndex. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(Map<Integer, Map<TrackGroupArray, SelectionOverride>> source) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : source.entrySet()) {
            copy.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return copy;
    }
}
